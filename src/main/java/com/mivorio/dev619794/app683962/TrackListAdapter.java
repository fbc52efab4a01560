/*
 * Binds an AudioItem playlist to RecyclerView rows built from a layout the caller chooses,
 * highlighting the row the playlist marks as current. Taps and context-menu requests leave as
 * adapter positions through the two listener interfaces, and the owner swaps in a new playlist
 * with setPlaylist, which redraws every row.
 */
package com.mivorio.dev619794.app683962;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description, the current track is
 * marked, a tap plays the row and a long press opens its context menu.
 */
final class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    interface OnTrackClickListener {
        void onTrackClick(int listIndex);
    }

    interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int listIndex);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private final int currentTrackColor;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    TrackListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
        // Resolved once here against the context's theme, so later theme changes do not reach it.
        this.currentTrackColor = context.getResources().getColor(R.color.current_track, context.getTheme());
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.get(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Non-current rows are set to 0, a transparent background, explicitly, because holders are
        // recycled and would otherwise keep an earlier highlight.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? currentTrackColor : 0);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            // The row layout must contain views with the ids text1 and text2, or binding throws on
            // a null view.
            title = (TextView) itemView.findViewById(android.R.id.text1);
            description = (TextView) itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the data is changing; the
            // listener receives it unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu itself, keyed by the pressed row's position.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
