package com.obsavex.playerauctions;

import com.obsavex.stubs.consolehost.ConsoleHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the console host on a fresh copy of the server folder (plug-in, libraries, Vault) for
 * each test, after {@link #prepare(Path)} has had its say on that copy.
 */
abstract class ServerTest {

    protected ConsoleHost host;
    protected Path server;

    @BeforeEach
    void startServer(@TempDir Path dir) throws IOException {
        Path source = Paths.get(System.getProperty("server.dir"));
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = source.relativize(file).toString();
                // Only the build's part of the plug-in's folder: not what a run by hand left there.
                if (name.matches("plugins/PlayerAuctions/(?!libraries|expansions).+")) continue;
                Path target = dir.resolve(name);
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target);
            }
        }
        this.server = dir;
        config(dir);
        this.prepare(dir);
        this.host = ConsoleHost.start(dir);
    }

    /** Changes the copied server folder before the start (e.g. the plug-in's config). */
    protected void prepare(Path server) throws IOException {}

    /**
     * Writes the plug-in's config.yml from the one in its jar, with each pair of arguments
     * replacing the first line that equals the first of the pair (indentation included).
     */
    protected static void config(Path server, String... lines) throws IOException {
        resource(server, "config.yml", lines);
    }

    /** As config, for another of the plug-in's files (e.g. "pauction.yml"). */
    protected static void resource(Path server, String name, String... lines) throws IOException {
        Path plugins = server.resolve("plugins");
        String text;
        try (ZipFile jar = new ZipFile(plugins.resolve("PlayerAuctions.jar").toFile())) {
            text = new String(jar.getInputStream(jar.getEntry(name)).readAllBytes());
        }
        for (int i = 0; i < lines.length; i += 2) {
            if (!text.contains(lines[i] + "\n")) throw new IllegalArgumentException("No line: " + lines[i]);
            text = text.replaceFirst("(?m)^" + Pattern.quote(lines[i]) + "$", Matcher.quoteReplacement(lines[i + 1]));
        }
        // The update check asks this machine (where nothing answers) unless the test names a server.
        if (name.equals("config.yml") && !text.contains("update-check-url"))
            text = text.replaceFirst("(?m)^  notify-update: (.*)$", "  notify-update: $1\n  update-check-url: \"http://127.0.0.1:9/\"");
        Files.writeString(Files.createDirectories(plugins.resolve("PlayerAuctions")).resolve(name), text);
    }

    @AfterEach
    void stopServer() {
        this.host.stop();
    }

    /** The player opens the auction house and picks the category "All items". */
    protected String openAllItems(String player) {
        return run(player + " /pa", "wait 5", "click " + player + " 11", "wait 5");
    }

    /** Runs the lines, one per argument, and gives back everything they printed. */
    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            List<String> printed = this.host.run(line);
            printed.forEach(text -> out.append(text).append('\n'));
        }
        return out.toString();
    }
}
