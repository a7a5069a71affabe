package com.mivorio.dev658544.app673735;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on every call, so no two PendingIntents of the app
 * are equal and none keeps the extras of an older one.
 */
public final class RequestCodes {
    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
