/*
 * Null-tolerant string checks: two nulls count as equal, and null or whitespace-only counts as
 * blank.
 */
package com.bramelio.plugin.utils;

public class StringUtils {

    public static boolean isEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
