/*
 * Only null counts as empty; empty strings and lists do not.
 */
package com.belnemex.yi.utils;

public class EmptyUtils {

    public static boolean isEmpty(Object obj) {
        return obj == null;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
