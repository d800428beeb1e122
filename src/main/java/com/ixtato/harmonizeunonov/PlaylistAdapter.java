/*
 * Binds each position to the playlist's track at that index and picks the state icon from the
 * playlist's current index and playbackState. The click and context-menu listeners are set once
 * per holder when it is created. They read the holder's adapter position only when the event
 * fires, so recycled rows report their present position. setPlaylist swaps the list and redraws
 * every row; with no playlist the adapter shows no rows.
 */
package com.ixtato.harmonizeunonov;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, and the current track's row whether it
 * plays or is paused. A tap and a row's context menu go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackClickListener {
        void onTrackClick(int selection);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int selection);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView state;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            state = (ImageView) itemView.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null. getItemCount then returns 0, so onBindViewHolder, which does not check it, is
     * not called.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
                // removed or awaits layout, and that value reaches the listener unchanged.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.get(position);
        // An index out of range gives a null item and so an empty title.
        holder.title.setText(item != null ? item.title : "");
        boolean current = playlist.isCurrentIndex(position);
        // Paused shows the pause icon and any other state but Stopped shows the play icon. A
        // non-current row, or a current row of a stopped list, hides the icon.
        if (current && playlist.playbackState == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else if (current && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            holder.state.setImageResource(R.drawable.ic_play);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so the row keeps its layout whether or not the
            // icon shows.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }
}
