package com.obsavex.playerauctions.api.utils;

/**
 * Debug levels in rising detail: a message logs when its ordinal is at most the configured one.
 */
public enum LogLevel {

    MAJOR,
    MINOR;

    /**
     * The level named by settings.debug, ignoring case; null (debug off) for any other name.
     */
    public static LogLevel fromName(String name) {
        for (LogLevel level : values()) {
            if (level.name().equalsIgnoreCase(name)) return level;
        }
        return null;
    }
}
