/*
 * Abstract plugin base that, while the server loads it, downloads two Adventure libraries and
 * their dependencies from Maven Central into a local "libraries" folder and exposes them through a
 * class loader. It also keeps one registered ChatWaitRegistry module. The constructor publishes
 * the object as a static singleton, onLoad builds the nested LibraryLoader and resets shared
 * caches, and registerModule later attaches the module and its table columns. Library loading
 * failures are swallowed, so getLibraryClassLoader can return null and callers must handle that.
 */
package com.obsavex.playerauctions;

import com.obsavex.playerauctions.cache.ValueCache;
import com.obsavex.playerauctions.placeholder.Placeholder;
import com.obsavex.playerauctions.manager.ChatWaitRegistry;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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

public abstract class BasePlugin extends JavaPlugin {

    /**
     * Set by the constructor, so the most recently constructed instance wins; null until one is
     * constructed.
     */
    private static BasePlugin instance;
    public static boolean disabled = false;
    protected LibraryLoader libraryLoader;
    private URLClassLoader libraryClassLoader;
    private ChatWaitRegistry module;

    @Override
    public void onLoad() {
        // Any Throwable, such as a malformed coordinate, is ignored and leaves libraryClassLoader
        // null; it is also null when loadLibraries returns null after a resolution failure.
        try {
            this.libraryLoader = new LibraryLoader();
            this.libraryClassLoader = this.libraryLoader.loadLibraries(Arrays.asList("net.kyori:adventure-platform-bukkit:4.1.2", "net.kyori:adventure-text-minimessage:4.11.0"));
        } catch (Throwable ignored) {}

        // Runs whether or not library loading succeeded, so each load starts with an empty
        // placeholder cache and no module.
        Placeholder.cache.clear();
        this.module = null;
    }

    public <T extends ChatWaitRegistry> T registerModule(T module) {
        this.module = module;
        // Adds the column definition for the module's table, replacing any earlier entry under the
        // same table name; the shared value cache is then emptied.
        this.module.tableColumns.put(this.module.getTableName(), "lang LONGTEXT, cooldown LONGTEXT");
        ValueCache.values.clear();
        return module;
    }

    public BasePlugin() {
        BasePlugin.instance = this;
    }

    public static BasePlugin getInstance() {
        return BasePlugin.instance;
    }

    public URLClassLoader getLibraryClassLoader() {
        return this.libraryClassLoader;
    }

    public ChatWaitRegistry getModule() {
        return this.module;
    }

    public static class LibraryLoader {

        private final RepositorySystem repositorySystem;
        private final DefaultRepositorySystemSession session;
        private final List<RemoteRepository> remoteRepositories;

        public LibraryLoader() {
            DefaultServiceLocator serviceLocator = MavenRepositorySystemUtils.newServiceLocator();
            serviceLocator.addService(RepositoryConnectorFactory.class, BasicRepositoryConnectorFactory.class);
            serviceLocator.addService(TransporterFactory.class, HttpTransporterFactory.class);

            this.repositorySystem = serviceLocator.getService(RepositorySystem.class);
            this.session = MavenRepositorySystemUtils.newSession();
            // A checksum mismatch on a downloaded file makes resolution fail instead of accepting
            // the file.
            this.session.setChecksumPolicy("fail");
            // The relative path "libraries" is resolved against the process working directory, and
            // downloaded jars are cached there.
            this.session.setLocalRepositoryManager(this.repositorySystem.newLocalRepositoryManager(this.session, new LocalRepository("libraries")));
            // Locks the session configuration so nothing can change it after this setup.
            this.session.setReadOnly();

            // Lets the repository system apply the session's mirror, proxy and authentication
            // settings to the single Central repository.
            this.remoteRepositories = this.repositorySystem.newResolutionRepositories(session, Collections.singletonList(
                    new RemoteRepository.Builder("central", "default", "https://repo.maven.apache.org/maven2").build()
            ));
        }

        public URLClassLoader loadLibraries(List<String> libraries) {
            if (libraries.isEmpty()) return null;

            List<Dependency> dependencies = new ArrayList<>();
            for (String library : libraries) {
                // Each string must be a groupId:artifactId:version coordinate. Otherwise
                // DefaultArtifact throws IllegalArgumentException, which is not caught here.
                DefaultArtifact artifact = new DefaultArtifact(library);
                dependencies.add(new Dependency(artifact, null));
            }

            DependencyResult result;
            try {
                // A null root with this dependency list resolves the listed artifacts and their
                // transitive dependencies in one request. The null filter keeps every resolved
                // artifact.
                result = this.repositorySystem.resolveDependencies(this.session, new DependencyRequest(new CollectRequest((Dependency) null, dependencies, remoteRepositories), null));
            } catch (DependencyResolutionException e1) {
                e1.printStackTrace();
                return null;
            }

            List<URL> urls = new ArrayList<>();
            for (ArtifactResult resolved : result.getArtifactResults()) {
                File file = resolved.getArtifact().getFile();
                URL url;
                try {
                    url = file.toURI().toURL();
                } catch (MalformedURLException e1) {
                    throw new AssertionError(e1);
                }
                urls.add(url);
            }

            // The parent is LibraryLoader's own class loader, so with parent-first delegation,
            // classes it already provides win over the downloaded jars.
            return new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
        }
    }
}
