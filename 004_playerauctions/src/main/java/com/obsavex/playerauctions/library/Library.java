/*
 * Describes one downloadable artifact and works out the paths and file names that LibraryManager
 * uses for it. Builder collects the coordinates, repository, relocations and dependency names.
 * build copies them into a Library with unmodifiable collections, whose name falls back to the
 * artifact id and whose repository gains a trailing slash. getPath feeds both download URLs, while
 * getDownloadFileName and getFileName name the jar before and after relocation.
 */
package com.obsavex.playerauctions.library;

import com.obsavex.playerauctions.library.dependency.LibraryDependency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One Maven artifact that the plugin loads at run time. "{}" in the coordinates and relocation
 * patterns stands for "." (so that shading the plugin jar leaves these strings alone) and is turned
 * back into "." here.
 */
public class Library {

    private final String groupId;
    private final String artifactId;
    private final String version;
    private final String fileSuffix;
    private final boolean relocate;
    private final String name;
    private final String repository;
    private final Map<String, String> relocations;
    private final List<LibraryDependency> dependencies;

    private Library(Builder builder) {
        this.groupId = builder.groupId;
        this.artifactId = builder.artifactId;
        this.version = builder.version;
        this.fileSuffix = builder.fileSuffix;
        this.relocate = builder.relocate;
        // An unset name falls back to the artifact id; LibraryManager prints it beside the
        // coordinates when a load fails.
        this.name = builder.name == null ? builder.artifactId : builder.name;
        // Always ends with a slash, so the artifact path can be appended.
        this.repository = builder.repository.endsWith("/") ? builder.repository : builder.repository + "/";
        // Copied so later builder calls, or a second build from the same builder, leave this
        // library unchanged; LinkedHashMap keeps relocations in the order they were added.
        this.relocations = Collections.unmodifiableMap(new LinkedHashMap<>(builder.relocations));
        this.dependencies = Collections.unmodifiableList(new ArrayList<>(builder.dependencies));
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getGroupId() {
        return this.groupId;
    }

    public String getArtifactId() {
        return this.artifactId;
    }

    public String getVersion() {
        return this.version;
    }

    public String getFileSuffix() {
        return this.fileSuffix;
    }

    public boolean isRelocate() {
        return this.relocate;
    }

    public String getName() {
        return this.name;
    }

    public String getRepository() {
        return this.repository;
    }

    /**
     * Package prefixes (dotted) mapped to the prefixes they move to.
     */
    public Map<String, String> getRelocations() {
        return this.relocations;
    }

    public List<LibraryDependency> getDependencies() {
        return this.dependencies;
    }

    /**
     * The artifact's path in a Maven repository without its extension, e.g.
     * "net/kyori/option/1.1.0/option-1.1.0".
     */
    public String getPath() {
        // Only the group id's dots become slashes; the artifact id and version are used as they
        // stand, so "net.kyori:option:1.1.0" gives the path shown above.
        return this.groupId.replace('.', '/') + "/" + this.artifactId + "/" + this.version + "/" + this.artifactId + "-" + this.version;
    }

    public String getJarUrl() {
        // The jar and POM URLs differ only in extension; LibraryManager downloads the jar URL and
        // builds parent POM URLs the same way by hand.
        return this.repository + this.getPath() + ".jar";
    }

    public String getPomUrl() {
        return this.repository + this.getPath() + ".pom";
    }

    /**
     * The jar as downloaded, e.g. "option-1.1.0.jar".
     */
    public String getDownloadFileName() {
        return this.artifactId + "-" + this.version + ".jar";
    }

    /**
     * The jar the plugin keeps and loads. A relocated library carries the file suffix, e.g.
     * "option-1.1.0-relocated-playerauctions.jar"; any other keeps the downloaded name.
     */
    public String getFileName() {
        // With relocate true and suffix "-relocated-x.jar" this gives
        // "option-1.1.0-relocated-x.jar". With relocate false, or no suffix, it gives
        // "option-1.1.0.jar", equal to the download name, so resolve neither moves nor relocates
        // the jar. The suffix takes the place of ".jar", so it carries its own extension.
        if (!this.relocate || this.fileSuffix == null) return this.getDownloadFileName();
        return this.artifactId + "-" + this.version + this.fileSuffix;
    }

    @Override
    public String toString() {
        // Maven coordinates without the repository, as printed in LibraryManager's log messages.
        return this.groupId + ":" + this.artifactId + ":" + this.version;
    }

    public static class Builder {

        private String groupId;
        private String artifactId;
        private String version;
        private String fileSuffix;
        private boolean relocate;
        private String name;
        /**
         * Maven Central unless repository is called; a null passed there makes build throw,
         * because the constructor calls endsWith on it.
         */
        private String repository = "https://repo1.maven.org/maven2/";
        private final Map<String, String> relocations = new LinkedHashMap<>();
        private final List<LibraryDependency> dependencies = new ArrayList<>();

        public Builder groupId(String groupId) {
            // A null group id throws here, as artifactId and relocation do too; version, by
            // contrast, keeps any "{}" untranslated.
            this.groupId = groupId.replace("{}", ".");
            return this;
        }

        public Builder artifactId(String artifactId) {
            this.artifactId = artifactId.replace("{}", ".");
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder fileSuffix(String fileSuffix) {
            this.fileSuffix = fileSuffix;
            return this;
        }

        public Builder relocate(boolean relocate) {
            this.relocate = relocate;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder repository(String repository) {
            this.repository = repository;
            return this;
        }

        public Builder relocation(String from, String to) {
            // A second call with the same source prefix replaces its target but keeps the first
            // call's position in the order.
            this.relocations.put(from.replace("{}", "."), to.replace("{}", "."));
            return this;
        }

        public Builder dependency(LibraryDependency dependency) {
            // Kept in call order, which is the order LibraryManager tries to load them after the
            // library itself.
            this.dependencies.add(dependency);
            return this;
        }

        public Library build() {
            return new Library(this);
        }
    }
}
