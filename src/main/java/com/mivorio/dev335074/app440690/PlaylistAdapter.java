/*
 * Binds a Playlist to RecyclerView rows, inflating rowLayoutRes for each one and filling it by
 * position from the playlist's items. Row holders forward taps and context-menu creation to the
 * two listeners with the adapter position, so callers map positions back to tracks through
 * getItem. setPlaylist swaps the data and redraws every row, and a null playlist shows no rows.
 */
package com.mivorio.dev335074.app440690;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a station's playlist: title, description and a mark on the current track. A tap
 * goes to the click listener; a long press opens a context menu that the menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * The position comes from getAdapterPosition, which can be RecyclerView.NO_POSITION (-1) while
     * the list is changing.
     */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Delegates to Playlist.getItem, so a position out of range gives null rather than throwing.
     */
    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows because the new list may differ in size and order; without it, rows
        // would keep showing the old playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist there are zero rows, so onBindViewHolder is not called while the
        // playlist is null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE keeps the mark's space in the layout. Only the row at the current index shows
        // it: with current index 2, only the third row is marked.
        holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * There is one holder per inflated row, and it listens on the whole row view for taps and
     * long-press menus.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View current;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            current = view.findViewById(R.id.current);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's present position, so a recycled holder reports
            // the track it now shows.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
