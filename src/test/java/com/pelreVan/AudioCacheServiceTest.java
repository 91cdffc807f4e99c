/*
 * Drives AudioCacheService end to end. Each test starts the service with an action intent, pops
 * and runs the helper IntentServices it started (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater), and waits for the answers it broadcasts. The local server
 * offers a quick 3000-byte file and a slow file that stalls halfway until the test releases it. A
 * receiver registered in setUp collects every answer in order into answers, which answered polls.
 * The tests depend on helper services leaving the started-services queue in the order the service
 * started them.
 */
package com.pelreVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService's intents, with FileDownloader fetching from a server on 127.0.0.1. Robolectric
 * only records started services, so the tests run them as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Filled with 7s in setUp, so the byte comparison checks content and not only length.
     */
    private static final byte[] AUDIO = new byte[3000];
    /**
     * 5 MiB (5242880 bytes). Content-Length declares the full size while only half is sent, so the
     * client keeps reading and the download stays in progress.
     */
    private static final int SLOW_SIZE = 5 * 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> answers = new ArrayList<>();
    /**
     * Counted down once half of the slow body has been flushed, telling the test that the download
     * is under way.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Lets the slow handler send the rest. tearDown also counts it down so a handler is never left
     * waiting out its 10 seconds.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Storage must read as mounted, because startDownload refuses without it, as
        // downloadIsRefusedWithoutStorage shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 takes any free port, read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length equals the body length, so the client sees a complete response.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        // Sends half, then waits (bounded) for the test to cancel
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SLOW_SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SLOW_SIZE / 2]);
                out.flush();
                slowRequested.countDown();
                // The wait is bounded at 10 seconds; on timeout the rest is sent anyway.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(new byte[SLOW_SIZE - SLOW_SIZE / 2]);
            } catch (Exception e) {
                // The client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // The actions the service answers with, each under the broadcast prefix.
        for (String a : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction("com.pelreVan.AudioCache.broadcast." + a);
        }
        // An intent matches when its categories are all in the filter, so answers with
        // CATEGORY_DEFAULT match, and so do answers with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver runs on the main looper, so answers grows only while idle() runs
                // that looper.
                answers.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private ServiceController<AudioCacheService> newService() {
        // Only created. Each test sends its own command with startCommand, giving a start id that
        // goes up per command.
        return Robolectric.buildService(AudioCacheService.class).create();
    }

    private static Intent request(String action, String extra, String value) {
        // For example, request("DOWNLOAD", "FROM_URI", uri) builds action
        // "com.pelreVan.AudioCache.action.DOWNLOAD" with extra "com.pelreVan.extra.FROM_URI".
        return new Intent("com.pelreVan.AudioCache.action." + action).putExtra("com.pelreVan.extra." + extra, value);
    }

    private Intent nextStarted(Class<?> service) {
        // Pops the oldest recorded start. The assertion fails when the queue holds a different
        // service, which catches helpers started in an unexpected order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void idle() {
        // Runs every main-looper task that is due, such as results posted by background work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * TO_PATH of the first answer of that action, waiting (bounded) for background work.
     */
    private String answered(String action) throws InterruptedException {
        // 250 rounds of 20 ms bound the wait to about 5 seconds. Each round idles first so that
        // posted broadcasts are delivered before the list is scanned.
        for (int i = 0; i < 250; i++) {
            idle();
            for (Intent intent : answers) {
                if (intent.getAction().equals("com.pelreVan.AudioCache.broadcast." + action)) return intent.getStringExtra("com.pelreVan.extra.TO_PATH");
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + action + " in " + answers);
    }

    /**
     * DOWNLOAD of uri, with the FileDownloader it starts run to its end.
     */
    private void download(ServiceController<AudioCacheService> service, String uri) {
        // Flags 0, start id 1. The FileDownloader this starts is then run at once on the test
        // thread.
        service.withIntent(request("DOWNLOAD", "FROM_URI", uri)).startCommand(0, 1);
        run(FileDownloader.class);
    }

    /**
     * Runs the next started service as the system would: created, handles its intent, destroyed.
     */
    private void run(Class<? extends IntentService> service) {
        // handleIntent runs onHandleIntent synchronously on the test thread; idle then delivers
        // what it posted.
        Robolectric.buildIntentService(service, nextStarted(service)).create().handleIntent().destroy();
        idle();
    }

    @Test
    public void downloadPutsTheFileInTheCache() throws Exception {
        ServiceController<AudioCacheService> service = newService();
        String uri = base + "/a.mp3";
        download(service, uri);

        String path = answered("DOWNLOADED");
        // The answered path is the one the service records for the uri.
        assertEquals(service.get().getFilePath(uri), path);
        assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(new File(path).toPath())));
        assertTrue(service.get().isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.get().getItem(uri).status);
        // Foreground has ended once the download is finished.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void repeatedDownloadAnswersAlreadyInCache() throws Exception {
        ServiceController<AudioCacheService> service = newService();
        String uri = base + "/a.mp3";
        download(service, uri);
        String path = answered("DOWNLOADED");

        // Start id 2, the second command to the same service.
        service.withIntent(request("DOWNLOAD", "FROM_URI", uri)).startCommand(0, 2);
        idle();
        assertEquals(path, answered("ALREADY_IN_CACHE"));
        // No FileDownloader is started for an already cached uri.
        assertEquals(null, shadowOf(app).getNextStartedService());
        // No download runs, so no download notification is left behind
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        ServiceController<AudioCacheService> service = newService();
        String uri = base + "/a.mp3";
        download(service, uri);
        String path = answered("DOWNLOADED");

        service.withIntent(request("DELETE", "FROM_URI", uri)).startCommand(0, 2);
        // The file is deleted by a background task that answers on the main thread
        assertEquals(path, answered("DELETED"));
        // The cached file is gone from disk, not only from the map.
        assertFalse(new File(path).exists());
        assertFalse(service.get().isCached(uri));
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        ServiceController<AudioCacheService> first = newService();
        String uri = base + "/a.mp3";
        download(first, uri);
        // A progress value is set before saving, to check that it survives the round trip.
        first.get().setProgress(uri, 1234);
        first.withIntent(request("SAVE_CACHE", "FILENAME", "test_cache.dat")).startCommand(0, 2);
        run(AudioCacheSaver.class);
        answered("SAVED");
        CacheItem saved = first.get().getItem(uri);
        String savedPath = first.get().getFilePath(uri);
        first.destroy();
        // As in a new process: only the file is left
        AudioCacheService.registerCacheMap("test_cache.dat", null);
        // Drops queued starts from the first service, so that nextStarted finds the second
        // service's AudioCacheLoader.
        shadowOf(app).clearStartedServices();

        ServiceController<AudioCacheService> second = newService();
        second.withIntent(request("LOAD_CACHE", "FILENAME", "test_cache.dat")).startCommand(0, 1);
        run(AudioCacheLoader.class);
        answered("LOADED");
        CacheItem loaded = second.get().getItem(uri);
        assertEquals(saved.fileName, loaded.fileName);
        assertEquals(saved.status, loaded.status);
        assertEquals(saved.pinned, loaded.pinned);
        // The progress is checked against the literal set before saving.
        assertEquals(1234, loaded.progress);
        assertEquals(savedPath, second.get().getFilePath(uri));
    }

    @Test
    public void cancelledDownloadIsNotCached() throws Exception {
        ServiceController<AudioCacheService> service = newService();
        String uri = base + "/slow.mp3";
        service.withIntent(request("DOWNLOAD", "FROM_URI", uri)).startCommand(0, 1);
        // FileDownloader runs the download on its own worker thread, as on a device
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
        // Waits until half the body has arrived, so the cancel lands mid-download on the
        // FileDownloader worker thread.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        idle();
        // The path is read while the download is still running, to check later that the partial
        // file was removed.
        String path = service.get().getFilePath(uri);

        // Cancelling starts another FileDownloader intent, which is popped next and delivered to
        // the running instance with start id 2.
        service.get().cancelDownload(uri);
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        // The downloader stopped itself: the system destroys it
        if (shadowOf(downloader.get()).isStoppedBySelf()) downloader.destroy();
        // Frees the stalled server write so the worker's blocking read returns and the download
        // can wind up.
        slowRelease.countDown();
        // Reads IntentService's private worker looper by field name, so the test depends on that
        // field existing.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        // The thread ends once its looper quits. The join waits at most 10 seconds and does not
        // fail if the thread is still alive.
        worker.getThread().join(10000);
        // Delivers what the worker posted to the main thread before the checks.
        idle();

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.get().getItem(uri).status);
        assertFalse(service.get().isCached(uri));
        assertFalse(new File(path).exists());
    }

    @Test
    public void downloadIsRefusedWithoutStorage() {
        // Removed storage makes startDownload refuse.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ServiceController<AudioCacheService> service = newService();

        assertFalse(service.get().startDownload(base + "/a.mp3", false, false, null));
        // A refused download starts no FileDownloader and shows no foreground notification.
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertEquals(null, shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void bindMergesAnOldCacheFile() throws Exception {
        String uri = base + "/a.mp3";
        // Builds and writes a cache file directly, with one pinned entry pointing at an outside
        // path.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setFilePath(uri, "/music/a.mp3");
        old.setPinned(uri, true);
        AudioCacheSaver.write(app, "old_cache.dat", old);

        // What a screen does once it is bound
        ServiceController<AudioCacheService> service = newService();
        // switchTo starts an AudioCacheLoader for the new file, run next. mergeAndDelete then
        // starts a second loader for the old file.
        service.get().switchTo("merged_cache.dat");
        run(AudioCacheLoader.class);
        service.get().mergeAndDelete("old_cache.dat");
        run(AudioCacheLoader.class);

        answered("LOADED");
        assertEquals("/music/a.mp3", service.get().getFilePath(uri));
        assertTrue(service.get().isCached(uri));
        // The old file is deleted off the test thread, so the check polls for up to about 5
        // seconds.
        for (int i = 0; i < 250 && app.getFileStreamPath("old_cache.dat").exists(); i++) Thread.sleep(20);
        assertFalse(app.getFileStreamPath("old_cache.dat").exists());
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedInIt() throws Exception {
        ServiceController<AudioCacheService> service = newService();
        String uri = base + "/a.mp3";
        service.get().switchTo("first_cache.dat");
        run(AudioCacheLoader.class);
        service.withIntent(request("DOWNLOAD", "FROM_URI", uri)).startCommand(0, 1);
        // The download intent is popped but not run yet.
        Intent download = nextStarted(FileDownloader.class);
        // The download ends after the service has moved on to another cache file
        service.get().switchTo("second_cache.dat");
        // Moving to the second file starts a saver for the first file and then a loader for the
        // second, in that order.
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        // The download runs only now, after the switch.
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent().destroy();
        idle();
        // The checks below show the download recorded in first_cache.dat, read from disk, while
        // the live service, now on second_cache.dat, does not count it cached.
        run(AudioCacheUpdater.class);

        // getAbsolutePath normalizes the answered path before comparing it with the path stored in
        // the file.
        assertEquals(new File(answered("DOWNLOADED")).getAbsolutePath(), AudioCacheLoader.read(app, "first_cache.dat").getFilePath(uri));
        assertTrue(AudioCacheLoader.read(app, "first_cache.dat").isCached(uri));
        assertFalse(service.get().isCached(uri));
    }
}
