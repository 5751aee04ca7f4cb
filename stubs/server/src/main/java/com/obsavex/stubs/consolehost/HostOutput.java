// Console host: where everything the in-memory server prints goes (echo stream plus collected lines).
package com.obsavex.stubs.consolehost;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

final class HostOutput {
    private static final Pattern COLOR_CODE = Pattern.compile("(?i)\u00A7[0-9A-FK-ORX]");

    private final PrintStream echo;
    private final List<String> all = new ArrayList<>();
    private final List<String> pending = new ArrayList<>();

    HostOutput(PrintStream echo) {
        this.echo = echo;
    }

    /** Legacy section-sign codes removed, including the §x§R§R§G§G§B§B hex form. */
    static String plain(String text) {
        return text == null ? "null" : COLOR_CODE.matcher(text).replaceAll("");
    }

    /** Prints each line of the text as its own line. */
    synchronized void println(String text) {
        for (String line : text.split("\r?\n", -1)) {
            all.add(line);
            pending.add(line);
            if (echo != null) {
                echo.println(line);
                echo.flush();
            }
        }
    }

    /** The lines printed since the last call. */
    synchronized List<String> drain() {
        List<String> result = new ArrayList<>(pending);
        pending.clear();
        return result;
    }

    synchronized List<String> all() {
        return new ArrayList<>(all);
    }
}
