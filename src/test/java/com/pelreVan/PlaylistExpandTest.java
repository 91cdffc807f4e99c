/*
 * Builds playlists whose podcast entries are fetched from an RSS feed served on loopback, and
 * checks how each episode becomes a track. The feed holds three items, one without an enclosure,
 * plus a channel author and one item with its own author. This shows which items are dropped and
 * which values fall back to the channel. A fetch that fails makes build() return null, not a
 * playlist.
 */
package com.pelreVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A podcast entry is expanded on the manager's worker thread from the feed it names, here served
 * on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistExpandTest {

    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n"
            + "<channel><title>Show</title><itunes:author>Host</itunes:author>\n"
            + "<image><title>Logo</title><url>http://127.0.0.1:9/logo.png</url></image>\n"
            + "<item><title>Episode 2</title><description><![CDATA[<b>Second</b>]]></description>\n"
            + "<pubDate>Tue, 03 Mar 2020 10:00:00 GMT</pubDate><itunes:author>Guest</itunes:author>\n"
            + "<enclosure url=\"http://127.0.0.1:9/e2.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>\n"
            + "<item><title>Text only</title><description>no audio</description></item>\n"
            + "<item><title>Episode 1</title><description>First</description>\n"
            + "<enclosure url=\"http://127.0.0.1:9/e1.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>\n"
            + "</channel></rss>\n";

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * A fresh builder per call, so loop iterations share no tracks.
     */
    private static Playlist.PlaylistBuilder builder() {
        return new Playlist.PlaylistBuilder("com.pelreVan.Screen", "Screen/playlist_0");
    }

    @Test
    public void aPodcastEntryBecomesTheFeedsEpisodesInPlace() {
        Playlist p = builder().addTracks(
                new String[]{"a.mp3", base + "/feed.xml", base + "/live"},
                new String[]{"A", "Feed", "Live"},
                new String[]{"", "", ""},
                new String[]{"asset", "podcast", "live"}).build();

        // Three entries become four tracks: the podcast entry is replaced by its two audio
        // episodes, and the text-only item, having no enclosure, is dropped.
        assertEquals(4, p.size());
        assertTrue(p.getItem(0).isAsset());
        // The live entry moves from index 2 to 3 because the expansion adds one track before it.
        assertTrue(p.getItem(3).source.isLive());
        AudioItem e2 = p.getItem(1), e1 = p.getItem(2);
        assertEquals("http://127.0.0.1:9/e2.mp3", e2.uri);
        assertEquals("Episode 2", e2.title);
        // CDATA content keeps its HTML tags as plain text.
        assertEquals("<b>Second</b>", e2.description);
        // The item's own author wins over the channel's.
        assertEquals("Guest", e2.artist);
        assertEquals("Show", e2.album);
        // The year is taken from the pubDate.
        assertEquals("2020", e2.year);
        assertTrue(e2.isCacheable() && !e2.source.isLive());
        assertEquals("http://127.0.0.1:9/e1.mp3", e1.uri);
        // Episode 1 has no author of its own, so the channel's is used; with no pubDate its year
        // stays null.
        assertEquals("Host", e1.artist);
        assertNull(e1.year);
    }

    @Test
    public void aFailedFetchGivesNoPlaylist() {
        // An HTTP error, then a refused connection.
        for (String url : new String[]{base + "/none.xml", "http://127.0.0.1:1/feed.xml"}) {
            Playlist.PlaylistBuilder builder = builder().addTracks(new String[]{"a.mp3", url},
                    new String[]{"A", "F"}, new String[]{"", ""}, new String[]{"asset", "podcast"});
            // A failed fetch is not a cancellation, yet build still returns null.
            assertFalse(builder.isCancelled());
            assertNull(builder.build());
        }
    }
}
