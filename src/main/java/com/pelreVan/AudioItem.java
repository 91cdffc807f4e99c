/*
 * Carries one playlist track between screens and services as a Parcelable: a source, a uri, text
 * fields, and tests that classify it by source. Track identity rests on the uri alone, so two
 * separately built items with the same uri count as one track. writeToParcel and CREATOR must keep
 * the same field order; the source travels as its enum name, and a null source as a null string.
 */
package com.pelreVan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in Bundles and Intent extras as a Parcelable (and is not
 * Serializable, which would make putExtra ambiguous).
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track plays from. The names, in lower case, are the values of a screen's
     * track_types array ("podcast" there is a feed that Playlist expands into REMOTE tracks).
     */
    public enum Source {
        /** A file bundled in assets/, its uri relative to the playlist's folder. */
        ASSET,
        /** A whole file at an http(s) URL; it can be downloaded to the cache. */
        REMOTE,
        /** A live stream at an http(s) URL; it has listener figures but no end. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public Source source;
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    /**
     * artist, album and year stay null until set after construction, as CREATOR does.
     */
    AudioItem(Source source, String uri, String title, String description) {
        this.source = source;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * A non-null item with no source and no uri, the same track as no row.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * True for a whole remote file, which the cache can download.
     */
    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    /**
     * True for a track played from the network (a remote file or a live stream): its uri is
     * worth sharing.
     */
    public boolean isStream() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    /**
     * Same track means same uri, so a rebuilt item still matches the one playing.
     */
    public boolean isSameTrack(AudioItem other) {
        // An item with a null uri matches nothing, not even itself, so an empty() item never
        // counts as the same track here.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Reference equality comes first, so two nulls, or an item compared with itself, match
        // even with a null uri; a null a with a non-null b gives false.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The enum goes as its name; reading it back with valueOf throws IllegalArgumentException
        // if the name is no longer a constant.
        out.writeString(source != null ? source.name() : null);
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String source = in.readString();
            // The three reads in the argument list run left to right, matching the write order of
            // uri, title and description; artist, album and year follow in the same order.
            AudioItem item = new AudioItem(source != null ? Source.valueOf(source) : null,
                    in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
