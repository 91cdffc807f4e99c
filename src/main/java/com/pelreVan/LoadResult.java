/*
 * Holds one snapshot of a stream's status-page figures as immutable fields, with a single shared
 * empty instance standing for a failed read.
 */
package com.pelreVan;

/**
 * A live stream's state as its status page gives it. {@link #empty()} stands for "no figures".
 */
public class LoadResult {
    /**
     * All counts zero and title "", so a caller reading an empty result sees online as 0 (offline)
     * and no song.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    /** The stream status: 0 offline, else online. */
    public final int online;
    public final int currentListeners;
    /** Distinct listener addresses. */
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    /**
     * Parameters follow the status page's field order (current listeners first, then status), not
     * the field declaration order; MetadataTask.parse passes its parsed figures in exactly this
     * order.
     */
    LoadResult(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
               int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static LoadResult empty() {
        return EMPTY;
    }

    /**
     * The song now playing, as the status page names it; "" when it names none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
