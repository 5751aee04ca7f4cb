package com.obsavex.playerauctions.utils;

/**
 * The OrDefault variants return the default on null or NumberFormatException; the other methods
 * let those through.
 */
public class NumberParser {

    /**
     * Parses a string to an int, or returns the default value if parsing fails.
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        // Non-strict parsing; what strict changes is decided by
        // MessageUtils.parseNumberWithOptions.
        return parseIntOrDefaultStrict(value, defaultValue, false);
    }

    /**
     * Parses a string to a double, or returns the default value if parsing fails.
     */
    public static double parseDoubleOrDefault(String value, double defaultValue) {
        return parseDoubleOrDefaultStrict(value, defaultValue, false);
    }

    /**
     * Parses a string to a long, or returns the default value if parsing fails.
     */
    public static long parseLongOrDefault(String value, long defaultValue) {
        return parseLongOrDefaultStrict(value, defaultValue, false);
    }

    /**
     * Parses a string to an int, or returns the default value if the string is null or parsing fails.
     */
    public static int parseIntOrDefaultStrict(String value, int defaultValue, boolean strict) {
        if (value == null) return defaultValue;
        try {
            return parseIntRaw(value, strict);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * Parses a string to a double, or returns the default value if the string is null or parsing
     * fails.
     */
    public static double parseDoubleOrDefaultStrict(String value, double defaultValue, boolean strict) {
        if (value == null) return defaultValue;
        try {
            return parseDoubleRaw(value, strict);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * Parses a string to a long, or returns the default value if the string is null or parsing
     * fails.
     */
    public static long parseLongOrDefaultStrict(String value, long defaultValue, boolean strict) {
        if (value == null) return defaultValue;
        try {
            return parseLongRaw(value, strict);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    public static int parseInt(String value) {
        return parseIntRaw(value, false);
    }

    public static double parseDouble(String value) {
        return parseDoubleRaw(value, false);
    }

    public static long parseLong(String value) {
        return parseLongRaw(value, false);
    }

    /**
     * All numeric types parse through one double parser and are then cast, so fractions are cut
     * toward zero and large values are clamped to the int range.
     */
    public static int parseIntRaw(String value, boolean strict) {
        return (int) MessageUtils.parseNumberWithOptions(value, strict);
    }

    public static double parseDoubleRaw(String value, boolean strict) {
        return MessageUtils.parseNumberWithOptions(value, strict);
    }

    /**
     * The value passes through a double first, so very large longs can lose precision.
     */
    public static long parseLongRaw(String value, boolean strict) {
        return (long) MessageUtils.parseNumberWithOptions(value, strict);
    }

    /**
     * Only digits count: signs, decimal points and whitespace make this return false, and an empty
     * string is not numeric.
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.length() == 0) return false;
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Every non-digit is removed before parsing, so "a-1b2" gives 12 and the sign is lost; a
     * string with no digits throws NumberFormatException.
     */
    public static int parseDigits(String s) {
        return Integer.parseInt(s.replaceAll("\\D+", ""));
    }

    public static int parseDigitsOrDefault(String s, int fallback) {
        try {
            return parseDigits(s);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
