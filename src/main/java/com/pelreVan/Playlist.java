/*
 * Holds a screen's track list and moves a current index through it, in list order or in a drawn
 * shuffle order, under the repeat modes. PlaylistBuilder turns a screen's parallel string arrays
 * into items, fetching and parsing podcast feeds on the calling thread while cancel() can stop it
 * from another thread, and build() hands the items to the private constructor once. PlaylistLoader
 * writes a playlist's fields and tracks to a JSON file through AtomicFile and reads them back by
 * filling a builder directly, so a loaded list matches the saved one by id and name. The shuffle
 * order and playback state are not saved, so a loaded shuffled list draws a fresh order on first
 * use.
 */
package com.pelreVan;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.util.AtomicFile;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks, with the current track and the moves through it under the repeat and
 * shuffle modes.
 * <p>
 * A screen's four parallel string-arrays (files, titles, descriptions, types) describe the list.
 * A type is the lower-case name of an {@link AudioItem.Source} ("asset", "remote", "live"), or
 * "podcast": that entry's file is the URL of a podcast (RSS) feed, and the entry is expanded into
 * the feed's episodes, one REMOTE track per enclosure. A list with such an entry is expandable:
 * the screen loads it through its playlist manager, which expands it on its worker thread and
 * saves it as JSON in the app's files.
 * <p>
 * The identity of a playlist is its id (the owning screen's class name) and its name (the asset
 * folder, "AudioNNN/playlist_N"): a list rebuilt, expanded or loaded for the same screen matches
 * the one before it.
 */
public class Playlist {

    /**
     * OFF stops at either end of the play order; ALL_TRACKS wraps; ONE_TRACK also wraps on manual
     * moves and only repeats the track when it ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AutoSaveMode { AUTOMATIC }

    /**
     * MANUAL is the listener's next; TRACK_ENDED is the end of the current track, which stays on
     * that track under RepeatMode.ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The track type of an entry that is a podcast feed to expand. */
    private static final String PODCAST_TYPE = "podcast";

    /**
     * The namespace URI the parser reports for itunes-prefixed elements; parseFeed gives such tags
     * an "itunes:" prefix so they are told apart from plain RSS tags.
     */
    private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    /** Where shuffle() draws its orders from. */
    private static Random random = new Random();

    /**
     * True when an entry of the arrays is a podcast feed, so that the list must be loaded or
     * expanded through the playlist manager rather than built here.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only entries present in both arrays are checked, and the type is trimmed and compared
        // ignoring case, so " Podcast " counts.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PODCAST_TYPE.equalsIgnoreCase(types[i].trim()))
                return true;
        }
        return false;
    }

    /**
     * Starts the random source of shuffle() anew.
     */
    public static void refreshState() {
        random = new Random();
    }

    public final String id;
    public final String name;
    public final String folder;
    public final String ownerClass;
    public final String metadata;
    public final String options;
    public final int flags;
    public final String extras;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /**
     * Not read by the code shown here and not written by PlaylistLoader.save, so a loaded playlist
     * starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex does not range-check, and advance and previous
     * treat any invalid index as "no current track".
     */
    private int currentIndex = -1;
    /** The play order of the item indices while shuffled; null until shuffle() runs. */
    private int[] order;

    private Playlist(PlaylistBuilder builder) {
        // A screen's builder leaves id and name null, so the id becomes the owner class name and
        // the name the asset folder, which keeps a rebuilt list matching the earlier one.
        id = builder.id != null ? builder.id : builder.ownerClass;
        name = builder.name != null ? builder.name : builder.folder;
        folder = builder.folder;
        ownerClass = builder.ownerClass;
        metadata = builder.metadata;
        options = builder.options;
        flags = builder.flags;
        extras = builder.extras;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        // Copies the builder's list, so the playlist's items are fixed from here on; nothing shown
        // adds or removes items later.
        items = new ArrayList<>(builder.items);
    }

