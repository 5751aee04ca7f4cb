// Stand-in for the server's logger: prints `[LEVEL] message` lines (no timestamps) to the host output.
package com.obsavex.stubs.consolehost;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Records below INFO are dropped; the rest print as "[LEVEL] message" with colour codes stripped,
 * then any stack trace.
 */
final class HostLogger extends Logger {
    HostLogger(HostOutput out) {
        super("Server", null);
        setUseParentHandlers(false);
        setLevel(Level.INFO);
        SimpleFormatter formatter = new SimpleFormatter();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                out.println("[" + record.getLevel().getName() + "] " + HostOutput.plain(formatter.formatMessage(record)));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    out.println(trace.toString().stripTrailing());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        handler.setLevel(Level.INFO);
        addHandler(handler);
    }
}
