/*
 * Shared helpers for the track-info tasks. readTags pulls three tags, trimming each and mapping
 * missing ones to "", and returns null when all three are empty so callers show nothing. release
 * frees a retriever and swallows its IOException. Subclasses call readTags in the background and
 * release in finally.
 */
package com.pelreVan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch what the track-info dialog shows; the screens hold one raw, to cancel it. A
 * cancelled task calls no listener.
 */
@SuppressWarnings("deprecation")
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Artist, album and year of the retriever's data source; null when it has none of them.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (artist.isEmpty() && album.isEmpty() && year.isEmpty()) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Because the value is trimmed, a tag made only of spaces counts as empty.
        return value == null ? "" : value.trim();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
