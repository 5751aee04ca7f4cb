/*
 * Base plugin class that, at load time, downloads two text libraries from Maven Central into a
 * local "libraries" folder and exposes them through a URL class loader whose parent is the
 * plugin's own loader. It also keeps a static reference to itself, set in the constructor, and a
 * static disabled flag that the subclass reads. It holds the current DatabaseTable: onLoad clears
 * it, and setDatabase stores it and registers its columns in the shared column map. Until
 * setDatabase is called after a load, getDatabase returns null.
 */
package com.obsavex.playerauctions;

import com.obsavex.playerauctions.core.DatabaseTable;
import com.obsavex.playerauctions.language.LanguageStore;
import com.obsavex.playerauctions.messaging.Placeholder;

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
import org.eclipse.aether.repository.RepositoryPolicy;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.resolution.DependencyResult;
import org.eclipse.aether.spi.connector.RepositoryConnectorFactory;
import org.eclipse.aether.spi.connector.transport.TransporterFactory;
import org.eclipse.aether.transport.http.HttpTransporterFactory;

public abstract class DatabaseManager extends JavaPlugin {

    private static DatabaseManager instance;
    /**
     * Public and static so the subclass can mark the plugin as disabled; the subclass's onDisable
     * reads it to skip shutdown work.
     */
    public static boolean disabled = false;
    protected DependencyResolver dependencyResolver;
    private URLClassLoader libraryLoader;
    private DatabaseTable database;

    @Override
    public void onLoad() {
        try {
            dependencyResolver = new DependencyResolver();
            // resolveLibraries returns null on a resolution failure instead of throwing, so this
            // field can be null even when no exception reaches the catch below.
            libraryLoader = dependencyResolver.resolveLibraries(Arrays.asList(
                    "net.kyori:adventure-platform-bukkit:4.1.2",
                    "net.kyori:adventure-text-minimessage:4.11.0"));
        } catch (final Throwable t) {
            // The error is logged and swallowed, so loading goes on without the libraries and
            // getLibraryLoader returns null.
            getLogger().log(Level.SEVERE, "Failed to resolve libraries", t);
        }
        // reset static vars
        Placeholder.placeholders.clear();
        // This runs whatever the library step did, so after a reload there is no table until
        // setDatabase is called again.
        this.database = null;
    }

    public <T extends DatabaseTable> T setDatabase(final T database) {
        this.database = database;
        // The column entry is keyed by the table's name, so each table set here gets a lang and a
        // cooldown text column. The language cache is then cleared so that entries cached before
        // the switch are dropped.
        DatabaseTable.tableColumns.put(this.database.getTableName(), "lang LONGTEXT, cooldown LONGTEXT");
        LanguageStore.languageCache.clear();
        // The same argument is returned as its own type T, so callers can build, assign and keep
        // the object in one expression without a cast.
        return database;
    }

    public DatabaseManager() {
    	// Because this is set in the constructor, getInstance returns this object as soon as the
    	// server creates the plugin, before onLoad runs.
    	instance = this;
    }

    public static DatabaseManager getInstance() { return instance; }

    public URLClassLoader getLibraryLoader() {
        return this.libraryLoader;
    }

    public DatabaseTable getDatabase() {
        return this.database;
    }

    /**
     * The constructor builds one repository system, one session and one remote repository list,
     * and resolveLibraries uses all three.
     */
    public static class DependencyResolver {

        private final RepositorySystem system;
        private final DefaultRepositorySystemSession session;
        private final List<RemoteRepository> repositories;

        public DependencyResolver() {
            DefaultServiceLocator locator = MavenRepositorySystemUtils.newServiceLocator();

            // The basic connector and the HTTP transporter together let the system fetch artifacts
            // over https.
            locator.addService(RepositoryConnectorFactory.class, BasicRepositoryConnectorFactory.class);
            locator.addService(TransporterFactory.class, HttpTransporterFactory.class);

            this.system = locator.getService(RepositorySystem.class);

            this.session = MavenRepositorySystemUtils.newSession();

            // With this policy, a download whose checksum does not match stops resolution instead
            // of producing only a warning.
            session.setChecksumPolicy(RepositoryPolicy.CHECKSUM_POLICY_FAIL);

            // This relative path is resolved against the process working directory, so jars are
            // stored in a "libraries" folder there and reused on later starts.
            LocalRepository localRepo = new LocalRepository("libraries");
            session.setLocalRepositoryManager(system.newLocalRepositoryManager(session, localRepo));
            session.setReadOnly();

            // newResolutionRepositories applies the session's settings, such as mirrors and
            // proxies, to the single central entry.
            this.repositories = system.newResolutionRepositories(session,
                    Collections.singletonList(
                            new RemoteRepository.Builder(
                                    "central",
                                    "default",
                                    "https://repo.maven.apache.org/maven2")
                                    .build()));
        }

        public URLClassLoader resolveLibraries(List<String> dependencyLines) {
            // An empty list gives a null loader, not an empty one.
            if (dependencyLines.isEmpty()) return null;

            List<Dependency> dependencies = new ArrayList<>();
            for (String dep : dependencyLines) {
                // Each line is a groupId:artifactId:version coordinate. A malformed string makes
                // DefaultArtifact throw IllegalArgumentException, which this method does not
                // catch.
                DefaultArtifact artifact = new DefaultArtifact(dep);
                dependencies.add(new Dependency(artifact, null));
            }

            DependencyResult result;
            try {
                // With a null root, the list becomes the direct dependencies and their transitive
                // dependencies are collected too. The null filter keeps every resolved artifact,
                // so the loader gets both adventure jars plus whatever they depend on.
                result = system.resolveDependencies(session, new DependencyRequest(
                        new CollectRequest((Dependency) null, dependencies, this.repositories), null));
            } catch (DependencyResolutionException e) {
                // The trace is printed and null is returned, so the caller gets neither a loader
                // nor an exception.
                e.printStackTrace();
                return null;
            }

            List<URL> urls = new ArrayList<>();
            for (ArtifactResult artifact : result.getArtifactResults()) {
                File file = artifact.getArtifact().getFile();
                URL url;
                try {
                    url = file.toURI().toURL();
                } catch (MalformedURLException e) {
                    throw new AssertionError(e);
                }
                urls.add(url);
            }

            // With the plugin's loader as parent, classes in the downloaded jars can see server
            // and plugin classes, and lookups try the parent first.
            return new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
        }
    }
}
