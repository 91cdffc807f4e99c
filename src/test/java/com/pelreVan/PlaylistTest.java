/*
 * Tests Playlist itself under Robolectric. They cover building a list from a screen's resource
 * arrays, the type predicates of each track, identity through matches, and the expandable check.
 * They also cover the index moves advance and previous under each RepeatMode and ShuffleMode. The
 * list helper builds an n-track asset list named t0.mp3, t1.mp3 and so on with titles T0, T1, so
 * an index can be read straight from a uri.
 */
package com.pelreVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.pelreVan.Playlist.AdvanceReason;
import com.pelreVan.Playlist.RepeatMode;
import com.pelreVan.Playlist.ShuffleMode;

/**
 * Building a list from a screen's arrays, what makes it expandable, and the moves through it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void buildsTracksOfEachTypeFromTheArrays() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.folder = "Audio602465/playlist_1";
        builder.ownerClass = "com.pelreVan.Screen";
        // withResources reads the four arrays in parallel by index; in Audio602465's arrays row 0
        // is an asset, row 2 a remote track and row 3 a live one, as the checks below require.
        Playlist p = builder.withResources(context, R.array.Audio602465_track_files, R.array.Audio602465_track_titles,
                R.array.Audio602465_track_descriptions, R.array.Audio602465_track_types).build();

        assertEquals(4, p.size());
        AudioItem asset = p.getItem(0), remote = p.getItem(2), live = p.getItem(3);
        assertEquals("jingle.wav", asset.uri);
        assertEquals("Station jingle", asset.title);
        assertEquals("The station's jingle", asset.description);
        // An asset's uri is relative to the playlist's folder.
        assertEquals("Audio602465/playlist_1", p.folder);
        assertTrue(asset.isAsset());
        assertFalse(asset.isCacheable() || asset.isStream() || asset.source.isLive());
        assertTrue(remote.isCacheable() && remote.isStream());
        assertFalse(remote.isAsset() || remote.source.isLive());
        assertTrue(live.source.isLive() && live.isStream());
        assertFalse(live.isCacheable() || live.isAsset());
        // A new list has no current track (-1) until setCurrentIndex or advance moves it.
        assertEquals(-1, p.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, p.playbackState);

        // The manager rebuilds a list from (id, name): it keeps the folder and owner, and it
        // matches the screen's list, which another screen's list does not.
        Playlist rebuilt = new Playlist.PlaylistBuilder(p.id, p.name).build();
        assertEquals("com.pelreVan.Screen", rebuilt.ownerClass);
        assertEquals("Audio602465/playlist_1", rebuilt.folder);
        // Checked both ways even though rebuilt has no tracks and p has four, so matches is
        // symmetric here.
        assertTrue(rebuilt.matches(p) && p.matches(rebuilt));
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(context);
        other.folder = "Other/playlist_1";
        // This list differs in folder and has no owner set, and it must not match.
        assertFalse(p.matches(other.build()));
        assertFalse(p.matches(null));
    }

    @Test
    public void onlyAPodcastEntryMakesTheListExpandable() {
        // The check reads only the types and files arrays; Audio602465's have no podcast entry,
        // Audio599986's have one.
        assertFalse(Playlist.isExpandable(context, R.array.Audio602465_track_types, R.array.Audio602465_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio599986_track_types, R.array.Audio599986_track_files));
    }

    private static Playlist list(int size, RepeatMode repeat, ShuffleMode shuffle) {
        String[] files = new String[size], titles = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".mp3";
            titles[i] = "T" + i;
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("owner", "folder");
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        // Titles are passed again as descriptions.
        return builder.addTracks(files, titles, titles, types).build();
    }

    @Test
    public void advanceAndPreviousUnderEachRepeatMode() {
        Playlist off = list(3, RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        // From -1, advance moves to 0; previous at index 0 under OFF then stays put and returns
        // false.
        assertTrue(off.advance(AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());
        off.advance(AdvanceReason.TRACK_ENDED);
        off.advance(AdvanceReason.MANUAL);
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.isCurrentTrack(2));
        // Under OFF, neither a track end nor a manual skip moves on from the last track; both
        // return false and keep index 2.
        assertFalse(off.advance(AdvanceReason.TRACK_ENDED));
        assertFalse(off.advance(AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.previous());
        assertEquals(1, off.getCurrentIndex());

        Playlist one = list(3, RepeatMode.ONE_TRACK, ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(2);
        // ONE_TRACK replays the current track when it ends, but a manual advance from the last
        // track wraps to 0.
        assertTrue(one.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.advance(AdvanceReason.MANUAL));
        assertEquals(0, one.getCurrentIndex());

        Playlist all = list(3, RepeatMode.ALL_TRACKS, ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: from 2 to 0 on advance, and from 0 back to 2 on previous.
        assertTrue(all.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertEquals("t2.mp3", all.currentItem().uri);
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = list(6, RepeatMode.OFF, ShuffleMode.SHUFFLE);
        p.setCurrentIndex(4);
        // shuffle draws an order that starts at the current index, 4, so the five advances must
        // each visit one of the other five indexes once.
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(4);
        int[] visited = new int[6];
        visited[0] = 4;
        for (int i = 1; i < 6; i++) {
            assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
            visited[i] = p.getCurrentIndex();
            assertTrue(played.add(visited[i]));
        }
        // Under OFF the shuffled order ends after all six tracks.
        assertFalse(p.advance(AdvanceReason.TRACK_ENDED));
        // previous walks the same drawn order backwards, from visited[4] down to visited[0], which
        // is 4.
        for (int i = 4; i >= 0; i--) {
            assertTrue(p.previous());
            assertEquals(visited[i], p.getCurrentIndex());
        }
        // Switched to ALL_TRACKS while on 4, the first track in the order: previous wraps to the
        // last drawn track, visited[5], and advance wraps from there back to 4.
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(visited[5], p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(4, p.getCurrentIndex());

        // A list switched to SHUFFLE without shuffle() still plays each track once.
        Playlist q = list(5, RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        q.shuffleMode = ShuffleMode.SHUFFLE;
        played.clear();
        // advance starts from -1 here, so all five indexes, 0 included, must appear once before it
        // returns false.
        while (q.advance(AdvanceReason.TRACK_ENDED))
            assertTrue(played.add(q.getCurrentIndex()));
        assertEquals(5, played.size());

        // A shuffled copy whose play order is not drawn yet has not the same tracks in the same
        // order as the shuffled list; two sequential copies have.
        Playlist copy = list(6, RepeatMode.OFF, ShuffleMode.SHUFFLE);
        assertFalse(copy.hasSameTracks(p));
        assertTrue(list(6, RepeatMode.OFF, ShuffleMode.SEQUENTIAL)
                .hasSameTracks(list(6, RepeatMode.OFF, ShuffleMode.SEQUENTIAL)));
        // An index past the end gives null rather than throwing.
        assertNull(p.getItem(6));
    }
}
