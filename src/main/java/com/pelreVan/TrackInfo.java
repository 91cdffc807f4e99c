/*
 * Immutable holder of three tag strings; only code in this package can build one, since the
 * constructor is package-private.
 */
package com.pelreVan;

/**
 * A track's tags; a tag the file lacks is "".
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
