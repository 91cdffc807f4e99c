/*
 * Runs MetadataTask, AssetInfoTask and TrackFetchTask under Robolectric against a local HTTP
 * server or shadowed media metadata. Every callback lands, in order, in one shared list that the
 * assertions inspect. Load results are stored as objects, errors as "uri code", and tags as
 * "artist/album/year" or "no tags".
 */
package com.pelreVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Callbacks from every run in a test are appended here in order, so assertions index it by
     * run: two entries per MetadataTask run and one per tag run.
     */
    private final List<Object> heard = new ArrayList<>();
    private final LoadListener loadListener = new LoadListener() {
        @Override
        public void onResult(LoadResult result) {
            heard.add(result);
        }

        @Override
        public void onError(String streamUri, int code) {
            heard.add(streamUri + " " + code);
        }
    };
    private final TrackInfoCallback tagCallback = info -> heard.add(info == null ? "no tags"
            : info.artist + "/" + info.album + "/" + info.year);

    /**
     * Waits up to 10 seconds for the background work; a slower task fails with TimeoutException.
     * It then idles the main looper so that the result callbacks posted there run before any
     * assertion; without the idle, heard would still be empty.
     */
    @SafeVarargs
    private final <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void metadataTaskReadsTheLiveStreamStatusPage() throws Exception {
        // Port 0 takes a free port. Only /7.html is served, and every other path gets 404, so the
        // task must fetch /7.html on the same host and port as the stream URL it is given.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The seven comma fields map in order to current, online, peak, max, unique, bitrate
            // and title. The test expects the title's &amp; decoded to &.
            byte[] body = "<html><body>3,1,5,64,2,96,Evening &amp; Night</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            run(new MetadataTask(loadListener), "http://127.0.0.1:" + server.getAddress().getPort() + "/radio/stream");
        } finally {
            server.stop(0);
        }

        assertEquals(1, heard.size());
        LoadResult result = (LoadResult) heard.get(0);
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(5, result.peakListeners);
        assertEquals(64, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(96, result.bitrate);
        assertEquals("Evening & Night", result.getSongTitle());
    }

    @Test
    public void metadataTaskReportsABadOrMissingPageThenShowsNoFigures() throws Exception {
        // A one-element array lets the handler's lambda see the page change between runs: first a
        // 200 reply whose body lacks the figures, then a 404 once the entry is null.
        String[] page = {"<html><body>It works!</body></html>"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0] == null ? new byte[0] : page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page[0] == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio/stream";
        try {
            run(new MetadataTask(loadListener), stream);
            page[0] = null;
            run(new MetadataTask(loadListener), stream);
        } finally {
            server.stop(0);
        }
        // A server that does not answer is no bad page: the screen does not record it.
        run(new MetadataTask(loadListener), stream);

        // Every failed run reports an error code and then the shared empty result: -3 for a page
        // without figures, -1 for the 404, -2 for no answer after the server stopped. assertSame
        // shows that LoadResult.empty() returns one shared instance.
        assertEquals(stream + " -3", heard.get(0));
        assertSame(LoadResult.empty(), heard.get(1));
        assertEquals(stream + " -1", heard.get(2));
        assertSame(LoadResult.empty(), heard.get(3));
        assertEquals(stream + " -2", heard.get(4));
        assertSame(LoadResult.empty(), heard.get(5));
    }

    @Test
    public void assetInfoTaskReadsTheAssetTagsAndClosesIt() throws Exception {
        // The asset covers bytes 100 to 299 of a 300-byte file. The shadow finds the metadata only
        // when the descriptor, offset 100 and length 200 all match what the task gives the
        // retriever.
        File file = folder.newFile("a.mp3");
        Files.write(file.toPath(), new byte[300]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 100, 200);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 100, 200);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        run(new AssetInfoTask(tagCallback), asset);

        // No album was registered, so the album shows as an empty field between the slashes.
        assertEquals("[Ann//1999]", heard.toString());
        // An invalid descriptor after the run shows that the task closed the asset once it had
        // read it.
        assertEquals(false, asset.getFileDescriptor().valid());
    }

    @Test
    public void trackFetchTaskReadsTagsOrGivesNullWhenThereAreNone() throws Exception {
        String remote = "http://127.0.0.1:8765/track.mp3";
        // Metadata is registered under the exact URL string, so only this track has tags. The
        // untagged URL, and the local file whose read is set to throw, must both reach the
        // callback as null, shown as "no tags".
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bo");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Blue");
        String local = folder.newFile("b.mp3").getPath();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(local),
                new IllegalArgumentException("not audio"));

        run(new TrackFetchTask(tagCallback), remote);
        run(new TrackFetchTask(tagCallback), "http://127.0.0.1:8765/untagged.mp3");
        run(new TrackFetchTask(tagCallback), "file://" + local);

        assertEquals("[Bo/Blue/, no tags, no tags]", heard.toString());
    }
}
