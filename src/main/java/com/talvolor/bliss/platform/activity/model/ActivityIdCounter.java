package com.talvolor.bliss.platform.activity.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids of new activities. They start from the current time in microseconds, so ids of a later run
 * follow those already stored by earlier runs.
 */
final class ActivityIdCounter {

    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    private ActivityIdCounter() {
    }

    static long nextId() {
        return NEXT_ID.incrementAndGet();
    }
}
