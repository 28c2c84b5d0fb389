/*
 * Checks page and chart values before they are parsed: isNumeric is true exactly when
 * Integer.parseInt accepts the value, isColor when it is a "#rrggbb" or "#aarrggbb" colour that
 * Color.parseColor accepts. Both are false for null.
 */
package tech.belnevex.core.weexsupport.cache;

import java.util.regex.Pattern;

public class NumberUtils {

    private static final Pattern COLOR = Pattern.compile("^#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$");

    public static boolean isNumeric(String value) {
        if (value == null) {
            return false;
        }
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isColor(String value) {
        return value != null && COLOR.matcher(value).matches();
    }
}
