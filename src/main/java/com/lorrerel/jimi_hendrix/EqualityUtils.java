/*
 * Null-safe equality: two nulls are equal, otherwise a.equals(b) decides.
 */
package com.lorrerel.jimi_hendrix;

final class EqualityUtils
{
    private EqualityUtils()
    {
    }

    static boolean equal(final Object a, final Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
