/*
 * AudioCacheMap calls onStatusChanged outside its lock, and only when an item is new or its status
 * differs.
 */
package com.pelreVan;

/**
 * What AudioCacheService offers its clients. Status changes of cached items are passed on through
 * StatusListener.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
