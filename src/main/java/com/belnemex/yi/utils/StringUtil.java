package com.belnemex.yi.utils;

public class StringUtil {

    /**
     * The number in str, or def when str is null or not a whole number.
     */
    public static int toInt(String str, int def) {
        try {
            // Text out of int range, such as "2147483648", or padded with spaces also gives def.
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
