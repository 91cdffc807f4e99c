/*
 * Runs each save on the IntentService worker thread. It looks up the live map by file name in
 * AudioCacheService's registry and serialises it through AudioCacheMap.writeTo into an AtomicFile.
 * It then replies with a local broadcast whose action ends in SAVED or ERROR. The foreground
 * notification is posted in onStartCommand, before the write is queued. The file format is the one
 * AudioCacheLoader reads back.
 */
package com.pelreVan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under com.pelreVan.extra.FILENAME to that file in the app's files
 * directory, and answers com.pelreVan.AudioCacheSaver.broadcast.SAVED, or .ERROR if no map is
 * registered or the write fails, with the same FILENAME.
 * <p>
 * AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: go foreground at once, before the queued write runs.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
        // super queues the intent for onHandleIntent and, unless redelivery is enabled, returns
        // START_NOT_STICKY, so a save killed with the process is not retried.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelreVan.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // No registered map means ERROR without touching the file.
        if (cacheMap != null) {
            try {
                write(this, filename, cacheMap);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // An IllegalArgumentException here comes from a name containing a path separator,
                // before anything is written.
                e.printStackTrace();
            }
        }

        Intent reply = new Intent("com.pelreVan.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader's reply, this carries only the file name.
        reply.putExtra("com.pelreVan.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Replaces the file as a whole: a failed write leaves the previous content.
     */
    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        // startWrite moves any existing file to a backup. finishWrite syncs, closes and deletes
        // the backup, and failWrite closes the stream and restores the backup.
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            // The wrapping streams are never closed themselves; finishWrite or failWrite closes
            // the underlying FileOutputStream.
            DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
            cacheMap.writeTo(data);
            // Needed because finishWrite closes only the FileOutputStream, so bytes still in the
            // buffer would be lost.
            data.flush();
            file.finishWrite(out);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a failing writeTo restores the previous file
            // before the error is rethrown.
            file.failWrite(out);
            throw e;
        }
    }
}
