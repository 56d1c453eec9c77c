package com.music.diljitdosanjhsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * Returns a request code not handed out before.
     */
    public static int next() {
        return last.incrementAndGet();
    }
}
