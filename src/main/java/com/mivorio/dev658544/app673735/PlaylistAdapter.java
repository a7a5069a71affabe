package com.mivorio.dev658544.app673735;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows its track's title and description, the player's
 * state on the current track, which is marked, and the track's state in the shared audio cache.
 * A tap on a row goes to the screen. A long press opens the row's context menu: the screen's
 * entries, then the player and cache entries (groups 11 to 19) that the row's state allows. Every
 * entry's item id is the row's position.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface ItemClickListener {
        /** A row was tapped; a position below 0 is no row. */
        void onItemClicked(int position);
    }

    interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist,
            int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track of a row; null if there is none. */
    AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        AudioService.PlaybackState state = playerState(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        StringBuilder text = new StringBuilder();
        if (state != AudioService.PlaybackState.Stopped) {
            text.append(context.getString(state == AudioService.PlaybackState.Playing ? R.string.playlist_row_playing
                    : state == AudioService.PlaybackState.Paused ? R.string.playlist_row_paused : R.string.playlist_row_preparing));
        }
        int cacheText = cacheText(cacheItem(item));
        if (cacheText != 0) {
            text.append(text.length() > 0 ? " · " : "").append(context.getString(cacheText));
        }
        holder.state.setText(text);
        holder.state.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setBackgroundResource(state != AudioService.PlaybackState.Stopped ? R.color.playlist_row_current : 0);
    }

    /** The player's state on the row's track: Stopped for every row but the current one. */
    private AudioService.PlaybackState playerState(int position) {
        return playlist.isCurrentIndex(position) ? playlist.playbackState : AudioService.PlaybackState.Stopped;
    }

    /** The track's entry in the shared cache that every screen selects. */
    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return cache == null ? CacheItem.empty() : cache.getItem(item.uri);
    }

    private static int cacheText(CacheItem cached) {
        switch (cached.state) {
            case QUEUED:
                return R.string.playlist_row_queued;
            case DOWNLOADING:
                return R.string.playlist_row_downloading;
            case CANCELLED:
                return R.string.playlist_row_download_cancelled;
            case ERROR:
                return R.string.playlist_row_download_failed;
            default:
                return cached.cached ? R.string.playlist_row_downloaded : 0;
        }
    }

    /**
     * The player and cache entries whose handlers can act on the row: download (and play) a
     * remote file not yet downloaded, cancel its download while it runs, play the track (14
     * online, 15 its download) unless it is playing, pause it while it plays, stop it and take it
     * back to the start while it is the player's, or take back a stored position, and delete its
     * download.
     */
    private void addPlayerEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cached = cacheItem(item);
        AudioService.PlaybackState state = playerState(position);
        boolean downloading = cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING;
        if (item.isCacheable() && !item.type.isLiveStream() && !cached.cached && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (state == AudioService.PlaybackState.Stopped || state == AudioService.PlaybackState.Paused) {
            if (cached.cached) {
                menu.add(15, position, 0, R.string.audio_context_menu_play_download);
            } else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
        }
        if (state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (state != AudioService.PlaybackState.Stopped || cached.progress > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (cached.cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            menuListener.populateContextMenu(menu, position);
            addPlayerEntries(menu, position);
        }
    }
}
