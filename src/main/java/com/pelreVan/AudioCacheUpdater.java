/*
 * Applies one finished-download record to a named cache file off the main thread and reports the
 * outcome by local broadcast. onStartCommand puts the service in the foreground before the base
 * class queues the intent. onHandleIntent then runs on the IntentService worker thread. It picks
 * the map to edit (the live one, else the file's, else an empty one), changes the one item and
 * writes the whole map back. The reply carries the request's extras, so a listener can match it to
 * its request by KEY or PATH.
 */
package com.pelreVan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * com.pelreVan.AudioCacheUpdater.action.SET_DOWNLOADED: records a finished download in the cache
 * file it belongs to (com.pelreVan.extra.AUDIO_CACHE_FILENAME), which is not the service's current
 * one. Item com.pelreVan.extra.KEY gets the file com.pelreVan.extra.PATH, is pinned and set to
 * DOWNLOADED, in the map registered under that name if there is one, else in the map read from the
 * file (or a new one), and the map is written back to the file.
 * <p>
 * Answers com.pelreVan.AudioCacheUpdater.broadcast.SAVED, or .ERROR, with all extras of the request.
 * AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * The name is the one IntentService gives its worker thread.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: go foreground at once, before the queued update runs.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
        // The base class queues the intent for onHandleIntent and returns its own restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelreVan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pelreVan.extra.KEY");
        String path = intent.getStringExtra("com.pelreVan.extra.PATH");

        // Stays ERROR unless every step below succeeds: a wrong action, an empty filename or KEY,
        // a null PATH (an empty PATH passes), or an exception all answer ERROR.
        String result = "ERROR";
        if ("com.pelreVan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null) {
            try {
                // The live map comes first so that a running AudioCacheService's map gets the
                // change too, not only the file.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) cacheMap = AudioCacheLoader.read(this, filename);
                // When neither exists, a fresh map of the default size holds just this item.
                if (cacheMap == null) cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

                // The three changes and the write happen in this order; an IOException or
                // IllegalArgumentException skips the rest and leaves result as ERROR.
                cacheMap.setFilePath(key, path);
                cacheMap.setPinned(key, true);
                cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                AudioCacheSaver.write(this, filename, cacheMap);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        Intent reply = new Intent("com.pelreVan.AudioCacheUpdater.broadcast." + result);
        // A receiver's filter must list CATEGORY_DEFAULT to match this reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // getExtras is null for an intent without extras, so the copy is skipped then.
        if (intent.getExtras() != null) reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
