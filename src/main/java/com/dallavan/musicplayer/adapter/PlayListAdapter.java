/*
 * Binds playlists to rows in one of two layouts, chosen by the type fixed at construction. A
 * single holder class serves both layouts and fills the count only where the inflated layout has
 * that view. The caller's list is read by position on each bind, and a tap reports the holder's
 * adapter position when a listener is given.
 */
package com.dallavan.musicplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.listener.RecyclerItemClickListener;
import com.dallavan.musicplayer.model.PlayList;

import java.util.List;

/**
 * Playlist rows. Type 1 (playlists tab): name and song count. Type 2 (choose-playlist dialog): a
 * compact row with the name. A non-null listener is called on tap.
 */
public class PlayListAdapter extends RecyclerView.Adapter<PlayListAdapter.PlayListHolder> {

    private final Context mContext;
    private final List<PlayList> mPlayLists;
    /**
     * Only the value 2 selects the compact layout; any other value, 1 included, gives the full
     * row.
     */
    private final int mType;
    private final RecyclerItemClickListener mListener;

    public PlayListAdapter(Context context, List<PlayList> playLists, int type, RecyclerItemClickListener listener) {
        mContext = context;
        mPlayLists = playLists;
        mType = type;
        mListener = listener;
    }

    @NonNull
    @Override
    public PlayListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The type is fixed for the adapter, so every row uses the same layout and a single view
        // type is enough.
        int layout = mType == 2 ? R.layout.item_playlist_small : R.layout.item_playlist;
        return new PlayListHolder(LayoutInflater.from(mContext).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PlayListHolder holder, int position) {
        PlayList playList = mPlayLists.get(position);
        holder.title.setText(playList.getTitle());
        // This check lets the same bind code serve both layouts without failing on the compact
        // row.
        if (holder.count != null) {
            holder.count.setText(mContext.getResources().getQuantityString(
                    R.plurals.adapter_song_count, playList.getNumOfSong(), playList.getNumOfSong()));
        }
    }

    @Override
    public int getItemCount() {
        return mPlayLists.size();
    }

    class PlayListHolder extends RecyclerView.ViewHolder {
        final TextView title;
        /**
         * Null in the compact row.
         */
        final TextView count;

        PlayListHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text_playlist_title);
            count = itemView.findViewById(R.id.text_playlist_count);
            if (mListener != null) {
                // The position is read at tap time and can be NO_POSITION (-1) for a row that is
                // being removed.
                itemView.setOnClickListener(v -> mListener.onItemClick(getBindingAdapterPosition()));
            }
        }
    }
}
