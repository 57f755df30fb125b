package com.norraVo;

/**
 * Null-safe equality for comparing playlist fields.
 */
final class EqualityUtils {
    static boolean areEqual(Object a, Object b) {
        // Two nulls are equal; a null never equals a non-null.
        return a == null ? b == null : a.equals(b);
    }
}
