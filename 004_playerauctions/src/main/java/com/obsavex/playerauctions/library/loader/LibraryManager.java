package com.obsavex.playerauctions.library.loader;

import com.obsavex.playerauctions.library.Library;
import com.obsavex.playerauctions.library.dependency.LibraryDependency;

import java.io.File;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bukkit.plugin.java.JavaPlugin;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sun.misc.Unsafe;

/**
 * Loads libraries into the plugin's class loader from a folder inside the plugin's data folder. A
 * jar already in that folder under the library's file name is loaded as it is; only an absent one
 * is downloaded from the library's repository and, when the library is relocated, rewritten with
 * jar-relocator, which is itself fetched from Maven Central into the same folder the first time it
 * is needed.
 */
public class LibraryManager {

    private static final String CENTRAL = "https://repo1.maven.org/maven2/";
    private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)}");

    private final JavaPlugin plugin;
    private final File directory;
    private final Set<File> loaded = new HashSet<>();
    private URLClassLoader relocatorLoader;

    private LibraryManager(JavaPlugin plugin, File directory) {
        this.plugin = plugin;
        this.directory = directory;
    }

    /**
     * A manager for the folder of that name in the plugin's data folder, e.g.
     * "plugins/PlayerAuctions/libraries".
     */
    public static LibraryManager create(JavaPlugin plugin, String directoryName) {
        File directory = new File(plugin.getDataFolder(), directoryName);
        directory.mkdirs();
        return new LibraryManager(plugin, directory);
    }

    /**
     * Loads the library, then each of its dependencies. A library or dependency that cannot be
     * loaded is reported and skipped, so the ones after it still load.
     */
    public void register(Library library) {
        try {
            this.load(this.resolve(library));
        } catch (Exception e) {
            this.plugin.getLogger().warning("Could not load the library " + library + " (" + library.getName() + "): " + e);
            return;
        }
        for (LibraryDependency dependency : library.getDependencies()) {
            try {
                File file = this.findDependency(library, dependency);
                if (file == null) {
                    String version = this.findVersion(library, dependency);
                    if (version == null) {
                        this.plugin.getLogger().warning("The POM of " + library + " names no version for " + dependency + ", it is not loaded.");
                        continue;
                    }
                    file = this.resolve(this.toLibrary(library, dependency, version));
                }
                this.load(file);
            } catch (Exception e) {
                this.plugin.getLogger().warning("Could not load the dependency " + dependency + " of " + library + ": " + e);
            }
        }
    }

    /**
     * The library's jar in the folder, downloaded (and relocated) first when it is not there yet.
     */
    private File resolve(Library library) throws Exception {
        File file = new File(this.directory, library.getFileName());
        if (file.exists()) return file;
        File download = new File(this.directory, library.getDownloadFileName());
        if (!download.exists()) {
            this.plugin.getLogger().info("Downloading the library " + library + " from " + library.getRepository() + "...");
            this.download(library.getJarUrl(), download);
        }
        if (file.equals(download)) return file;
        if (library.getRelocations().isEmpty()) {
            Files.move(download.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            File temporary = new File(file.getPath() + ".part");
            this.relocate(download, temporary, library.getRelocations());
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.delete(download.toPath());
        }
        return file;
    }

    private void download(String url, File target) throws Exception {
        // Written to a temporary file first, so a broken download never stands under the real
        // name.
        File temporary = new File(target.getPath() + ".part");
        try (InputStream stream = new URL(url).openStream()) {
            Files.copy(stream, temporary.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Rewrites the jar's packages with jar-relocator, loaded with ASM in a class loader of its own
     * so they never mix with the plugin's classes.
     */
    private void relocate(File input, File output, Map<String, String> relocations) throws Exception {
        if (this.relocatorLoader == null) {
            List<URL> urls = new ArrayList<>();
            for (Library tool : Arrays.asList(
                    Library.builder().groupId("me.lucko").artifactId("jar-relocator").version("1.7").repository(CENTRAL).build(),
                    Library.builder().groupId("org.ow2.asm").artifactId("asm").version("9.2").repository(CENTRAL).build(),
                    Library.builder().groupId("org.ow2.asm").artifactId("asm-commons").version("9.2").repository(CENTRAL).build())) {
                urls.add(this.resolve(tool).toURI().toURL());
            }
            this.relocatorLoader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        }
        Class<?> relocator = Class.forName("me.lucko.jarrelocator.JarRelocator", true, this.relocatorLoader);
        Object task = relocator.getConstructor(File.class, File.class, Map.class).newInstance(input, output, relocations);
        relocator.getMethod("run").invoke(task);
    }

    /**
     * Adds the jar to the plugin's class loader through its addURL method.
     */
    private void load(File file) throws Exception {
        if (this.loaded.contains(file)) return;
        ClassLoader loader = this.plugin.getClass().getClassLoader();
        URL url = file.toURI().toURL();
        for (Class<?> type = loader.getClass(); type != null; type = type.getSuperclass()) {
            Method addURL;
            try {
                addURL = type.getDeclaredMethod("addURL", URL.class);
            } catch (NoSuchMethodException e) {
                continue;
            }
            // From Java 16 on, java.base does not open java.net to plugins and setAccessible fails
            // on the protected addURL, so the JDK's own full-access lookup calls it.
            Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Unsafe unsafe = (Unsafe) unsafeField.get(null);
            Field lookupField = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
            MethodHandles.Lookup lookup = (MethodHandles.Lookup) unsafe.getObject(unsafe.staticFieldBase(lookupField), unsafe.staticFieldOffset(lookupField));
            try {
                lookup.unreflect(addURL).invoke(loader, url);
            } catch (Throwable e) {
                throw new Exception(e);
            }
            this.loaded.add(file);
            return;
        }
        throw new IllegalStateException("The class loader " + loader + " cannot load further jars");
    }

    /**
     * A jar of the dependency already in the folder, whatever its version, or null.
     */
    private File findDependency(Library library, LibraryDependency dependency) {
        String ending = library.isRelocate() && library.getFileSuffix() != null ? library.getFileSuffix() : ".jar";
        Pattern name = Pattern.compile(Pattern.quote(dependency.getArtifactId()) + "-\\d.*" + Pattern.quote(ending));
        File[] files = this.directory.listFiles((folder, fileName) -> name.matcher(fileName).matches());
        if (files == null || files.length == 0) return null;
        Arrays.sort(files);
        return files[files.length - 1];
    }

    /**
     * The dependency as a library of its own, from the same repository and with the same
     * relocations as the library that needs it.
     */
    private Library toLibrary(Library library, LibraryDependency dependency, String version) {
        Library.Builder builder = Library.builder()
                .groupId(dependency.getGroupId())
                .artifactId(dependency.getArtifactId())
                .version(version)
                .fileSuffix(library.getFileSuffix())
                .relocate(library.isRelocate())
                .name(dependency.getArtifactId())
                .repository(library.getRepository());
        library.getRelocations().forEach(builder::relocation);
        return builder.build();
    }

    /**
     * The version that the library's POM, or one of its parents, gives the dependency: in its
     * dependencies first, then in its dependency management, with ${...} properties filled in.
     */
    private String findVersion(Library library, LibraryDependency dependency) throws Exception {
        List<Element> poms = new ArrayList<>();
        String groupId = library.getGroupId();
        String artifactId = library.getArtifactId();
        String version = library.getVersion();
        while (true) {
            Element project = this.readPom(library.getRepository() + groupId.replace('.', '/') + "/" + artifactId + "/" + version + "/" + artifactId + "-" + version + ".pom");
            poms.add(project);
            Element parent = child(project, "parent");
            if (parent == null) break;
            groupId = text(parent, "groupId");
            artifactId = text(parent, "artifactId");
            version = text(parent, "version");
        }

        // A POM's own property wins over the one of its parent.
        Map<String, String> properties = new HashMap<>();
        properties.put("project.version", library.getVersion());
        for (Element project : poms) {
            Element section = child(project, "properties");
            if (section == null) continue;
            for (Element property : children(section, null)) {
                properties.putIfAbsent(property.getTagName(), property.getTextContent().trim());
            }
        }

        for (String sectionName : new String[]{"dependencies", "dependencyManagement"}) {
            for (Element project : poms) {
                Element section = child(project, sectionName);
                if (section != null && sectionName.equals("dependencyManagement")) section = child(section, "dependencies");
                if (section == null) continue;
                for (Element declared : children(section, "dependency")) {
                    if (!dependency.getGroupId().equals(text(declared, "groupId")) || !dependency.getArtifactId().equals(text(declared, "artifactId")))
                        continue;
                    String found = text(declared, "version");
                    if (found != null) return fill(found, properties);
                }
            }
        }
        return null;
    }

    private Element readPom(String url) throws Exception {
        try (InputStream stream = new URL(url).openStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement();
        }
    }

    private static String fill(String value, Map<String, String> properties) {
        // Repeated, because a property's value may name another property.
        for (int i = 0; i < 10 && value.contains("${"); i++) {
            Matcher matcher = PROPERTY.matcher(value);
            StringBuffer buffer = new StringBuffer();
            while (matcher.find()) {
                String property = properties.get(matcher.group(1));
                matcher.appendReplacement(buffer, Matcher.quoteReplacement(property == null ? matcher.group() : property));
            }
            matcher.appendTail(buffer);
            if (buffer.toString().equals(value)) break;
            value = buffer.toString();
        }
        return value;
    }

    private static Element child(Element element, String name) {
        List<Element> children = children(element, name);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * The direct child elements, all of them or only those of that name.
     */
    private static List<Element> children(Element element, String name) {
        List<Element> children = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
            if (name == null || ((Element) node).getTagName().equals(name)) children.add((Element) node);
        }
        return children;
    }

    private static String text(Element element, String name) {
        Element child = child(element, name);
        return child == null ? null : child.getTextContent().trim();
    }
}
