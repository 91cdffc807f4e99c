/*
 * The counter starts at 1000, so the first id is 1001, and the AtomicInteger keeps ids distinct
 * across threads.
 */
package com.pelreVan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ within a run, such as the request codes that keep PendingIntents apart.
 */
public class UniqueIds {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
