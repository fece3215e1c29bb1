/*
 * Binds a list of artists to RecyclerView rows showing the name and a pluralised track count. The
 * caller's list is read by position on each bind, so the caller must notify the adapter after
 * changing it. With a listener, a row tap reports the holder's adapter position at the moment of
 * the tap.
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
import com.dallavan.musicplayer.model.Artist;

import java.util.List;

/**
 * Artist rows: name and track count. A null listener leaves taps to the caller's
 * RecyclerTouchListener.
 */
public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ArtistHolder> {

    private final Context mContext;
    /**
     * This is the caller's list object, not a copy; the item count and each bind read it directly.
     */
    private final List<Artist> mArtistList;
    private final RecyclerItemClickListener mListener;

    public ArtistAdapter(Context context, List<Artist> artistList, RecyclerItemClickListener listener) {
        mContext = context;
        mArtistList = artistList;
        mListener = listener;
    }

    @NonNull
    @Override
    public ArtistHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ArtistHolder(LayoutInflater.from(mContext).inflate(R.layout.item_artist, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ArtistHolder holder, int position) {
        Artist artist = mArtistList.get(position);
        holder.title.setText(artist.getTitle());
        // The count is given once to choose the plural form and once as the format argument, so 1
        // track uses the singular text.
        holder.count.setText(mContext.getResources().getQuantityString(
                R.plurals.adapter_song_count, artist.getNumOfTrack(), artist.getNumOfTrack()));
    }

    @Override
    public int getItemCount() {
        return mArtistList.size();
    }

    class ArtistHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView count;

        ArtistHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text_artist_title);
            count = itemView.findViewById(R.id.text_artist_count);
            if (mListener != null) {
                // The position comes from getBindingAdapterPosition at tap time and can be
                // NO_POSITION (-1) for a row that is being removed.
                itemView.setOnClickListener(v -> mListener.onItemClick(getBindingAdapterPosition()));
            }
        }
    }
}
