/*
 * Binds the caller's song list to rows showing the title, the artist, album art and a now-playing
 * mark. The mark comes from the static PlaybackHelper.SONG_ID and SONG_PAUSE values, read on each
 * bind; the matching row also records its position in mSelectedPos. When playback moves to another
 * song, callers call notifySelectedSong so the old row and the new one rebind. displayArt is
 * shared with AlbumAdapter. Row taps and the more button go to two separate listeners, and either
 * may be null.
 */
package com.dallavan.musicplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.listener.RecyclerItemClickListener;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.utils.PlaybackHelper;
import com.dallavan.musicplayer.utils.SongUtils;
import com.dallavan.musicplayer.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Song rows over the caller's own list object (callers change it in place and notify). The row of
 * PlaybackHelper.SONG_ID carries the play/pause mark. In a GridLayoutManager the rows use the grid
 * item layout.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongHolder> {

    /**
     * displayArt passes this array's length to Utils.getColorCode and uses the result as an index
     * here, so changing the array changes which placeholder a title gets.
     */
    static final int[] DEFAULT_ARTS = {R.drawable.default_art_0, R.drawable.default_art_1,
            R.drawable.default_art_2, R.drawable.default_art_3};

    private final Context mContext;
    private final List<Song> mSongList;
    private final RecyclerItemClickListener mListener;
    /**
     * Set after construction and null until setOnMoreActionListener is called; until then the more
     * button does nothing.
     */
    private RecyclerItemClickListener mMoreListener;
    /**
     * Last row drawn with the mark, so notifySelectedSong can clear it.
     */
    private int mSelectedPos = -1;

    public SongAdapter(Context context, List<Song> songList, RecyclerItemClickListener listener) {
        mContext = context;
        mSongList = songList;
        mListener = listener;
    }

    public void setOnMoreActionListener(RecyclerItemClickListener listener) {
        mMoreListener = listener;
    }

    /**
     * Redraws the row that had the mark and the row at position, which has it now.
     */
    public void notifySelectedSong(int position) {
        // This skips the -1 start value, a call for the row that already has the mark, and an old
        // index past the end; with the mark on 7 and the list now 5 rows long, nothing is redrawn
        // for it.
        if (mSelectedPos >= 0 && mSelectedPos != position && mSelectedPos < getItemCount()) {
            notifyItemChanged(mSelectedPos);
        }
        // Rebinding the row at position shows the mark only if its song matches SONG_ID; this
        // field only records which row to clear next time.
        mSelectedPos = position;
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public SongHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The RecyclerView itself is the parent here, and all rows share one view type, so each
        // new holder takes its layout from the current layout manager.
        boolean isGrid = parent instanceof RecyclerView
                && ((RecyclerView) parent).getLayoutManager() instanceof GridLayoutManager;
        View view = LayoutInflater.from(mContext)
                .inflate(isGrid ? R.layout.item_song_grid : R.layout.item_song, parent, false);
        return new SongHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SongHolder holder, int position) {
        Song song = mSongList.get(position);
        holder.title.setText(song.getTitle());
        holder.artist.setText(song.getArtist());
        displayArt(holder.art, song.getAlbumId(), song.getTitle());

        // Only the matching row writes mSelectedPos, so after a full rebind it holds that row's
        // position, or its old value if no row matches.
        if (song.getId() == PlaybackHelper.SONG_ID) {
            mSelectedPos = position;
            holder.playing.setVisibility(View.VISIBLE);
            // The icon and its spoken description both follow SONG_PAUSE, so they always describe
            // the same state.
            holder.playing.setImageResource(PlaybackHelper.SONG_PAUSE ? R.drawable.ic_pause : R.drawable.ic_play);
            holder.playing.setContentDescription(mContext.getString(PlaybackHelper.SONG_PAUSE
                    ? R.string.adapter_paused : R.string.adapter_playing));
        } else {
            // A recycled holder may have shown the mark for an earlier song, so it must be hidden
            // on every row that doesn't match.
            holder.playing.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mSongList.size();
    }

    /**
     * Loads the album art through the image loader; default_art_N, N from the title, stands in
     * while loading and where there is none.
     */
    static void displayArt(ImageView imageView, long albumId, String title) {
        // The same title always gives the same index, so a song keeps the same placeholder across
        // rebinds.
        int placeholder = DEFAULT_ARTS[Utils.getColorCode(title, DEFAULT_ARTS.length)];
        // One drawable covers loading, empty URI and failure, so missing art looks the same as art
        // that is still loading.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder)
                .build();
        // The art URI is built from the album id, and the image loader fetches it and sets it into
        // the view itself.
        ImageLoader.getInstance().displayImage(SongUtils.getArtUri(albumId).toString(), imageView, options);
    }

    class SongHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView artist;
        final ImageView art;
        final ImageView playing;

        SongHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text_song_title);
            artist = itemView.findViewById(R.id.text_song_artist);
            art = itemView.findViewById(R.id.img_song_art);
            playing = itemView.findViewById(R.id.img_song_playing);
            // The null check runs at tap time, so a null listener just ignores taps.
            itemView.setOnClickListener(v -> {
                if (mListener != null) mListener.onItemClick(getBindingAdapterPosition());
            });
            // The lookup result is used directly, so both item_song and item_song_grid must
            // contain a btn_song_more view.
            itemView.findViewById(R.id.btn_song_more).setOnClickListener(v -> {
                if (mMoreListener != null) mMoreListener.onItemClick(getBindingAdapterPosition());
            });
        }
    }
}
