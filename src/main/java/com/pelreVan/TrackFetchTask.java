/*
 * Runs as an AsyncTask. doInBackground takes only the first URI, points a MediaMetadataRetriever
 * at it and reads the tags with the base class's readTags. onPostExecute then hands the result,
 * which may be null, to the callback on the main thread. The retriever is always released in
 * finally, whether the read worked or not.
 */
package com.pelreVan;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track from its URI: a remote http(s) file, or a local file given by path or file: URI.
 */
public class TrackFetchTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public TrackFetchTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Network URIs go through the overload that takes request headers, here none.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable, missing or not a file the retriever can read.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
