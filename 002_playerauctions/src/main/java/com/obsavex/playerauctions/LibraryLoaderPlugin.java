/*
 * Resolves two fixed library artifacts from the Maven central repository when the server loads the
 * plugin. The artifacts are cached in a local "libraries" folder and exposed through a URL class
 * loader. onLoad builds a MavenLibraryResolver, whose constructor wires an Aether repository
 * system and session. onLoad then calls resolve, which collects the transitive dependency graph
 * and turns every resolved file into a class-loader URL. getLibraryClassLoader returns null until
 * onLoad has succeeded.
 */
package com.obsavex.playerauctions;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.bukkit.plugin.java.JavaPlugin;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.connector.basic.BasicRepositoryConnectorFactory;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.impl.DefaultServiceLocator;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.resolution.DependencyResult;
import org.eclipse.aether.spi.connector.RepositoryConnectorFactory;
import org.eclipse.aether.spi.connector.transport.TransporterFactory;
import org.eclipse.aether.transport.http.HttpTransporterFactory;

public abstract class LibraryLoaderPlugin extends JavaPlugin {

    /**
     * Set by the constructor, so getInstance returns null only before the server has created the
     * plugin object.
     */
    private static LibraryLoaderPlugin instance;
    public static boolean loaded = false;
    protected MavenLibraryResolver resolver;
    private URLClassLoader libraryClassLoader;

    public LibraryLoaderPlugin() {
        instance = this;
    }

    public static LibraryLoaderPlugin getInstance() {
        return instance;
    }

    /**
     * Catching Throwable, not just Exception, also turns Errors such as linkage failures into a
     * log entry, so plugin loading continues. resolve itself returns null on a resolution failure,
     * which likewise leaves the loader unset without a log entry here.
     */
    public void onLoad() {
        try {
            this.resolver = new MavenLibraryResolver();
            this.libraryClassLoader = this.resolver.resolve(Arrays.asList("net.kyori:adventure-platform-bukkit:4.1.2", "net.kyori:adventure-text-minimessage:4.11.0"));
        } catch (Throwable e) {
            // Resolution failed; the library class loader stays unset.
            getLogger().log(Level.SEVERE, "Failed to load libraries", e);
        }
    }

    public URLClassLoader getLibraryClassLoader() {
        return this.libraryClassLoader;
    }

    public static class MavenLibraryResolver {

        private final RepositorySystem repositorySystem;
        private final DefaultRepositorySystemSession session;
        private final List<RemoteRepository> repositories;

        public MavenLibraryResolver() {
            DefaultServiceLocator locator = MavenRepositorySystemUtils.newServiceLocator();
            locator.addService(RepositoryConnectorFactory.class, BasicRepositoryConnectorFactory.class);
            locator.addService(TransporterFactory.class, HttpTransporterFactory.class);
            this.repositorySystem = locator.getService(RepositorySystem.class);
            this.session = MavenRepositorySystemUtils.newSession();
            // With the fail policy, a downloaded file whose checksum does not match aborts
            // resolution instead of being accepted with a warning.
            this.session.setChecksumPolicy("fail");
            // The relative path resolves against the server's working directory, so artifacts are
            // cached there and found again on later runs.
            this.session.setLocalRepositoryManager(this.repositorySystem.newLocalRepositoryManager(this.session, new LocalRepository("libraries")));
            // Freezes the session once it is configured, so later attempts to change its settings
            // throw instead of altering it.
            this.session.setReadOnly();
            this.repositories = this.repositorySystem.newResolutionRepositories(this.session, Collections.singletonList(
                    new RemoteRepository.Builder("central", "default", "https://repo.maven.apache.org/maven2").build()
            ));
        }

        public URLClassLoader resolve(final List<String> dependencies) {
            if (dependencies.isEmpty()) {
                return null;
            }

            final List<Dependency> depList = new ArrayList<>();
            for (final String dependency : dependencies) {
                final DefaultArtifact artifact = new DefaultArtifact(dependency);
                // Each string must be a coordinate of the form group:artifact:version, and no
                // scope is passed.
                final Dependency dependencyNode = new Dependency(artifact, null);
                depList.add(dependencyNode);
            }

            final DependencyResult result;
            try {
                // A null root makes every listed dependency a top-level node, and the null filter
                // keeps all transitive artifacts, not just the direct ones.
                result = this.repositorySystem.resolveDependencies(this.session,
                        new DependencyRequest(new CollectRequest((Dependency) null, depList, this.repositories), null));
            } catch (DependencyResolutionException e) {
                e.printStackTrace();
                return null;
            }

            final List<URL> urls = new ArrayList<>();
            for (final ArtifactResult artifact : result.getArtifactResults()) {
                final File file = artifact.getArtifact().getFile();
                URL url;
                try {
                    url = file.toURI().toURL();
                } catch (final MalformedURLException e) {
                    // A file URI always forms a valid URL, so this branch is treated as
                    // unreachable.
                    throw new AssertionError(e);
                }
                urls.add(url);
            }

            // Parenting to the resolver's own loader lets library classes see the plugin's and
            // server's classes through delegation.
            return new URLClassLoader(urls.toArray(new URL[0]), this.getClass().getClassLoader());
        }
    }

}
