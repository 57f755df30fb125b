/*
 * Binds a Playlist's tracks to one-line rows of the platform's activated list item layout, showing
 * each track's title and marking the current index as activated and bold. Row count and contents
 * are read from the playlist held at bind time, and setPlaylist refreshes every row after the
 * playlist is replaced. Taps and long presses are passed to the two listeners with the row's
 * position.
 */
package com.norraVo;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap on a row selects
 * the track and a long press opens its context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    interface PlaylistItemClickListener {
        void onPlaylistItemSelected(int position);
    }

    interface PlaylistItemContextListener {
        void onPlaylistItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistItemContextListener contextListener;
    private Playlist playlist;

    PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
                    PlaylistItemContextListener contextListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set or when the position is outside the list, since
     * Playlist.getItem checks the range.
     */
    Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(android.R.layout.simple_list_item_activated_1, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Relies on a playlist being set: without one, getItemCount reports zero rows, so there is
        // nothing to bind.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The position is captured when the row is bound, so the listeners get the index the row
        // held at its last bind.
        holder.itemView.setOnClickListener(v -> clickListener.onPlaylistItemSelected(position));
        holder.itemView.setOnCreateContextMenuListener(
                (menu, v, menuInfo) -> contextListener.onPlaylistItemContextMenu(menu, position));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            // text1 is the TextView inside simple_list_item_activated_1, the layout inflated in
            // onCreateViewHolder.
            title = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }
}
