/*
 * Binds a Playlist to RecyclerView rows. getItemCount and onBindViewHolder both read the shared
 * playlist field, and each RowHolder passes taps and context-menu requests to the two listeners
 * along with its current adapter position. Only the row the playlist calls current gets a state
 * icon, which is picked from playbackState, and every other row clears its icon. Handing in a new
 * playlist through setPlaylist rebinds every row.
 */
package com.lorrerel.jimi_hendrix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist one row per track: the title, and on the current track a mark of the
 * playlist's playback state. A tap goes to the ItemClickListener; a long press opens the row's
 * context menu, which the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Package-visible and may be null, in which case getItemCount reports zero rows and nothing is
     * bound.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist (or the same one changed) and redraws every row.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // This gives no per-row change information, so every visible row is rebound. That also
        // refreshes the state icon after playbackState changes.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the row's layout params are built for it.
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        final AudioItem item = playlist.getItem(position);
        // A missing item and a null or empty title both fall back to the track_has_no_title
        // string.
        final String title = item != null ? item.title : null;
        holder.titleView.setText(title != null && title.length() > 0 ? title : context.getString(R.string.track_has_no_title));

        if (playlist.isCurrentTrack(position))
        {
            int drawable;
            int description;
            // Any state other than the three named below gets the stopped icon and description.
            switch (playlist.playbackState)
            {
                case Preparing:
                    drawable = R.drawable.playlist_row_preparing;
                    description = R.string.playlist_row_preparing;
                    break;
                case Playing:
                    drawable = R.drawable.playlist_row_playing;
                    description = R.string.playlist_row_playing;
                    break;
                case Paused:
                    drawable = R.drawable.playlist_row_paused;
                    description = R.string.playlist_row_paused;
                    break;
                default:
                    drawable = R.drawable.playlist_row_stopped;
                    description = R.string.playlist_row_stopped;
                    break;
            }
            holder.stateView.setImageResource(drawable);
            holder.stateView.setContentDescription(context.getString(description));
            holder.stateView.setVisibility(View.VISIBLE);
        }
        else
        {
            // Rows are recycled, so the icon and description must be cleared here. Otherwise a row
            // that once held the current track would keep showing its state. INVISIBLE, not GONE,
            // keeps the icon's space in the row.
            holder.stateView.setImageDrawable(null);
            holder.stateView.setContentDescription(null);
            holder.stateView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Inner, not static, so it can reach the adapter's listeners. One is made per inflated row and
     * reused for many positions.
     */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView titleView;
        final ImageView stateView;

        RowHolder(View itemView)
        {
            super(itemView);
            titleView = itemView.findViewById(R.id.playlist_row_title);
            stateView = itemView.findViewById(R.id.playlist_row_state);
            itemView.setOnClickListener(this);
            // Also makes the row long-clickable, so a long press opens its context menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is read when the tap happens, not when the row was bound. While an
            // update is waiting for layout it can be RecyclerView.NO_POSITION.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // The framework calls this each time the menu is about to show. The listener adds the
            // items for this position.
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
