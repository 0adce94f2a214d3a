/*
 * Binds each track of a Playlist to a row that shows its title and a status label. Taps and
 * context-menu requests go to the two listeners along with the row's position. The status comes
 * first from the playlist's current index and playback state, then from the optional CacheStore.
 * setPlaylist and setCache swap their source and redraw every row.
 */
package com.mivorio.dev137436.app382229;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Rows of a playlist: each track's title and its playing or cache status; tap and long press go to the screen. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {

    public interface ItemClickListener {
        void onItemClick(int listIndex);
    }

    public interface ItemContextMenuListener {
        void onItemContextMenu(ContextMenu contextMenu, int listIndex);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * May be null; getItemCount then reports no rows, so onBindViewHolder is never asked for one.
     */
    Playlist playlist;
    /**
     * Optional; without it, rows show no cache status.
     */
    private CacheStore cache;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this(context, clickListener, contextMenuListener, playlist, null);
    }

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist, CacheStore cache) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since a new playlist can change any row's title or status.
        notifyDataSetChanged();
    }

    public void setCache(CacheStore cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        AudioItem item = playlist.getItem(position);
        row.title.setText(item.title);
        row.status.setText(statusOf(item, position));
    }

    private String statusOf(AudioItem item, int position) {
        // The current row shows playing or paused from the playlist's state. Any other state, and
        // every other row, falls through to the cache status, and NONE shows as an empty label.
        if (playlist.isCurrent(position) && playlist.state == AudioService.PlaybackState.Playing) {
            return CacheItem.CacheStatus.PLAYING.getLabel(context);
        }
        if (playlist.isCurrent(position) && playlist.state == AudioService.PlaybackState.Paused) {
            return CacheItem.CacheStatus.PAUSED.getLabel(context);
        }
        CacheItem.CacheStatus status = cache != null ? cache.getType(item.uri) : CacheItem.CacheStatus.NONE;
        return status != CacheItem.CacheStatus.NONE ? status.getLabel(context) : "";
    }

    final class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        /**
         * Each row listens for its own clicks and context menus, so the position is read when the
         * event happens, not when the row was bound.
         */
        Row(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            status = (TextView) view.findViewById(R.id.item_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) for a row being removed, and
            // that value is passed on unchecked. Neither listener is null-checked before the call.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