    /**
     * The same logical playlist: same id and name. False for null.
     */
    public boolean matches(Playlist other) {
        // Compares identity only, not tracks; use hasSameTracks to compare contents.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /**
     * The very same object, as opposed to matches.
     */
    public boolean sameAs(Object other) {
        return this == other;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The index of this very item object, -1 if absent.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item)
                return i;
        }
        return -1;
    }

    /**
     * The index of the first item with this uri, -1 if absent.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, even against items whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem currentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Draws a new play order. The current track leads it, so every other track plays once after
     * it before the order ends.
     */
    public void shuffle() {
        int n = items.size();
        // Starts from the identity order 0..n-1 and then does a Fisher-Yates shuffle, so every
        // permutation is equally likely.
        order = new int[n];
        for (int i = 0; i < n; i++)
            order[i] = i;
        for (int i = n - 1; i > 0; i--)
            swap(order, i, random.nextInt(i + 1));
        // With n = 4, current track 2 and a drawn order [3, 2, 0, 1], positions 0 and 1 are
        // swapped to give [2, 3, 0, 1]. The loop then only sees currentIndex at position 0, so it
        // swaps once. An invalid current index leaves the drawn order as it is.
        if (isValidIndex(currentIndex)) {
            for (int i = 0; i < n; i++) {
                if (order[i] == currentIndex)
                    swap(order, 0, i);
            }
        }
    }

    /**
     * The same tracks in the same play order.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared pairwise by index through AudioItem.isSameTrack, so the same
            // tracks in another list order count as different.
            if (!items.get(i).isSameTrack(other.items.get(i)))
                return false;
        }
        // Shuffle orders are compared only when both lists are shuffled; in sequential mode any
        // stored order is ignored.
        return shuffleMode == other.shuffleMode
                && (shuffleMode != ShuffleMode.SHUFFLE || Arrays.equals(order, other.order));
    }

    /**
     * Moves to the next track in play order. With no current track it takes the first one. At the
     * end it wraps under a repeat mode and stays under OFF. TRACK_ENDED under ONE_TRACK stays on
     * the current track. Returns whether there is a track to play.
     */
    public boolean advance(AdvanceReason reason) {
        int n = items.size();
        if (n == 0)
            return false;
        // With no current track, the first track of the play order becomes current, which when
        // shuffled may trigger the first shuffle.
        if (!isValidIndex(currentIndex)) {
            currentIndex = playIndex(0);
            return true;
        }
        // Returns true without moving, so the caller replays the same index.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        // With n = 3 in sequential mode and current 2, position becomes 3 == n; OFF returns false
        // and leaves current at 2, while ALL_TRACKS or ONE_TRACK moves to index 0.
        int position = playPosition(currentIndex) + 1;
        if (position == n) {
            if (repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = playIndex(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; the mirror of a MANUAL advance.
     */
    public boolean previous() {
        int n = items.size();
        if (n == 0)
            return false;
        if (!isValidIndex(currentIndex)) {
            currentIndex = playIndex(0);
            return true;
        }
        // Unlike advance there is no reason argument, so ONE_TRACK always steps back; at position
        // 0 under OFF it returns false and keeps the current track.
        int position = playPosition(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF)
                return false;
            position = n - 1;
        }
        currentIndex = playIndex(position);
        return true;
    }

    /** The item index at a position of the play order. */
    private int playIndex(int position) {
        // In sequential mode a play position is the item index itself.
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return position;
        // The order is drawn lazily on first shuffled use, and drawn again whenever its length
        // does not match the item count.
        if (order == null || order.length != items.size())
            shuffle();
        return order[position];
    }

    /** The position of an item index in the play order. */
    private int playPosition(int index) {
        // Scans the whole play order linearly; for a valid index it is always found, since the
        // order is a permutation of all item indices.
        for (int position = 0; position < items.size(); position++) {
            if (playIndex(position) == index)
                return position;
        }
        return -1;
    }

    private static void swap(int[] a, int i, int j) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a playlist from a screen's arrays. Expanding a podcast entry blocks on the network, so
     * addTracks with such an entry runs on a worker thread; cancel() may come from another thread
     * and stops a fetch under way. build() gives null when a fetch failed or the build was
     * cancelled.
     */
    public static class PlaylistBuilder {

        /**
         * A build goes PENDING to RUNNING in addTracks, back to PENDING on success, or to FAILED;
         * build() moves PENDING to BUILT. cancel() can set CANCELLED from any state, and only
         * PENDING lets build() return a playlist.
         */
        private enum BuildState { PENDING, RUNNING, BUILT, FAILED, CANCELLED }

        public String folder;
        public String ownerClass;
        public AutoSaveMode autoSaveMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String metadata;
        public String options;
        public int flags;
        public String extras;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() writes it from another thread while addTracks and parseFeed
         * poll it.
         */
        private volatile BuildState state = BuildState.PENDING;
        /**
         * Set only while a feed is being fetched, so cancel() can disconnect it and unblock a read
         * that is in progress.
         */
        private volatile HttpURLConnection connection;

        /**
         * A screen's builder: the owner is the screen until the caller names another.
         */
        public PlaylistBuilder(Context context) {
            id = null;
            name = null;
            // The calling screen's class name, which the Playlist constructor also uses as the id.
            ownerClass = context.getClass().getName();
        }

        /**
         * A builder for a playlist of this identity (as the manager rebuilds one): the id is the
         * owner class and the name the asset folder.
         */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
            ownerClass = id;
            folder = name;
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes,
                                             int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds a track for each entry, in order; a podcast entry adds the episodes of its feed.
         * A failed fetch ends the adding, and build() then gives null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            // addTracks can run several times in a row, each after the last one has returned the
            // builder to PENDING; after build, a failure or a cancel it does nothing.
            if (state != BuildState.PENDING)
                return this;
            state = BuildState.RUNNING;
            try {
                // The state is rechecked before each entry, so a cancel stops the adding between
                // entries. titles, descriptions and types must be at least as long as files.
                for (int i = 0; i < files.length && state == BuildState.RUNNING; i++) {
                    String type = types[i].trim();
                    if (PODCAST_TYPE.equalsIgnoreCase(type)) {
                        addFeed(files[i]);
                    } else {
                        // "live" maps to Source.LIVE; an unknown type throws
                        // IllegalArgumentException, which is not caught here.
                        AudioItem.Source source = AudioItem.Source.valueOf(type.toUpperCase(Locale.US));
                        items.add(new AudioItem(source, files[i], titles[i], descriptions[i]));
                    }
                }
            } catch (IOException e) {
                Log.w("Playlist", "Expanding a podcast entry failed", e);
                // Only RUNNING becomes FAILED, so an IOException caused by a cancel's disconnect
                // leaves the state CANCELLED.
                if (state == BuildState.RUNNING)
                    state = BuildState.FAILED;
            }
            // A finished run returns to PENDING so build() can succeed; FAILED and CANCELLED stay,
            // so build() then gives null.
            if (state == BuildState.RUNNING)
                state = BuildState.PENDING;
            return this;
        }

        public Playlist build() {
            // A builder builds once: a second call sees BUILT and gets null.
            if (state != BuildState.PENDING)
                return null;
            state = BuildState.BUILT;
            return new Playlist(this);
        }

        /** Created and not yet built. */
        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        /** Adding tracks, perhaps fetching a feed. */
        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public void cancel() {
            // The state is set before disconnecting, so when the broken read throws, addFeed's
            // handler already sees CANCELLED and swallows the error.
            state = BuildState.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        /**
         * Fetches the feed at the url and adds a REMOTE track for each item with an enclosure:
         * the item's title and description, the itunes:author (or the channel's) as artist, the
         * channel title as album and the year of pubDate.
         */
        private void addFeed(String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Published before the state check below: a cancel that lands before this line is
            // caught by the check, and one that lands after it finds the connection to disconnect.
            connection = c;
            try {
                if (state != BuildState.RUNNING)
                    return;
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                int code = c.getResponseCode();
                // Any non-200 answer ends the whole build as FAILED through addTracks' IOException
                // handler.
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " for " + url);
                try (InputStream in = c.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // Namespace processing makes getNamespace return URIs, which the tag mapping
                    // in parseFeed compares against ITUNES_NAMESPACE; a null encoding lets the
                    // parser detect the feed's own encoding.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    parser.setInput(in, null);
                    parseFeed(parser);
                }
            } catch (XmlPullParserException e) {
                // Malformed XML is turned into an IOException, so addTracks fails the build the
                // same way it does on network errors.
                throw new IOException("Bad feed at " + url, e);
            } catch (RuntimeException e) {
                // cancel() disconnects from another thread, which can break the read in any way.
                if (state != BuildState.CANCELLED)
                    throw e;
            } finally {
                // Cleared before disconnecting, so a later cancel() does not touch a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem item = null;
            // Episodes are collected locally and added only after the whole feed is read, so a
            // cancel part way through adds none of this feed's episodes.
            List<AudioItem> episodes = new ArrayList<>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                 event = parser.next()) {
                // A cancel is noticed between parser events, which is the only way to stop a long
                // local parse.
                if (state != BuildState.RUNNING)
                    return;
                if (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG)
                    continue;
                // RSS's own elements have no namespace; of the others only itunes:author counts.
                String tag = parser.getName();
                // Every namespaced tag other than itunes becomes "", which no branch below
                // matches, so a media-namespace content element, for example, is ignored.
                if (!parser.getNamespace().isEmpty())
                    tag = ITUNES_NAMESPACE.equals(parser.getNamespace()) ? "itunes:" + tag : "";
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(tag)) {
                        // Tags seen before the first item start are channel-level; inside an item,
                        // tags fill that item.
                        item = new AudioItem(AudioItem.Source.REMOTE, null, null, null);
                    } else if (item == null) {
                        // Only the first title before any item is taken as the channel title, so a
                        // later nested title inside a channel element does not replace it.
                        if ("title".equals(tag) && channelTitle == null)
                            channelTitle = parser.nextText().trim();
                        else if ("itunes:author".equals(tag))
                            channelAuthor = parser.nextText().trim();
                    } else if ("enclosure".equals(tag)) {
                        // The url attribute becomes the track's uri; an item without one keeps a
                        // null uri and is dropped when it closes.
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag)) {
                        item.title = parser.nextText().trim();
                    } else if ("description".equals(tag)) {
                        item.description = parser.nextText().trim();
                    } else if ("itunes:author".equals(tag)) {
                        item.artist = parser.nextText().trim();
                    } else if ("pubDate".equals(tag)) {
                        // Takes the first standalone run of exactly four digits, which in an RFC
                        // 822 pubDate is the year; the two-digit day and time fields don't match.
                        Matcher year = Pattern.compile("\\b\\d{4}\\b").matcher(parser.nextText());
                        if (year.find())
                            item.year = year.group();
                    }
                } else if ("item".equals(tag)) {
                    // Items are closed on their end tag, and only those with an enclosure URL
                    // become tracks.
                    if (item.uri != null) {
                        item.album = channelTitle;
                        if (item.artist == null)
                            item.artist = channelAuthor;
                        episodes.add(item);
                    }
                    item = null;
                }
            }
            items.addAll(episodes);
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files. state may be set to
     * CANCELLED from another thread; a load under way then ends without a playlist.
     */
    public static class PlaylistLoader {

        /**
         * load goes IDLE to LOADING to DONE or FAILED; save goes to SAVING and then DONE or
         * FAILED. CANCELLED comes only from outside.
         */
        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because another thread may set CANCELLED while load polls it.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded or saved file was written, in ms since the epoch. */
        public long savedAtMillis;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException, an unreadable one
         * IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader never loads, and load returns normally so the caller gets no
            // playlist and no exception.
            if (state == LoaderState.CANCELLED)
                return;
            state = LoaderState.LOADING;
            try {
                byte[] bytes;
                try (InputStream in = file(context, filename).openRead()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Reading stops once a cancel changes the state, and the check below then
                    // returns without a playlist.
                    for (int n; (n = in.read(buffer)) > 0 && state == LoaderState.LOADING; )
                        out.write(buffer, 0, n);
                    bytes = out.toByteArray();
                }
                if (state != LoaderState.LOADING)
                    return;
                JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
                // The identity constructor sets id and name; folder and ownerClass are then
                // replaced by the stored values, and keys missing from the file become null.
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                builder.folder = json.optString("folder", null);
                builder.ownerClass = json.optString("ownerClass", null);
                builder.metadata = json.optString("metadata", null);
                builder.options = json.optString("options", null);
                builder.flags = json.optInt("flags");
                builder.extras = json.optString("extras", null);
                // An unknown mode name throws IllegalArgumentException and a missing key a
                // JSONException; both end as FAILED below.
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.Source.valueOf(t.getString("source")),
                            t.optString("uri", null), t.optString("title", null), t.optString("description", null));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    builder.items.add(item);
                }
                // Items are added to the builder directly and addTracks never runs, so the builder
                // is still PENDING and build() always gives a playlist here.
                Playlist loaded = builder.build();
                // The saved current index is restored as it is, with no range check; advance
                // treats an out-of-range value as no current track.
                loaded.currentIndex = json.getInt("currentIndex");
                savedAtMillis = json.getLong("savedAtMillis");
                playlist = loaded;
                // A cancel during parsing keeps CANCELLED, although the playlist has already been
                // stored.
                if (state == LoaderState.LOADING)
                    state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                // Parse errors always set FAILED, even over a cancel, and surface as IOException.
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                // Covers FileNotFoundException for a missing file; a cancel that broke the read
                // keeps CANCELLED.
                if (state == LoaderState.LOADING)
                    state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist last loaded (or given to save), null if none.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            // Saving does not check for CANCELLED and always overwrites the state.
            state = LoaderState.SAVING;
            AtomicFile file = file(context, filename);
            FileOutputStream out = null;
            try {
                // The same timestamp goes into the file and, only after a successful write, into
                // savedAtMillis.
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("savedAtMillis", now);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("ownerClass", playlist.ownerClass);
                json.put("metadata", playlist.metadata);
                json.put("options", playlist.options);
                json.put("flags", playlist.flags);
                json.put("extras", playlist.extras);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                // Only the current index is kept, not the shuffle order.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("source", item.source.name());
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    tracks.put(t);
                }
                json.put("tracks", tracks);
                // AtomicFile writes to a new file and swaps it in on finishWrite, so a failure
                // part way through leaves the previous save intact.
                out = file.startWrite();
                out.write(json.toString().getBytes("UTF-8"));
                file.finishWrite(out);
                savedAtMillis = now;
                state = LoaderState.DONE;
            } catch (JSONException | IOException e) {
                if (out != null)
                    file.failWrite(out);
                state = LoaderState.FAILED;
                // JSON errors are wrapped, so callers handle a single exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private static AtomicFile file(Context context, String filename) {
            // A fresh AtomicFile over the app's private files directory each call; load and save
            // with the same filename refer to the same file.
            return new AtomicFile(new File(context.getFilesDir(), filename));
        }
    }
}
