/*
 * Gives the cache code one static place to ask whether caching can be used now and which folder
 * holds the files. Each check reads the stored application context and the preferences at the time
 * of the call, so a change to a setting or to storage takes effect on the next call.
 */
package com.pelreVan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Where the audio cache lives and the user's cache settings.
 * <p>
 * The cache is the app's cache folder on external storage, so it is usable only while that storage
 * is mounted. The settings are read from the app's default preferences: "audio_cache_enabled" turns
 * caching on or off, and "audio_cache_auto_download" lets queued items be downloaded without a new
 * request. Both default to true. init must be called with a context before the checks can pass;
 * AudioCacheService does that when it is created.
 */
public final class CacheSettings {
    static final String PREF_CACHE_ENABLED = "audio_cache_enabled";
    static final String PREF_AUTO_DOWNLOAD = "audio_cache_auto_download";

    /**
     * volatile, so a context set by init on one thread is seen by checks on another.
     */
    private static volatile Context appContext;

    private CacheSettings() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isCachingEnabled() {
        SharedPreferences prefs = getPreferences();
        // Before init there are no preferences, so both checks answer false rather than the
        // default true.
        return prefs != null && prefs.getBoolean(PREF_CACHE_ENABLED, true);
    }

    public static boolean isAutoDownloadEnabled() {
        SharedPreferences prefs = getPreferences();
        return prefs != null && prefs.getBoolean(PREF_AUTO_DOWNLOAD, true);
    }

    /**
     * True if caching is on, external storage is mounted and the cache folder can be had.
     */
    public static boolean isCacheAvailable() {
        // Storage state is read on every call, so unmounted storage turns the cache off until it
        // is mounted again.
        return isCachingEnabled()
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && getDirectory() != null;
    }

    /**
     * The folder that holds the cached files, or null if it can't be had now.
     */
    static File getDirectory() {
        Context context = appContext;
        // getExternalCacheDir can return null when external storage is unavailable; the audio
        // subfolder is only named here, not created.
        File dir = (context != null) ? context.getExternalCacheDir() : null;
        return (dir != null) ? new File(dir, "audio") : null;
    }

    private static SharedPreferences getPreferences() {
        // Copied to a local so the test and the use see the same context.
        Context context = appContext;
        return (context != null) ? PreferenceManager.getDefaultSharedPreferences(context) : null;
    }
}
