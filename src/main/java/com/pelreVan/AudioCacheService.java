/*
 * Keeps a map from audio URIs to cached files and drives helper services that download, save, load
 * and update that map. Requests arrive as intents in onStartCommand or as direct calls on the
 * bound service. Results come back as local broadcasts to four inner receivers registered in
 * onCreate, which set item status, count active downloads to hold the service in the foreground,
 * and re-broadcast outcomes under AudioCache actions. Maps are shared by cache filename through a
 * static registry. A save is due when the last status change is newer than the last confirmed
 * save.
 */
package com.pelreVan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps a cache of downloaded audio files.
 * <p>
 * Intents
 * <p>
 * Requests:
 * <p>
 * com.pelreVan.AudioCache.action.DOWNLOAD
 * Downloads com.pelreVan.extra.FROM_URI into the cache, unless it's already cached.
 * <p>
 * com.pelreVan.AudioCache.action.DELETE
 * Deletes the cached file of com.pelreVan.extra.FROM_URI.
 * <p>
 * com.pelreVan.AudioCache.action.SAVE_CACHE
 * Saves the cache map to com.pelreVan.extra.FILENAME, or to the current file if
 * com.pelreVan.extra.FILENAME isn't specified. If com.pelreVan.extra.ONLY_IF_CHANGED is true, the cache map
 * is only saved if it has changed since the last save.
 * <p>
 * com.pelreVan.AudioCache.action.LOAD_CACHE
 * Loads the cache map from com.pelreVan.extra.FILENAME, or from the current file if
 * com.pelreVan.extra.FILENAME isn't specified.
 * <p>
 * Broadcasts:
 * <p>
 * com.pelreVan.AudioCache.broadcast.ALREADY_IN_CACHE
 * A requested download was already in the cache.
 * <p>
 * com.pelreVan.AudioCache.broadcast.DOWNLOADED
 * A download was moved into the cache.
 * <p>
 * com.pelreVan.AudioCache.broadcast.LOADED
 * The cache was loaded from file.
 * <p>
 * com.pelreVan.AudioCache.broadcast.SAVED
 * The cache was saved to file.
 * <p>
 * com.pelreVan.AudioCache.broadcast.ERROR
 * A download, load, save or delete failed.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Fetched in onCreate; the PROGRESS handler uses it to re-post the download notification under
     * NOTIFICATION_ID.
     */
    private NotificationManager notificationManager;
    /**
     * Built once on first use and reused, so each later build only swaps the content text and
     * progress on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static, so every instance of the service in the process shares it. It maps a cache filename
     * to its in-memory map and is created lazily by registerCacheMap. startSaving passes only a
     * filename to the saver, so the map must be registered under that name first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * An empty value means no cache file is selected yet; switchTo then merges the current items
     * into the first file chosen instead of saving them.
     */
    private String currentFilename = "";
    /**
     * A load waiting for a save to finish. Each saver outcome (SAVED, CANCELLED or ERROR) starts
     * it and clears it. startLoading and the loader receiver also clear it when that file gets
     * loaded.
     */
    private String pendingLoadFilename = "";

    /**
     * Attached to every map this service adopts. A map reports finished file deletions through it,
     * and they become DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        public final void onDeleted(String filename, String path, boolean success) {
            if (success) broadcastDeleted(filename, path);
            else broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created when the instance is constructed, before onCreate, so the accessor methods have a
     * map even before any file is selected. onCreate replaces it only if it is null or the shared
     * EMPTY map.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Set by statusListener on every status change and by the loader receiver after a load.
     * lastSaveTime is set only when the saver confirms a save. Both start at 0, so
     * hasUnsavedChanges is false until something changes. Example: a change at 5000 ms and a save
     * at 4000 ms means a save is due.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URIs with a download in flight. It is null rather than empty when nothing is pending, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Incremented once per beginForeground call and decremented by each finished, cancelled or
     * failed download event that counts as pending. It is clamped at 0, and reaching 0 triggers a
     * save and drops the foreground state.
     */
    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The file a save is currently running for. startSaving refuses a second save of the same name
     * until a saver outcome resets this to empty.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The file a load is currently running for. It guards startLoading the same way savingFilename
     * guards saves, and only loader results for this name are reported.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate and used by every broadcast and receiver registration. It is not cleared in
     * onDestroy.
     */
    LocalBroadcastManager localBroadcastManager; // Instance only while the service is running

    /**
     * Dispatches on the intent action. A request to save or load with no FILENAME extra falls back
     * to the current cache file. Unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.pelreVan.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough
        } else if (action.equals("com.pelreVan.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.pelreVan.extra.FILENAME");
            // Example: no FILENAME extra and currentFilename "main.cache" means the save targets
            // "main.cache". If both are empty, filename stays null or empty and startSaving does
            // nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;

            boolean onlyIfChanged = intent.getBooleanExtra("com.pelreVan.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change is newer than
            // the last confirmed save.
            if (!onlyIfChanged || hasUnsavedChanges()) saveFile(filename);
        } else if (action.equals("com.pelreVan.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pelreVan.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            startLoading(filename);
        } else if (action.equals("com.pelreVan.AudioCache.action.SET_ITEM")) {
            // ignore

        } else if (action.equals("com.pelreVan.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.pelreVan.extra.FROM_URI");
            boolean autoplay = intent.getBooleanExtra("com.pelreVan.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelreVan.extra.AUTOPLAY_INTENT");
            boolean overwrite = intent.getBooleanExtra("com.pelreVan.extra.OVERWRITE", false);
            // The OVERWRITE extra becomes startDownload's force flag, which skips the
            // already-cached check.
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.pelreVan.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.pelreVan.extra.FROM_URI");
            deleteFromCache(key);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // Sets up broadcasts, settings, the notification channel, a usable map and the four
        // receivers. Each receiver is registered only while its field is null, so the code never
        // registers it twice.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Must run before startDownload or deleteFromCache call CacheSettings.isCacheAvailable.
        CacheSettings.init(this); // The cache checks read this app's storage and preferences

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O, a notification needs an existing channel. getNotificationBuilder uses
        // the id "audio_cache", so the channel must be created with that same id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Guards against the map having been cleared or being the shared EMPTY placeholder.
        // Writing to EMPTY would change state that other code shares.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        // Without this listener, status changes would neither move lastChangeTime nor be broadcast
        // as STATUS_CHANGE.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.pelreVan.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.pelreVan.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.pelreVan.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.pelreVan.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.pelreVan.FileDownloader.broadcast.ERROR");
            // Every broadcast sent in this file adds CATEGORY_DEFAULT. The filters declare it as
            // well so they match.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.pelreVan.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.pelreVan.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.pelreVan.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save in flight, so the first startSaving call is not blocked.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.pelreVan.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.pelreVan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.pelreVan.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.pelreVan.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starts with no load in flight, so the first startLoading call is not blocked.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.pelreVan.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.pelreVan.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.pelreVan.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * The same id is used for startForeground and for the progress updates, so each progress
     * notify replaces the foreground notification instead of adding a second one.
     */
    static final int NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Each call counts one download. The matching decrement comes from a receiver when that
     * download ends.
     */
    private void beginForeground(Notification notification) {
        activeDownloads++;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Saves the current map to currentFilename only when hasUnsavedChanges is true. With no file
     * selected, startSaving ignores the empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long changeTime = System.currentTimeMillis();
            startSaving(currentFilename, cacheMap);
        }
    }

    private void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Does nothing for a null or empty filename, a null map, or a filename whose save is already
     * running. The map is registered before the saver starts because the intent carries only the
     * filename.
     */
    private void startSaving(String filename, AudioCacheMap thisCacheMap) {
        if (filename != null && filename.length() > 0 && thisCacheMap != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, thisCacheMap);
            saverIntent.putExtra("com.pelreVan.extra.FILENAME", filename);
            savingFilename = filename;
            // Started as a foreground service so it may run while the app is in the background.
            // The saver's result arrives at AudioCacheSaverReceiver.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Does nothing for a null or empty name, or one already loading. The result arrives at
     * AudioCacheLoaderReceiver, which selects the map only if the name still matches
     * currentFilename or loadingFilename.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.pelreVan.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            // A direct load of the file that was waiting for a save supersedes that waiting
            // request.
            if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
        }
    }

    /**
     * A null map removes the entry, so callers can drop a file's map with the same call. Empty
     * names are ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap thisCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (thisCacheMap != null) cacheMaps.put(filename, thisCacheMap);
                else cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or when no map has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) return cacheMaps.get(filename);
        return null;
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. The loader receiver
     * then merges the current items into it, adopts it, deletes the file and marks its name as not
     * found. Names already marked as not found, and the current file itself, are skipped.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename)) { // If the filename is marked as not found, don't bother
            if (!filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.pelreVan.extra.FILENAME", filename);
                loaderIntent.putExtra("com.pelreVan.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Registers the current map and saves it before switchTo replaces cacheMap, so the items of
     * the file being left stay reachable by name.
     */
    private void persistCurrent() {
        // Put the cache into cacheMaps and save it.
        registerCacheMap(currentFilename, cacheMap);
        saveFile(currentFilename);
    }

    /**
     * Makes filename the current file. If no map is registered for it, a fresh empty map is
     * created, registered and filled by a load. Otherwise the registered map is adopted, and its
     * callbacks are pointed at this service. merge true folds the outgoing map's items into the
     * adopted map first.
     */
    private void selectCacheMap(String filename, boolean merge) {
        AudioCacheMap thisCacheMap = getCacheMap(filename);
        if (thisCacheMap == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);

            // The new map stays empty until the loader's LOADED broadcast arrives. The loader
            // receiver then calls selectCacheMap again and finds this registered map.
            startLoading(filename); // Load the saved items of that file

        } else {
            // Reuse the map already in memory
            thisCacheMap.deleteCallback = deleteCallback;
            thisCacheMap.statusListener = statusListener;
            if (merge) {
                // The adopted map receives the outgoing map's items. The outgoing map is then
                // dropped as the current one.
                if (cacheMap != null && thisCacheMap != cacheMap) thisCacheMap.merge(cacheMap);
            }
            cacheMap = thisCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Switching to the current file is a no-op. Example: from "" to "a.cache", items collected
     * before any file was chosen are merged into "a.cache". From "a.cache" to "b.cache", "a.cache"
     * is registered and saved first, then "b.cache" is selected without merging.
     */
    public final void switchTo(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // No file selected yet: merge the current items into the selected map
                    selectCacheMap(filename, true);
                    return;
                }
                persistCurrent();
            }
            // Also reached when cacheMap is null, in which case nothing is saved or merged.
            selectCacheMap(filename, false);
        }
    }

    /**
     * A strict comparison: a change in the same millisecond as the last save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void addPendingDownload(String key) {
        // ArraySet keeps the usually small set compact. It is recreated here after the receivers
        // set it to null on emptying.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    final boolean isPendingDownload(String key) {
        // False for a null key or when no download is pending.
        return (pendingDownloads != null) && key != null && pendingDownloads.contains(key);
    }

    /*
    Requests a download into the cache, without overwriting and without autoplay. Nothing new is
    started if the file is already being downloaded.
     */
    public final boolean requestDownload(String uri) {
        // Passes force false, so a file already in the cache is reported as ALREADY_IN_CACHE
        // instead of being downloaded again.
        return startDownload(uri, false, false, null);
    }

    /**
     * The builder is created against the application context with the channel id "audio_cache". It
     * is ongoing and alerts once, so repeated progress updates do not ring again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context appContext = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(appContext, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /*
    Starts a file download into the cache. If the file is already cached (and force is false), it's
    set to READY and ALREADY_IN_CACHE is broadcast instead.

    @return true if the download was started or is already running, or the file was already in the
    cache. false in all other cases (e.g. empty/null key, or the cache isn't available).
    */
    public final boolean startDownload(String uri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        // If the file is already being downloaded, don't show a new notification.
        if (isPendingDownload(uri)) return true;

        // A URI already pending returns true before this check, so a second request neither counts
        // another download nor posts a notification.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // If it's in the cache, make sure the file is actually in place.
            if (!force && cacheMap.isCached(uri)) {
                // The map can say an item is cached while its file is gone. Only a file that
                // actually exists short-circuits as READY, otherwise the download goes ahead.
                String path = cacheMap.getFilePath(uri);
                File testFile = new File(path);
                if (testFile.exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }

            // If the cache is not available, nothing is queued and the method falls through to
            // false.
            if (CacheSettings.isCacheAvailable()) {
                // Otherwise, it isn't in the cache and should be downloaded
                cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED); // Will be DOWNLOADING when the downloader starts

                // Make sure the directory exists
                File cacheDir = new File(cacheMap.getDirectory());
                // The return value is ignored. mkdirs also returns false when the directory
                // already exists.
                cacheDir.mkdirs();

                // Assign a new file path for the download
                String filePath = cacheMap.createFilePath(uri);
                // The new path is stored in the map before the downloader starts, so getFilePath
                // and the intent's TO_PATH name the same target.
                cacheMap.setFilePath(uri, filePath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.pelreVan.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.pelreVan.extra.TO_PATH", cacheMap.getFilePath(uri));
                downloadIntent.putExtra("com.pelreVan.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.pelreVan.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.pelreVan.extra.AUDIO_CACHE_FILENAME", currentFilename); // Tells the receiver which cache file the download belongs to
                downloadIntent.putExtra("com.pelreVan.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) downloadIntent.putExtra("com.pelreVan.extra.AUTOPLAY_INTENT", autoplayIntent);
                // OVERWRITE is sent as false whatever force is; force only decides whether the
                // cached-file check above is skipped.
                downloadIntent.putExtra("com.pelreVan.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<>();
                // Lists MIME types the downloader is told to reject. Here that is only text/html,
                // as an HTML page returned in place of audio.
                unacceptable.add("text/html");

                downloadIntent.putStringArrayListExtra("com.pelreVan.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // Show notification
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The counter and the foreground notification come first. The DOWNLOADED,
                // CANCELLED and ERROR handlers undo both when the count drops back to 0.
                beginForeground(notification);
                startService(downloadIntent);

                // Recorded only after the downloader is started. Until this download ends,
                // repeated requests for the URI return early at the top of the method.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends CANCEL to the downloader only for QUEUED or DOWNLOADING items, and nothing changes
     * here. The downloader's CANCELLED broadcast updates status and the download count in
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Only queued or running downloads can be cancelled.
            CacheItem.CacheStatus status = cacheMap.getStatus(uri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.pelreVan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.pelreVan.extra.FROM_URI", uri);
                intent.putExtra("com.pelreVan.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.pelreVan.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /*
    Deletes the cached file of uri and sets its status to READY. An existing file is deleted by a
    background task, and DELETED is broadcast when that succeeds.

    @return true if the item is cached (false if null/empty, not cached, or the cache isn't available).
     */
    public final boolean deleteFromCache(final String uri) {
        // Acts only on an item the map reports as cached, with the cache available. An existing
        // file is deleted in the background; if the file is already missing, the item is just
        // unpinned and set to READY without a broadcast.
        if (cacheMap != null && uri != null && uri.length() > 0 && CacheSettings.isCacheAvailable() && cacheMap.isCached(uri)) {
            final String path = cacheMap.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File testFile = new File(path);
                if (testFile.exists()) {
                    // The listener runs when the background delete finishes. Only on success is
                    // the item unpinned, set to READY and reported as DELETED, otherwise an ERROR
                    // with the path is broadcast.
                    FileDeleteTask deletter = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        public void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setPinned(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(uri, path);
                            } else broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deletter.execute(path);
                } else {
                    cacheMap.setPinned(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
            // Returns true even if the stored path is empty, in which case nothing is changed.
            return true;
        }
        return false;
    }

    public final String getCacheDirectory() {
        // After onDestroy sets cacheMap to null, this and the accessors below return neutral
        // values instead of failing: "", CacheItem.empty() or false, and the setters do nothing.
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    public final CacheItem getItem(String uri) {
        return (cacheMap != null) ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean isLoaded(String filename) {
        // Passes the filename to the map's contains, the same check the receivers use for URIs.
        return (cacheMap != null) ? cacheMap.contains(filename) : false;
    }

    public final boolean isCached(String uri) {
        return (cacheMap != null) ? cacheMap.isCached(uri) : false;
    }

    public final void setPinned(String uri, boolean pinned) {
        if (cacheMap != null) cacheMap.setPinned(uri, pinned);
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    public final void setStatus(final String key, final CacheItem.CacheStatus status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    public final void setProgressStatus(final String key, final int progress, final CacheItem.CacheStatus status) {
        if (cacheMap != null) cacheMap.setProgressStatus(key, progress, status);
    }

    public final String getFilePath(String uri) {
        return (cacheMap != null) ? cacheMap.getFilePath(uri) : "";
    }

    public final String getTempPath(String uri) {
        return (cacheMap != null) ? cacheMap.getTempPath(uri) : "";
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result can reach this instance while it
        // is torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Any unsaved status change is still sent to the saver for currentFilename. Its SAVED
        // result will not be received here, because the saver receiver is already unregistered.
        saveIfChanged();

        // Detaching the callbacks keeps a map that stays in the static registry from calling back
        // into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance. Clients use it for the direct
        // methods such as startDownload and switchTo.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pelreVan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelreVan.extra.FROM_URI", key);
        intent.putExtra("com.pelreVan.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pelreVan.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelreVan.extra.FROM_URI", key);
        intent.putExtra("com.pelreVan.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelreVan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelreVan.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelreVan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelreVan.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pelreVan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelreVan.extra.FROM_URI", key);
        intent.putExtra("com.pelreVan.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for failures without a message; FILE is set to an empty string.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pelreVan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelreVan.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the text in ERROR_MESSAGE and the affected URI or file in FILE.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.pelreVan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelreVan.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pelreVan.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the downloader's broadcasts. Every action except PROGRESS ends a download's life
     * cycle or marks it started, updating item status, the pending set and the foreground counter.
     * Events for a URI are applied when the download was started for the current cache file or
     * when the current map already holds that URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.pelreVan.extra.AUDIO_CACHE_FILENAME");
            // forCurrentCache is true only when the download was started for the cache file that is
            // current now. Otherwise events are still applied if the current map already holds the
            // uri, and DOWNLOADED is also forwarded to the updater below.
            boolean forCurrentCache = (cacheFilename != null && cacheFilename.equals(currentFilename));

            if ("com.pelreVan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.pelreVan.extra.FROM_URI");
                // The DOWNLOADING branch does not return. The action tests below are mutually
                // exclusive, so falling through to them has no effect.
                if (uri != null && uri.length() > 0 && (forCurrentCache || cacheMap.contains(uri))) {
                    String path = intent.getStringExtra("com.pelreVan.extra.TO_PATH");

                    cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    // Also records downloads this instance did not start itself, so the later
                    // end-of-download events treat them as pending.
                    addPendingDownload(uri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.pelreVan.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.pelreVan.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.pelreVan.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.pelreVan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.pelreVan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    // For events that match neither the current file nor the current map, only the
                    // updater forwarding below runs.
                    if (forCurrentCache || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.pelreVan.extra.TO_PATH");
                        // A finished download is pinned; deleteFromCache unpins it again.
                        cacheMap.setPinned(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean shouldPlay = intent.getBooleanExtra("com.pelreVan.extra.AUTOPLAY", false);
                        if (shouldPlay) {
                            PendingIntent pendingPlay = intent.getParcelableExtra("com.pelreVan.extra.AUTOPLAY_INTENT");
                            if (pendingPlay != null) {
                                try {
                                    // A CanceledException means the target of the PendingIntent is
                                    // gone, so playback is simply skipped.
                                    pendingPlay.send();
                                } catch (PendingIntent.CanceledException exc) {
                                    // ignore
                                }
                            }
                        }

                        // Must be read before the URI is removed from the pending set, otherwise
                        // isPendingDownload would already return false.
                        boolean isPending = forCurrentCache || isPendingDownload(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);

                        // Only pending downloads decrement the counter, so it stays matched to the
                        // beginForeground increments. Example: two downloads make the count 2; the
                        // first finishing leaves 1 and the notification up, the second brings it
                        // to 0, which saves if needed and drops the notification.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download whose cache file differs from the current one is handed to the
                    // updater, so that file records the result. This happens even if the current
                    // map also applied the event above.
                    if (!forCurrentCache) {
                        // Not in the current cache map: update the cache file it belongs to
                        String path = intent.getStringExtra("com.pelreVan.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.pelreVan.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copying all downloader extras carries AUTOPLAY and AUTOPLAY_INTENT
                            // through to the updater. AudioCacheUpdaterReceiver reads those back
                            // from the updater's SAVED broadcast.
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra("com.pelreVan.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.pelreVan.extra.KEY", uri);
                            updaterIntent.putExtra("com.pelreVan.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            // Only refreshes the notification; item progress in the map is not changed here.
            if ("com.pelreVan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.pelreVan.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forCurrentCache || cacheMap.contains(uri))) {

                    long progressBytes = intent.getLongExtra("com.pelreVan.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.pelreVan.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.pelreVan.extra.TO_PATH");
                    String leaf = "";
                    if (path != null) {
                        // Example: "/data/cache/a1.mp3" gives leaf "a1.mp3". Backslash is tried
                        // only when there is no forward slash, and a path with neither separator
                        // is used whole.
                        int slashIndex = path.lastIndexOf('/');
                        if (slashIndex < 0) slashIndex = path.lastIndexOf('\\');
                        if (slashIndex >= 0) leaf = path.substring(slashIndex + 1);
                        else leaf = path;
                    }

                    // The byte counts are cast to int for the notification's progress bar. With
                    // total 0 and indeterminate false, the bar has a maximum of 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(leaf)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
                return;
            }

            // Marks the item CANCELLED and, if it was pending, releases its share of the
            // foreground counter just as DOWNLOADED does, but sends no AudioCache broadcast of its
            // own.
            if ("com.pelreVan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.pelreVan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (forCurrentCache || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

                        boolean isPending = forCurrentCache || isPendingDownload(uri);
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // Marks the item ERROR and broadcasts an AudioCache ERROR, then releases the pending
            // entry and the foreground counter like the other end-of-download events.
            if ("com.pelreVan.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.pelreVan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (forCurrentCache || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);

                        String message = intent.getStringExtra("com.pelreVan.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is forwarded in the FILE extra; otherwise
                        // broadcastError sends an empty FILE.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.pelreVan.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.pelreVan.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else broadcastError();

                        boolean isPending = forCurrentCache || isPendingDownload(uri);
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Results from AudioCacheSaver are accepted only for the file in savingFilename; results for
     * other names are ignored. Every accepted outcome clears savingFilename and starts a waiting
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelreVan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pelreVan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save moves lastSaveTime, so a cancelled or failed save
                    // leaves hasUnsavedChanges true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.pelreVan.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.pelreVan.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";

                    // Start the pending load, if any
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.pelreVan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelreVan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // Start the pending load, if any
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

            } else if ("com.pelreVan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelreVan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    // Start the pending load, if any
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Results from AudioCacheLoader, in two modes. Plain loads are accepted only for the current
     * or loading file, and then select that file's map. MERGE_AND_DELETE loads fold the current
     * items into the loaded map, adopt it under the current filename and delete the source file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelreVan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pelreVan.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.pelreVan.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // A merge-load of the current file itself is ignored. So is one whose
                        // loaded map was not registered under its name.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {

                            AudioCacheMap fromCacheMap = getCacheMap(filename);
                            if (fromCacheMap != null) {
                                if (fromCacheMap != null) {
                                    fromCacheMap.deleteCallback = deleteCallback;
                                    fromCacheMap.statusListener = statusListener;
                                    // The current items are merged into the loaded map, which then
                                    // becomes the current map under currentFilename, so the items
                                    // of both files end up in one map.
                                    if (fromCacheMap != cacheMap && cacheMap != null) fromCacheMap.merge(cacheMap);
                                    cacheMap = fromCacheMap;
                                    registerCacheMap(currentFilename, cacheMap);
                                }

                                // Delete the merged file in the background
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deletter = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {

                                        }
                                    });
                                    deletter.execute(filePath);
                                }
                                // Marked so later mergeAndDelete calls skip this name without
                                // asking the loader again.
                                markNotFound(AudioCacheService.this, filename);

                                // Drops the registry entry of the deleted file so getCacheMap no
                                // longer returns the adopted map under the old name.
                                if (filename != null && filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);

                                // The merged items have not been saved to the current file yet;
                                // advancing lastChangeTime makes the next saveIfChanged write
                                // them.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);

                                return;
                            }
                        }
                    } else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                        // The loader registered the loaded map under filename, so selectCacheMap
                        // adopts it and merges in items gathered while the load ran.
                        selectCacheMap(filename, true);
                        if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        // Cleared last so a repeated LOADED broadcast for the same name is
                        // accepted only while it is still the current file.
                        loadingFilename = "";
                    }
                }
            } else if ("com.pelreVan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelreVan.extra.FILENAME");
                // Only a cancel of the load in progress is reported.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.pelreVan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing file that was to be merged isn't reported, only marked as not found
                String filename = intent.getStringExtra("com.pelreVan.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pelreVan.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is marked as not found so it is not tried
                // again. A missing plain load is reported as an ERROR.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.pelreVan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelreVan.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pelreVan.extra.MERGE_AND_DELETE", false);
                // Failures of a merge-load are not reported, and a plain load's failure is
                // reported only if it is the load in progress.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Results from AudioCacheUpdater for downloads that belonged to another cache file. Each
     * outcome releases the URI's pending entry and its share of the foreground counter. SAVED also
     * sends DOWNLOADED and starts autoplay if the extras ask for it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelreVan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pelreVan.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.pelreVan.extra.PATH");

                    boolean shouldPlay = intent.getBooleanExtra("com.pelreVan.extra.AUTOPLAY", false);
                    if (shouldPlay) {
                        PendingIntent pendingPlay = intent.getParcelableExtra("com.pelreVan.extra.AUTOPLAY_INTENT");
                        if (pendingPlay != null) {
                            try {
                                pendingPlay.send();
                            } catch (PendingIntent.CanceledException exc) {
                                // ignore
                            }
                        }
                    }

                    // Pending means this instance started or saw the download, so its foreground
                    // count must be released here.
                    boolean isPending = isPendingDownload(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }
                    // Non-pending downloads are still reported as DOWNLOADED but leave the counter
                    // alone.
                    broadcastDownloaded(key, path);
                }
            } else if ("com.pelreVan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pelreVan.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isPending = isPendingDownload(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.pelreVan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pelreVan.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isPending = isPendingDownload(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Installed on every map this service adopts. Each status change moves lastChangeTime, so the
     * next saveIfChanged or SAVE_CACHE with ONLY_IF_CHANGED writes the map. The change is also
     * broadcast as STATUS_CHANGE, with the status name in STATUS and the URI in FILE.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.pelreVan.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pelreVan.extra.STATUS", status.name());
            intent.putExtra("com.pelreVan.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);

            // Also forwarded to listener when one is set.
            if (listener != null) listener.onStatusChanged(uri, status);
        }
    };

    /**
     * The capacity handed to every new map created in this service.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Name of the private preferences file that holds the not-found marks.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Prefix for the per-file keys. Example: cache file "old.cache" is stored under
     * "notfound_old.cache".
     */
    private static final String PREFS_PRIOR_NOTFOUND = "notfound_";

    private AudioCacheApi.StatusListener listener;

    /**
     * Stores true under the prefixed key. apply writes in the background, and the in-memory
     * preferences see the value at once, so isMarkedNotFound reads it right after. Empty names are
     * ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_PRIOR_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for names never marked. Nothing in this file
     * clears a mark once set.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(PREFS_PRIOR_NOTFOUND + filename, false);
            }
        }
        return notFound;
    }
}
