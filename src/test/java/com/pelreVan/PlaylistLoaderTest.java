/*
 * Round-trips a Playlist through Playlist.PlaylistLoader using the Robolectric application's files
 * directory. One test builds a three-track list with every builder field set, saves it, loads it
 * with a fresh loader and compares the two field by field. The other checks how a failed load is
 * reported: a missing file throws FileNotFoundException, and a truncated JSON file throws some
 * other IOException and leaves the loader failed. The flags are read straight after save and load
 * return, so both must have finished inside the call.
 */
package com.pelreVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The manager's save and load of a playlist as a JSON file in the app's files.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    /**
     * The Robolectric application context; save writes to its files directory and load reads from
     * there.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.folder = "Screen/playlist_0";
        builder.ownerClass = "com.pelreVan.Screen";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.metadata = "m";
        builder.flags = 5;
        // Three tracks of three types, with a non-ASCII title on the second and a null title on
        // the third, so the round trip has to keep both é and null.
        Playlist saved = builder.addTracks(
                new String[]{"a.mp3", "http://127.0.0.1:9/b.mp3", "http://127.0.0.1:9/live"},
                new String[]{"A", "B \u00e9", null},
                new String[]{"da", "db", "dc"},
                new String[]{"asset", "remote", "live"}).build();
        // Fields set on an item after build, and a current index of 1, must also come back from
        // the file, as the checks below show.
        saved.getItem(1).artist = "Artist";
        saved.getItem(1).year = "2020";
        saved.setCurrentIndex(1);

        // Taken before the save so savedAtMillis can be bounded: it must fall between this time
        // and the time after the load.
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
        saver.save(context, "model_playlist.json");
        assertFalse(saver.isSaving() || saver.hasFailed());

        // A loader made without a playlist is the reading form; getPlaylist hands over the list it
        // read.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "model_playlist.json");
        assertFalse(loader.isLoading() || loader.isCancelled() || loader.hasFailed());
        assertTrue(loader.savedAtMillis >= before && loader.savedAtMillis <= System.currentTimeMillis());
        Playlist loaded = loader.getPlaylist(context);

        // matches only compares the lists' identity (folder and owner, as PlaylistTest shows), so
        // the field and per-item checks that follow cover the rest.
        assertTrue(loaded.matches(saved));
        assertEquals(saved.id, loaded.id);
        assertEquals("Screen/playlist_0", loaded.folder);
        assertEquals("com.pelreVan.Screen", loaded.ownerClass);
        assertEquals("m", loaded.metadata);
        assertEquals(5, loaded.flags);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            AudioItem a = saved.getItem(i), b = loaded.getItem(i);
            assertEquals(a.source, b.source);
            assertEquals(a.uri, b.uri);
            assertEquals(a.title, b.title);
            assertEquals(a.description, b.description);
            assertEquals(a.artist, b.artist);
            assertEquals(a.album, b.album);
            assertEquals(a.year, b.year);
        }
    }

    @Test
    public void aMissingFileIsNotFoundAndABadOneAnError() throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            // A file that was never written must raise FileNotFoundException; reaching fail()
            // means it did not.
            loader.load(context, "no_such_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        // An opened array with no closing bracket: the file exists, so the error has to be a parse
        // failure, and the first catch below fails the test if FileNotFoundException comes
        // instead.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad.json"))) {
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }
        // A fresh loader, so hasFailed below reflects only this load.
        loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }
    }
}
