/*
 * Binds the tracks of a Playlist to two-line platform rows in a RecyclerView. The row count and
 * contents come from the playlist, which setPlaylist can swap. The row at the playlist's current
 * index is shown in bold on a translucent accent background while the playlist's playerState is
 * Playing, Paused or Preparing. Taps and long presses go to the two listeners given at
 * construction, together with the row's adapter position.
 */
package com.music.diljitdosanjhsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per track of a playlist, with its title and description. The current track is
 * marked while it plays or is paused.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist.
     */
    public void setPlaylist(Playlist playlist) {
        // notifyDataSetChanged redraws every row, because the old and new playlists are not
        // compared.
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns the item at the position, or null outside the playlist.
     */
    public AudioItem getItem(int position) {
        // With no playlist there are no rows, so this returns null.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // simple_list_item_2 supplies text1 and text2, which ViewHolder uses for the title and the
        // description.
        View row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2,
                parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // Preparing counts as playing, so a row is marked as soon as its track is chosen, before
        // any audio starts.
        boolean playing = playlist.isCurrentIndex(position)
                && (playlist.playerState == AudioService.State.Playing
                || playlist.playerState == AudioService.State.Paused
                || playlist.playerState == AudioService.State.Preparing);
        holder.title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
        // Keeps the accent's RGB and sets alpha to 0x40, about 25% opacity; for example 0xFF336699
        // becomes 0x40336699. Unmarked rows get 0, which is fully transparent and clears a mark
        // left on a recycled view.
        holder.itemView.setBackgroundColor(playing
                ? (ThemeUtils.resolveColor(context, R.attr.colorAccent) & 0x00FFFFFF) | 0x40000000
                : 0);
    }

    /**
     * A row: a tap plays its track, a long press opens its context menu.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = row.findViewById(android.R.id.text1);
            description = row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition takes pending adapter changes into account, and during a removal
            // it can be RecyclerView.NO_POSITION (-1), which the listener receives as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
