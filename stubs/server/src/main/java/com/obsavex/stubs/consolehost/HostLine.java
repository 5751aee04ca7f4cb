// Console host: a handler for one kind of input line (the first word picks the handler).
package com.obsavex.stubs.consolehost;

/**
 * Runs on the server's main thread; after it returns the host runs the server until quiet.
 * An IllegalArgumentException is printed as "[host] error: MESSAGE" (use it for bad input).
 */
@FunctionalInterface
public interface HostLine {
    /** args: the words after the keyword; host.currentLine() has the whole line. */
    void run(ConsoleHost host, String[] args);
}
