/*
 * Keeps cache entries in a LinkedHashMap in access order, guarded by the map's own monitor. obtain
 * creates entries on demand, and trim evicts from the front of the order. Reads that go through
 * get, namely getStatus, isCached, getItem and getFilePath, move the entry to the back and so
 * count as use. Listeners are read from volatile fields into locals before being called: status
 * listeners run outside the lock, delete callbacks inside it. writeTo and readFrom share the
 * binary layout used by AudioCacheSaver and AudioCacheLoader, and merge folds one map into
 * another.
 */
package com.pelreVan;

import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of the audio cache, keyed by the source uri. Safe to share between threads.
 * <p>
 * It holds at most capacity items. When a new item goes past that, the least recently used
 * unpinned item is dropped, its file (if any) is deleted and deleteCallback is told. Pinned items
 * are never dropped.
 * <p>
 * Every status change is passed to statusListener. File names are stored relative to the cache
 * directory when they lie in it, so a saved map stays valid if that directory moves.
 */
public class AudioCacheMap {
    /**
     * trim passes the item's key as the first argument, then the resolved absolute path and the
     * result of File.delete; it is called only when the file existed.
     */
    public interface DeleteCallback {
        void onDeleted(String filename, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set on one thread is seen by others without the lock; users copy it
     * to a local before the null check.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    /**
     * First bytes of a saved map: "ACM" and the format version 1.
     */
    private static final int FILE_MAGIC = 0x41434d01;

    /**
     * Target size for trim. Pinned items and the newest item can keep the map above it: with
     * capacity 1 and two pinned items, both stay.
     */
    private final int capacity;
    /**
     * In access order: the least recently used item comes first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String key) {
        // containsKey does not count as use, so this check leaves the eviction order alone; a null
        // key gives false without a lookup.
        return key != null && items.containsKey(key);
    }

    /**
     * True if the item is pinned and has a file.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        // An empty fileName is the no-file marker, so a pinned item with fileName "" is not
        // cached.
        return item != null && item.pinned && item.fileName.length() > 0;
    }

    public CacheItem getItem(String key) {
        synchronized (this) {
            CacheItem item = (key != null) ? items.get(key) : null;
            // A missing or null key yields CacheItem.empty() rather than null; a found key counts
            // as use.
            if (item != null) return item.copy();
        }
        return CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        // An unknown key gives NONE and creates nothing.
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        // -1 tells setProgressStatus to keep the stored position.
        setProgressStatus(key, -1, status);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        // Creates the item if absent, which may evict another, and sends no status notification.
        // Unpinning takes effect at the next trim.
        obtain(key).pinned = pinned;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Sets the playback position (unless negative) and the status of key.
     */
    public void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            // Checked before obtain creates the item, so a new key counts as a change even when
            // the status equals the new item's default.
            changed = !items.containsKey(key);
            CacheItem item = obtain(key);
            changed |= item.status != status;
            item.status = status;
            if (progress >= 0) item.progress = progress;
        }
        // Called after leaving the lock, so a slow listener doesn't hold up other users of the
        // map.
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(key, status);
    }

    /**
     * The directory of the cached files, or "" if there is none now.
     */
    public String getDirectory() {
        // Read on every call, so paths follow the current setting; CacheSettings may return null.
        File dir = CacheSettings.getDirectory();
        return (dir != null) ? dir.getAbsolutePath() : "";
    }

