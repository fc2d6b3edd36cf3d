package com.lorreVio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that must not replace each other's extras. PendingIntents
 * outlive the process, so the counter starts from the clock (in seconds) rather than from 0.
 */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    public static int next() {
        return last.incrementAndGet();
    }
}
