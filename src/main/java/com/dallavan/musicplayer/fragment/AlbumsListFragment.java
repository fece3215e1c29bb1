/*
 * Lists every album on the device and lets the user open, shuffle, queue or re-art one.
 * BaseFragment drives loading: onPreExecute shows the spinner, doInBackground refills mAlbumList
 * on a worker thread, and onPostExecute shows either the list or the empty text. A tap opens
 * AlbumDetailFragment. A long press stores selectedPos and opens ChooseActionDialog, whose choices
 * come back through BaseFragment, which runs loadListSong off the main thread before calling
 * playShuffle or a queue action for that album. Changing art goes through an image picker with
 * request code 258.
 */
package com.dallavan.musicplayer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.adapter.AlbumAdapter;
import com.dallavan.musicplayer.listener.RecyclerTouchListener;
import com.dallavan.musicplayer.model.Album;
import com.dallavan.musicplayer.utils.ArtworkManager;
import com.dallavan.musicplayer.utils.BToast;
import com.dallavan.musicplayer.utils.FileUtils;
import com.dallavan.musicplayer.utils.ResizeImage;
import com.dallavan.musicplayer.utils.SongUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumsListFragment extends BaseFragment {

    /**
     * The same list instance is handed to AlbumAdapter, so clear and addAll here are shown once
     * the adapter is notified.
     */
    private List<Album> mAlbumList;
    private RecyclerView mRvAlbum;
    private AlbumAdapter mAdapter;
    private TextView textNoItem;
    private View loadingLayout;
    /**
     * Index into mAlbumList of the last long-pressed row; loadListSong, playShuffle and
     * onActivityResult all read it, and it is 0 before any long press.
     */
    private int selectedPos;

    public static AlbumsListFragment newInstance() {
        return new AlbumsListFragment();
    }

    @Override
    protected void initViews(View view) {
        mAlbumList = new ArrayList<>();
        mAdapter = new AlbumAdapter(getActivity(), mAlbumList, null);
        mRvAlbum = view.findViewById(R.id.recycler_view);
        mRvAlbum.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRvAlbum.setAdapter(mAdapter);

        mRvAlbum.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), mRvAlbum, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                selectAlbum(position);
            }

            @Override
            public void onLongClick(View view, int position) {
                // Stored before the dialog opens so that the later callbacks act on the pressed
                // album, not on one tapped afterwards.
                selectedPos = position;
                // Uses the dialog overload with TYPE_ALBUM, unlike the artist list, which passes only the
                // listener.
                ChooseActionDialog.newInstance(ChooseActionDialog.TYPE_ALBUM, AlbumsListFragment.this)
                        .show(requireActivity().getSupportFragmentManager(), null);
            }
        }));

        textNoItem = view.findViewById(R.id.text_no_item);
        loadingLayout = view.findViewById(R.id.loading_layout);
    }

    @Override
    protected void playShuffle() {
        // mSongList was filled by loadListSong in GetListSongTask before
        // BaseFragment.executeAction calls this.
        if (mSongList.isEmpty()) {
            BToast.show(requireContext(), R.string.song_list_empty, Toast.LENGTH_SHORT);
        } else {
            // 5 is the album type code, the same one AlbumDetailFragment passes to
            // MusicsListFragment.newInstance.
            SongUtils.playShuffle(getActivity(), mSongList, mAlbumList.get(selectedPos).getId(), 5);

            // Shows the full-screen ad on about half the calls, when the current millisecond count
            // is even.
            if (System.currentTimeMillis() % 2 == 0)
                ((MainActivity) requireActivity()).showFullAds();
        }
    }

    @Override
    protected void loadListSong() {
        mSongList.clear();
        // The album id is appended to ALBUM_SELECTION as text, so for id 42 the selection ends in
        // "42".
        mSongList.addAll(SongUtils.getSongList(getActivity(), MusicsListFragment.ALBUM_SELECTION + mAlbumList.get(selectedPos).getId()));
    }

    @Override
    protected void onPreExecute() {
        // Hides both the empty text and the list while loading, so a refresh never shows stale
        // rows under the spinner.
        textNoItem.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        mRvAlbum.setVisibility(View.GONE);
    }

    @Override
    protected void doInBackground() {
        // Runs off the main thread; cleared first, so a refresh replaces the albums already loaded.
        mAlbumList.clear();
        mAlbumList.addAll(SongUtils.getAllAlbums(getContext()));
    }

    @Override
    protected void onPostExecute() {
        loadingLayout.setVisibility(View.GONE);
        // When empty, the list stays hidden from onPreExecute and only the no_have_album message
        // shows.
        if (mAlbumList.isEmpty()) {
            textNoItem.setText(R.string.no_have_album);
            textNoItem.setVisibility(View.VISIBLE);
        } else {
            mRvAlbum.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads id and title from the tapped row, then adds the transaction to the back stack so the
     * detail toolbar's back arrow can return here.
     */
    private void selectAlbum(int position) {
        long albumId = mAlbumList.get(position).getId();
        String albumName = mAlbumList.get(position).getTitle();

        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, AlbumDetailFragment.newInstance(albumId, albumName));
        transaction.addToBackStack(null);
        transaction.commit();

        if (System.currentTimeMillis() % 2 == 0)
            ((MainActivity) requireActivity()).showFullAds();
    }

    @Override
    public void onDelete() {

    }

    @Override
    public void changeAlbumArt() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // 258: request code for picking a new album art image
        startActivityForResult(intent, 258);
    }

    @Override
    public void onRename() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code must match the 258 used in changeAlbumArt, and a cancelled pick is
        // ignored.
        if (requestCode == 258 && resultCode == Activity.RESULT_OK) {

            // The picked content Uri is turned into a file path and decoded with the screen width
            // in pixels as the target width.
            Uri imgUri = data.getData();
            String filePath = FileUtils.getPath(getContext(), imgUri);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            Bitmap artworkImage = new ResizeImage(getContext()).getBitmap(filePath, displayMetrics.widthPixels);

            // The artwork is written for the album at selectedPos. On success, only that row is
            // redrawn and MainActivity refreshes the queue; on failure, a toast is shown.
            if (ArtworkManager.writeArtwork(getContext(), artworkImage, mAlbumList.get(selectedPos).getId())) {
                mAdapter.notifyItemChanged(selectedPos);
                ((MainActivity) requireActivity()).refreshQueueSong();
            } else {
                BToast.show(getContext(), getString(R.string.msg_change_album_art_fail), Toast.LENGTH_SHORT);
            }
        }
    }
}