    /**
     * A new path in the cache directory for the file of key, used by no item and no existing file.
     * The extension of the uri is kept.
     */
    public synchronized String createFilePath(String key) {
        String dir = getDirectory();
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension.length() > 0) extension = "." + extension;
        // Different keys can share a hash, hence the numbered names: "5e2f.mp3", then
        // "5e2f-1.mp3", "5e2f-2.mp3" and so on. The loop ends at the first name that is neither on
        // disk nor held by an item. The path is not recorded, so a second call before setFilePath
        // can return the same path.
        String base = Integer.toHexString(key.hashCode());
        for (int n = 0; ; n++) {
            String name = (n == 0) ? base + extension : base + "-" + n + extension;
            File file = new File(dir, name);
            // Both forms are checked because stored names are relative inside the cache directory
            // and absolute outside it.
            if (!file.exists() && !isFileUsed(name, file.getAbsolutePath())) return file.getAbsolutePath();
        }
    }

    /**
     * Caller holds the lock; it scans every item, and iterating values does not change the access
     * order.
     */
    private boolean isFileUsed(String name, String path) {
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(name) || item.fileName.equals(path)) return true;
        }
        return false;
    }

    public void setFilePath(String key, String path) {
        // Null is stored as "", the no-file marker.
        if (path == null) path = "";
        String dir = getDirectory();
        // With dir "/d/c", "/d/c/sub/x.mp3" becomes "sub/x.mp3", while "/d/c2/x.mp3" stays
        // absolute because a separator must follow dir.
        if (dir.length() > 0 && path.startsWith(dir + File.separator)) path = path.substring(dir.length() + 1);
        synchronized (this) {
            obtain(key).fileName = path;
        }
    }

    /**
     * The absolute path of the file of a key, or of a file name as held by CacheItem.fileName.
     * Never null: "" if there is no file.
     */
    public String getFilePath(String keyOrName) {
        if (keyOrName == null || keyOrName.length() == 0) return "";
        String name;
        synchronized (this) {
            CacheItem item = items.get(keyOrName);
            // A string that is not a key is taken as a stored file name, so
            // getFilePath("5e2f.mp3") gives "/d/c/5e2f.mp3" when dir is "/d/c".
            name = (item != null) ? item.fileName : keyOrName;
        }
        return resolve(name);
    }

    public String getTempPath(String key) {
        String path = getFilePath(key);
        // Same path with ".tmp" appended, or "" when there is no file.
        return (path.length() > 0) ? path + ".tmp" : "";
    }

    private String resolve(String name) {
        // Absolute names are returned unchanged, and relative ones are joined to the current
        // directory. With no directory the result is "", so callers never receive a relative path.
        if (name.length() == 0 || new File(name).isAbsolute()) return name;
        String dir = getDirectory();
        return (dir.length() > 0) ? new File(dir, name).getAbsolutePath() : "";
    }

    /**
     * Adds the items of other. Where both hold a key, the item of other wins.
     */
    public void merge(AudioCacheMap other) {
        // A null map or this same map leaves the contents unchanged.
        if (other == null || other == this) return;
        // The snapshot is taken under the other map's lock before this lock is taken, so the two
        // locks are never held together.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            // Entries go in from least to most recently used, so the other map's newest items end
            // up newest here. A key already present is replaced and moved to the back, and no
            // status listener is called.
            for (Map.Entry<String, CacheItem> entry : entries) items.put(entry.getKey(), entry.getValue());
            // One trim after all puts; it may drop this map's own older unpinned items and delete
            // their files.
            trim();
        }
    }

    /**
     * Copies of the items, least recently used first.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // New entries are built so the list can be walked after the lock is released;
            // iterating entrySet does not change the access order.
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Writes the items, least recently used first: a header, the count, then per item its key,
     * file name, status name, pin and playback position.
     */
    void writeTo(DataOutputStream out) throws IOException {
        // The snapshot lets the stream writes happen without holding the lock.
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        out.writeInt(FILE_MAGIC);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            // writeUTF throws UTFDataFormatException for strings longer than 65535 encoded bytes,
            // which AudioCacheSaver treats as a failed write.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            // Stored by constant name, so reordering the enum keeps saved files readable, but
            // renaming a constant leaves matching items at the default status.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads items written by writeTo into this map. An unknown status reads as NONE.
     */
    void readFrom(DataInputStream in) throws IOException {
        // A wrong header throws before any item is touched.
        if (in.readInt() != FILE_MAGIC) throw new IOException("Not an audio cache file");
        // The count is not checked. A negative count adds nothing, and a file shorter than the
        // count throws EOFException, leaving the items read so far in this map.
        int count = in.readInt();
        synchronized (this) {
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                String status = in.readUTF();
                for (CacheItem.CacheStatus value : CacheItem.CacheStatus.values()) {
                    if (value.name().equals(status)) item.status = value;
                }
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                // A later duplicate key replaces the earlier item and moves it to the back, and so
                // does a key already in this map.
                items.put(key, item);
            }
            // Trimmed only after the whole list is read: with capacity 2 and five unpinned items A
            // to E, A, B and C are dropped with their files and D and E stay.
            trim();
        }
    }

    private CacheItem obtain(String key) {
        // Caller holds the lock; a new item goes to the back, where trim cannot drop it.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * While there are more than capacity items, drops the least recently used unpinned one, deletes
     * its file and tells deleteCallback. The newest item stays.
     */
    private void trim() {
        // One iterator walks from the oldest entry, and iterator.remove keeps it valid while
        // entries are dropped.
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // The loop ends either under capacity or when the iterator runs out, so a map of mostly
        // pinned items stays over capacity.
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            // Pinned entries and the last, most recent entry are skipped. With capacity 2, A
            // pinned and B, C, D present: A is skipped, B removed, then C removed, leaving A and
            // D.
            if (entry.getValue().pinned || !iterator.hasNext()) continue;
            iterator.remove();
            // Resolved against the current directory; a relative name with no directory gives "",
            // and no file is touched.
            String path = resolve(entry.getValue().fileName);
            File file = new File(path);
            // The entry is gone either way; the callback hears only about files that existed, with
            // success false if the delete failed.
            if (path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) callback.onDeleted(entry.getKey(), path, success);
            }
        }
    }
}
