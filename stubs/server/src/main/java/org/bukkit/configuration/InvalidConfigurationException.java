// Stand-in for the Bukkit API: org.bukkit.configuration.InvalidConfigurationException.
package org.bukkit.configuration;

/**
 * Lacks Bukkit's no-argument and cause-only constructors.
 */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
