package com.obsavex.playerauctions.library.dependency;

/**
 * A further artifact that a library needs at run time, named without a version: the loader takes
 * the version that the library's POM (or one of its parent POMs) gives it. As in the library
 * coordinates, "{}" stands for ".".
 */
public class LibraryDependency {

    private final String groupId;
    private final String artifactId;

    public LibraryDependency(String groupId, String artifactId) {
        this.groupId = groupId.replace("{}", ".");
        this.artifactId = artifactId.replace("{}", ".");
    }

    public String getGroupId() {
        return this.groupId;
    }

    public String getArtifactId() {
        return this.artifactId;
    }

    @Override
    public String toString() {
        return this.groupId + ":" + this.artifactId;
    }
}
