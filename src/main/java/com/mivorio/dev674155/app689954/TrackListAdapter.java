/*
 * The adapter holds its only reference to the playlist it shows. setPlaylist swaps it and rebinds
 * every row. The positions passed to both listeners index into that same playlist, so
 * getItem(index) turns them back into tracks.
 */
package com.mivorio.dev674155.app689954;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: the row layout's text1 shows a track's title and text2 its
 * description; the current track's row is selected. A tap selects the track, a long press builds
 * its context menu, whose choices reach the activity's onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    public interface TrackSelectListener {
        /** A negative index means no track. */
        void onTrackSelected(int index);
    }

    /**
     * Receives the row's adapter position, which can be RecyclerView.NO_POSITION (-1).
     */
    public interface TrackContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            // Either view is null when the row layout lacks that id, and onBindViewHolder checks
            // both.
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
        }
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the adapter shows no rows.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackSelectListener selectListener,
            TrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh is needed because the new playlist can differ in size and in its current
        // track.
        notifyDataSetChanged();
    }

    /** Null for an index out of range or without a playlist. */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are attached once per holder, not on each bind. They call
        // getAdapterPosition when fired, so a recycled or moved row reports its present position
        // rather than the one it had at creation.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is NO_POSITION (-1) while the row is being removed or before
                // layout catches up, and it reaches the listener as a negative index.
                selectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (holder.title != null) {
            // Setting null clears text that a recycled row still shows when there is no item.
            holder.title.setText(item != null ? item.title : null);
        }
        if (holder.description != null) {
            holder.description.setText(item != null ? item.description : null);
        }
        // Every bind sets selected to true or false, so a recycled row never keeps the highlight
        // of the track it showed before. The highlight moves only when a row is rebound.
        holder.itemView.setSelected(playlist != null && position == playlist.getCurrentIndex());
    }
}
