/*
 * Adapts a Playlist to a RecyclerView. The row count comes from the playlist size, and each bound
 * row reads its item, whether it is the current track, and its cache state from the cache map
 * registered under "audio_cache.dat". RowHolder passes taps and context-menu creation to the two
 * listeners with only the adapter position, so a listener looks the item up again, for example
 * through getItem. setPlaylist swaps the data and redraws every row.
 */
package com.pelreVan;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the given row layout: the title (bold for the
 * current track), the description and the track's state in the download cache. A tap and a
 * long-press are handed to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface OnContextMenuListener {
        void buildContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null. getItemCount and getItem treat null as an empty list, so onBindViewHolder,
     * which dereferences it, is only reached when the size is above 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist can differ in length and order, so only a full change notice fits;
        // every visible row is rebound.
        notifyDataSetChanged();
    }

    /**
     * Returns null for a null playlist or for an index that isValidIndex rejects, such as a
     * position kept from a row that has since been removed.
     */
    public Object getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row layout's params resolve, with attachToRoot false because
        // RecyclerView attaches the row itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The style is set in both cases because a recycled holder keeps the bold of the row it
        // showed before.
        holder.title.setTypeface(null, playlist.isCurrentTrack(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description is GONE, so the row collapses to the title.
        holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);

        // A cached track reads DOWNLOADED; one that is not, and has nothing going on, shows no state.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // When no map is registered yet, the status is NONE and stays hidden. isCached is checked
        // first, so a cached item shows DOWNLOADED whatever getStatus would report.
        CacheItem.CacheStatus status = cacheMap == null ? CacheItem.CacheStatus.NONE
                : cacheMap.isCached(item.uri) ? CacheItem.CacheStatus.DOWNLOADED : cacheMap.getStatus(item.uri);
        // The label is the raw enum constant name, for example "DOWNLOADED", not a localized
        // string.
        holder.cacheStatus.setText(status.name());
        holder.cacheStatus.setVisibility(status == CacheItem.CacheStatus.NONE || status == CacheItem.CacheStatus.READY ? View.GONE : View.VISIBLE);
    }

    /**
     * Non-static inner class, so each holder reaches the adapter's two listeners.
     */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView cacheStatus;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            cacheStatus = (TextView) row.findViewById(R.id.cache_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is being
            // removed or rebound, and the listener receives that value unchanged.
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Same position rule as onClick: the listener gets the adapter position at the moment
            // the menu is built.
            contextMenuListener.buildContextMenu(menu, getAdapterPosition());
        }
    }
}
