/*
 * Parses page parameters that hold decimal numbers, such as the navigation bar alpha. A missing,
 * empty or unparsable value gives the caller's default.
 */
package tech.belnevex.core.utils;

public final class NumberParser {

    private NumberParser() {
    }

    public static float parseFloat(String value, float defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
