/*
 * The counter starts at 0, so the first code is 1, and the atomic increment gives concurrent
 * callers distinct values.
 */
package com.lorrerel.jimi_hendrix;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes, a new one each call.
 */
final class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes()
    {
    }

    static int next()
    {
        return lastCode.incrementAndGet();
    }
}
