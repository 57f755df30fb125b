package com.norraVo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one each call, so that no two pending
 * intents of the app replace each other.
 */
final class RequestCodes {
    /**
     * The first code handed out is 1001, and the atomic increment keeps concurrent callers from
     * getting the same one.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    static int next() {
        return last.incrementAndGet();
    }
}
