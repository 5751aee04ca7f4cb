// Console host: a ServiceLoader hook (META-INF/services/com.obsavex.stubs.consolehost.HostExtension) to add lines at start.
package com.obsavex.stubs.consolehost;

public interface HostExtension {
    /** Called on the main thread before plug-ins load; use host.addLine(...). */
    void register(ConsoleHost host);
}
