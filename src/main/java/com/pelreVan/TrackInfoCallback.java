package com.pelreVan;

/**
 * Hears the tags an {@link AssetInfoTask} or a {@link TrackFetchTask} read, on the main thread.
 */
public interface TrackInfoCallback {
    /**
     * @param info the tags, or null when the track has none or could not be read
     */
    void onTrackInfo(TrackInfo info);
}
