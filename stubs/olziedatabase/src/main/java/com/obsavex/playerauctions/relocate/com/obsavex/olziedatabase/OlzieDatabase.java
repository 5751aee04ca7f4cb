// Stand-in for the maker's database library (com.obsavex:olziedatabase, relocated into the plug-in's
// "relocate" package), which its repository does not serve here. Only what the plug-in calls: the
// instance kept per plug-in package and its shutdown on disable.
package com.obsavex.playerauctions.relocate.com.obsavex.olziedatabase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OlzieDatabase {

    private static final Map<String, OlzieDatabase> INSTANCES = new ConcurrentHashMap<>();

    private final String packageName;

    private OlzieDatabase(String packageName) {
        this.packageName = packageName;
    }

    /** The instance of the plug-in whose package is given, e.g. "com.obsavex.playerauctions"; made on first use. */
    public static OlzieDatabase getInstance(String packageName) {
        return INSTANCES.computeIfAbsent(packageName, OlzieDatabase::new);
    }

    /** Ends this instance: it leaves the registry, so the next getInstance makes a fresh one. */
    public void shutdown() {
        INSTANCES.remove(this.packageName, this);
    }
}
