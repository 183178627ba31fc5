/*
 * Binds a Playlist to a RecyclerView: one inflated row per track, showing its title, its
 * description (hidden when empty) and a marker on the current track. Each RowHolder registers
 * itself as the click and context-menu listener of its row and hands the row's adapter position to
 * the screen's listeners. setPlaylist swaps the data and redraws every row; with no playlist the
 * list shows no rows.
 */
package com.mivorio.dev385961.app363563;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, the current track marked. Tapping a row and
 * raising its context menu are handed to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface PlaylistItemMenuListener {
        void onCreatePlaylistItemContextMenu(ContextMenu contextMenu, int position);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistItemMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener, PlaylistItemMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size and in its current track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Gives null when there is no playlist or the position is out of range.
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(this.inflater.inflate(this.rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Playlist.getItem gives null out of range, and the row is then left blank.
        AudioItem item = this.playlist.getItem(position);
        holder.titleView.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.descriptionView.setText(description);
        // A null or empty description removes its view, so the row closes up.
        holder.descriptionView.setVisibility((description == null) || (description.length() == 0) ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not they
        // are playing.
        holder.nowPlayingView.setVisibility(position == this.playlist.getCurrentIndex() ? View.VISIBLE : View.INVISIBLE);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final View nowPlayingView;

        RowHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.row_title);
            this.descriptionView = itemView.findViewById(R.id.row_description);
            this.nowPlayingView = itemView.findViewById(R.id.row_now_playing);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition may be RecyclerView.NO_POSITION while a data change is pending;
            // the listener receives it as it is.
            PlaylistAdapter.this.clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu receives the same position as a click would.
            PlaylistAdapter.this.menuListener.onCreatePlaylistItemContextMenu(contextMenu, getAdapterPosition());
        }
    }
}
