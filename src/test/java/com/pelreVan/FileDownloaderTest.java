/*
 * Runs FileDownloader against a local HTTP server and checks the file it writes and the local
 * broadcasts it sends. setUp serves three paths: a 5 MiB audio body, an empty HTML page, and a
 * slow audio body that pauses after its first MiB. Two latches form the handshake for that pause:
 * the server signals that the download is under way, and the test signals once its cancel is sent.
 * Broadcasts are delivered only when the main looper is idled, so each test idles it before
 * asserting. download() builds a request that accepts audio, refuses text/html and carries an
 * AUTOPLAY flag that comes back with the result.
 */
package com.pelreVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String BROADCAST = "com.pelreVan.FileDownloader.broadcast.";
    /**
     * 5 MiB, static and so shared by all tests, refilled with sevens in every setUp.
     */
    private static final byte[] BODY = new byte[5 * 1024 * 1024];

    private final List<Intent> received = new ArrayList<>();
    /**
     * Counted down by the server once the slow body's first MiB is sent, so the cancel lands
     * mid-download.
     */
    private final CountDownLatch slowRequestArrived = new CountDownLatch(1);
    /**
     * Counted down by the test after its cancel, letting the slow handler send the rest.
     */
    private final CountDownLatch cancelSent = new CountDownLatch(1);
    private HttpServer server;
    private Context context;
    private File toFile;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system choose a free port, read back through getAddress() when uris are
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Length 0 means a chunked response; the page sends no bytes, so only its content type
            // can cause the refusal.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        // Sends a first part, then the rest once the test has sent its CANCEL.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, 1024 * 1024);
                out.flush();
                slowRequestArrived.countDown();
                // Waits at most 10 s, so a handler whose cancel never comes cannot block forever.
                cancelSent.await(10, TimeUnit.SECONDS);
                out.write(BODY, 1024 * 1024, BODY.length - 1024 * 1024);
            } catch (Exception e) {
                // The client went away after its cancel.
            }
        });
        server.start();

        context = RuntimeEnvironment.getApplication();
        // The target file in the app's cache dir; tests check afterwards whether it exists.
        toFile = new File(context.getCacheDir(), "track.mp3");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent download(String path) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra("com.pelreVan.extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        intent.putExtra("com.pelreVan.extra.TO_PATH", toFile.getPath());
        intent.putExtra("com.pelreVan.extra.ACCEPT_HEADER", "audio/*");
        // Any response typed text/html must be refused, though the accept header already asks for
        // audio.
        intent.putStringArrayListExtra("com.pelreVan.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        intent.putExtra("com.pelreVan.extra.AUTOPLAY", true);
        return intent;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(BROADCAST + action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadsTheFileAndReportsItsProgress() throws Exception {
        Intent request = download("/track.mp3");
        // handleIntent runs onHandleIntent on the test thread, so the download has finished before
        // the next line.
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(BODY, Files.readAllBytes(toFile.toPath()));
        String fromUri = request.getStringExtra("com.pelreVan.extra.FROM_URI");
        Intent downloading = last("DOWNLOADING");
        assertEquals(fromUri, downloading.getStringExtra("com.pelreVan.extra.FROM_URI"));
        assertEquals(toFile.getAbsolutePath(), downloading.getStringExtra("com.pelreVan.extra.TO_PATH"));
        // Every 2 MB of 5 MB: two reports.
        int reports = 0;
        for (Intent intent : received) {
            reports += intent.getAction().endsWith("PROGRESS") ? 1 : 0;
        }
        assertEquals(2, reports);
        Intent progress = last("PROGRESS");
        // The second report comes at or after the 4 MiB mark, the last 2 MiB step below the 5 MiB
        // total.
        assertTrue(progress.getLongExtra("com.pelreVan.extra.PROGRESS_BYTES", 0) >= 4L * 1024 * 1024);
        assertEquals(BODY.length, progress.getLongExtra("com.pelreVan.extra.TOTAL_BYTES", 0));
        Intent downloaded = last("DOWNLOADED");
        assertEquals(toFile.getAbsolutePath(), downloaded.getStringExtra("com.pelreVan.extra.TO_PATH"));
        // The request's own extras come back with the result.
        assertTrue(downloaded.getBooleanExtra("com.pelreVan.extra.AUTOPLAY", false));
        assertEquals(null, last("ERROR"));
    }

    @Test
    public void refusesAnUnacceptableType() {
        Robolectric.buildIntentService(FileDownloader.class, download("/page.html")).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        Intent error = last("ERROR");
        assertNotNull(error);
        assertTrue(error.getStringExtra("com.pelreVan.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(null, last("DOWNLOADED"));
        // A refusal leaves nothing on disk.
        assertFalse(toFile.exists());
    }

    @Test
    public void aCancelOrADownloadWithNoExtrasIsAnswered() {
        // Built with no intent, so nothing runs until the calls below.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // A cancel that names no URI cancels whatever runs; a download that names none is refused.
        downloader.onStartCommand(new Intent("com.pelreVan.FileDownloader.action.CANCEL", null, context, FileDownloader.class), 0, 1);
        // An intent with no action and no extras is a download lacking its parameters.
        downloader.onHandleIntent(new Intent(context, FileDownloader.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(last("CANCELLED"));
        assertEquals(context.getString(R.string.error_invalid_parameters), last("ERROR").getStringExtra("com.pelreVan.extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        Intent request = download("/slow.mp3");
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // The download runs on a worker thread, as IntentService runs it, so that the cancel can arrive meanwhile.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Blocks until the server has sent the first MiB, proving the worker is inside the
        // download.
        assertTrue(slowRequestArrived.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent("com.pelreVan.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
        // Naming the running uri aims the cancel at this download.
        cancel.putExtra("com.pelreVan.extra.FROM_URI", request.getStringExtra("com.pelreVan.extra.FROM_URI"));
        // Delivered on the test thread while the worker is still inside onHandleIntent.
        downloader.onStartCommand(cancel, 0, 2);
        cancelSent.countDown();
        // Bounded at 10 s, so a download that ignores the cancel cannot hang the test.
        worker.join(10000);
        // Whatever the service queued has run
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(request.getStringExtra("com.pelreVan.extra.FROM_URI"), last("CANCELLED").getStringExtra("com.pelreVan.extra.FROM_URI"));
        assertEquals(null, last("DOWNLOADED"));
        assertEquals(null, last("ERROR"));
        // The partial file is not kept after a cancel.
        assertFalse(toFile.exists());
    }
}
