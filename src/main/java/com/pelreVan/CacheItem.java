/*
 * Holds the state of one cached track: its file, its download or playback status, whether it is
 * kept, and where playback resumes. copy duplicates all four fields, and because they are strings,
 * enums and primitives, the copy shares nothing that can change.
 */
package com.pelreVan;

/**
 * One entry of an AudioCacheMap. getItem hands out copies, so changing one does not change the map.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * The cached file: a bare name inside the cache directory, or an absolute path. "" if none.
     */
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    /**
     * True while the file is kept in the cache (set by a finished download, cleared by delete).
     */
    public boolean pinned;
    /**
     * The playback position to resume from.
     */
    int progress;

    public static CacheItem empty() {
        // A fresh item: no file, status NONE, not pinned, progress 0.
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.status = status;
        item.pinned = pinned;
        item.progress = progress;
        return item;
    }
}
