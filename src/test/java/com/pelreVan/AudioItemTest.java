/*
 * Checks AudioItem's two contracts. First, every field, including those set after construction,
 * must survive being written into a Bundle and read back through a Parcel. Second, track identity
 * rests on the uri alone.
 */
package com.pelreVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {

    @Test
    public void anItemComesBackWholeThroughAParcel() {
        AudioItem item = new AudioItem(AudioItem.Source.LIVE, "http://127.0.0.1:9/live", "Live", "desc");
        item.artist = "Ar";
        item.album = "Al";
        item.year = "1999";
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", item);
        // The empty item goes in too, so its null source and uri must also survive the round trip.
        bundle.putParcelable("empty", AudioItem.empty());
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        // Rewinds to the start, since reading from where writing stopped would find nothing.
        parcel.setDataPosition(0);
        // The class loader lets the bundle rebuild AudioItem objects when they are read out of it.
        Bundle read = parcel.readBundle(AudioItem.class.getClassLoader());
        parcel.recycle();

        AudioItem back = read.getParcelable("item");
        assertEquals(AudioItem.Source.LIVE, back.source);
        assertTrue(back.source.isLive());
        assertEquals(item.uri, back.uri);
        assertEquals("Live", back.title);
        assertEquals("desc", back.description);
        assertEquals("Ar", back.artist);
        assertEquals("Al", back.album);
        assertEquals("1999", back.year);
        AudioItem empty = read.getParcelable("empty");
        assertNull(empty.source);
        assertNull(empty.uri);
    }

    @Test
    public void sameTrackMeansSameUriAndEmptyMatchesNone() {
        AudioItem a = new AudioItem(AudioItem.Source.REMOTE, "http://127.0.0.1:9/a.mp3", "A", null);
        // Same source and uri but another title: identity ignores the title, so the two count as
        // one track.
        AudioItem rebuilt = new AudioItem(AudioItem.Source.REMOTE, "http://127.0.0.1:9/a.mp3", "A again", null);
        assertTrue(a.isSameTrack(rebuilt));
        assertTrue(AudioItem.areSameTrack(a, rebuilt));
        assertFalse(AudioItem.areSameTrack(null, a));
        assertFalse(AudioItem.areSameTrack(a, null));
        // Two empties both have a null uri, yet they are not the same track; an empty item matches
        // nothing, not even another empty.
        assertFalse(AudioItem.empty().isSameTrack(AudioItem.empty()));
        assertFalse(a.isSameTrack(AudioItem.empty()));
    }
}
