/*
 * Binds a list of albums to RecyclerView rows, each showing the title, the artist, a pluralised
 * track count and album art. The art comes from SongAdapter.displayArt, keyed by the album id,
 * with a placeholder chosen from the title. Rows read the caller's list by position on every bind,
 * so the caller must notify the adapter after changing it. When a listener is given, a row tap
 * reports the holder's adapter position at the moment of the tap.
 */
package com.dallavan.musicplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.listener.RecyclerItemClickListener;
import com.dallavan.musicplayer.model.Album;

import java.util.List;

/**
 * Album rows: art, name, artist and track count. A null listener leaves taps to the caller's
 * RecyclerTouchListener.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumHolder> {

    private final Context mContext;
    /**
     * This is the caller's list object, not a copy; the item count and every bind read it
     * directly.
     */
    private final List<Album> mAlbumList;
    private final RecyclerItemClickListener mListener;

    public AlbumAdapter(Context context, List<Album> albumList, RecyclerItemClickListener listener) {
        mContext = context;
        mAlbumList = albumList;
        mListener = listener;
    }

    @NonNull
    @Override
    public AlbumHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AlbumHolder(LayoutInflater.from(mContext).inflate(R.layout.item_album, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AlbumHolder holder, int position) {
        Album album = mAlbumList.get(position);
        holder.title.setText(album.getTitle());
        holder.artist.setText(album.getArtist());
        // The track count is passed twice: first to choose the plural form, then as the format
        // argument, so 1 gets the singular text and 12 the plural.
        holder.count.setText(mContext.getResources().getQuantityString(
                R.plurals.adapter_song_count, album.getNumOfTracks(), album.getNumOfTracks()));
        // The album id takes the place of the song's album id that SongAdapter passes; the title
        // only picks the placeholder.
        SongAdapter.displayArt(holder.art, album.getId(), album.getTitle());
    }

    @Override
    public int getItemCount() {
        return mAlbumList.size();
    }

    class AlbumHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView artist;
        final TextView count;
        final ImageView art;

        AlbumHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text_album_title);
            artist = itemView.findViewById(R.id.text_album_artist);
            count = itemView.findViewById(R.id.text_album_count);
            art = itemView.findViewById(R.id.img_album_art);
            if (mListener != null) {
                // The position is read at tap time, so it follows any moves made since binding; it
                // can be NO_POSITION (-1) while the row is being removed.
                itemView.setOnClickListener(v -> mListener.onItemClick(getBindingAdapterPosition()));
            }
        }
    }
}
