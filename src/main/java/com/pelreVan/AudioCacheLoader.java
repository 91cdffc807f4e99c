/*
 * IntentService that loads one saved cache map per request on its worker thread and hands it to
 * AudioCacheService through a static registry keyed by file name. Callers learn the outcome from a
 * local broadcast whose action ends in the result word. read opens the file through AtomicFile,
 * lets AudioCacheMap.readFrom check the header and parse the items, and returns a fresh map capped
 * at defaultCacheSize. AudioCacheSaver writes the same format back.
 */
package com.pelreVan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file com.pelreVan.extra.FILENAME from the app's files directory into a new
 * map, registers it with AudioCacheService.registerCacheMap under that name, and then answers
 * com.pelreVan.AudioCacheLoader.broadcast.LOADED. A missing file answers .FILE_NOT_FOUND and an
 * unreadable one .ERROR. Every answer carries FILENAME and com.pelreVan.extra.MERGE_AND_DELETE as
 * they were asked.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelreVan.extra.FILENAME");
        // Has no effect here; it is only echoed in the reply.
        boolean mergeAndDelete = intent.getBooleanExtra("com.pelreVan.extra.MERGE_AND_DELETE", false);

        // ERROR stays the result for a null or empty name, which never touches the disk, and for
        // any caught exception.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap cacheMap = read(this, filename);
                if (cacheMap != null) {
                    // Registered before the answer: the service takes the loaded map from there.
                    AudioCacheService.registerCacheMap(filename, cacheMap);
                    result = "LOADED";
                } else result = "FILE_NOT_FOUND";
            } catch (IOException | IllegalArgumentException e) {
                // Reached for a bad header, a truncated file, or a name that getFileStreamPath
                // rejects because it contains a path separator; the result stays ERROR.
                e.printStackTrace();
            }
        }

        Intent reply = new Intent("com.pelreVan.AudioCacheLoader.broadcast." + result);
        // Receivers' intent filters must list CATEGORY_DEFAULT to match this reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.pelreVan.extra.FILENAME", filename);
        reply.putExtra("com.pelreVan.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The map saved in filename, or null if there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // AtomicFile.openRead first restores a backup left by an interrupted write, so a
        // half-written save is not read.
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        DataInputStream in;
        try {
            in = new DataInputStream(new BufferedInputStream(file.openRead()));
        } catch (FileNotFoundException e) {
            // A missing file is reported as FILE_NOT_FOUND, not ERROR.
            return null;
        }
        try {
            // No delete callback is set, so if readFrom trims items beyond capacity, their files
            // are deleted without any notification.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cacheMap.readFrom(in);
            return cacheMap;
        } finally {
            // Closed whether readFrom succeeds or throws.
            in.close();
        }
    }
}
