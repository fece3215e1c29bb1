/*
 * Lists every artist and lets the user open one or act on all of an artist's songs. BaseFragment
 * runs the load through onPreExecute, doInBackground and onPostExecute, which refill mArtistList
 * and toggle the spinner, list and empty text. A tap opens ArtistDetailFragment. A long press
 * records selectedPos and opens ChooseActionDialog, after which BaseFragment calls loadListSong on
 * a worker thread and then playShuffle, play next or add to queue for that artist's songs.
 */
package com.dallavan.musicplayer.fragment;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.adapter.ArtistAdapter;
import com.dallavan.musicplayer.listener.RecyclerTouchListener;
import com.dallavan.musicplayer.model.Artist;
import com.dallavan.musicplayer.utils.BToast;
import com.dallavan.musicplayer.utils.SongUtils;

import java.util.ArrayList;
import java.util.List;

public class ArtistsListFragment extends BaseFragment {

    /**
     * Shared with ArtistAdapter through the reference set in initViews, so refilling it and
     * notifying the adapter updates the rows.
     */
    private List<Artist> mArtistList = new ArrayList<>();
    private RecyclerView mRvArtist;
    private ArtistAdapter mAdapter;
    private TextView textNoItem;
    private View loadingLayout;
    /**
     * Row of the last long press; loadListSong and playShuffle both look the artist up by it, and
     * it is 0 until the first long press.
     */
    private int selectedPos;

    public static ArtistsListFragment newInstance() {
        return new ArtistsListFragment();
    }

    @Override
    protected void initViews(View view) {
        mArtistList = new ArrayList<>();
        mAdapter = new ArtistAdapter(getActivity(), mArtistList, null);
        mRvArtist = view.findViewById(R.id.recycler_view);
        mRvArtist.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRvArtist.setAdapter(mAdapter);

        mRvArtist.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), mRvArtist, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                selectArtist(position);
            }

            @Override
            public void onLongClick(View view, int position) {
                // Recorded before the dialog opens so the chosen action applies to the pressed
                // artist.
                selectedPos = position;
                ChooseActionDialog.newInstance(ArtistsListFragment.this)
                        .show(requireActivity().getSupportFragmentManager(), null);
            }
        }));

        textNoItem = view.findViewById(R.id.text_no_item);
        loadingLayout = view.findViewById(R.id.loading_layout);
    }

    @Override
    protected void playShuffle() {
        // mSongList is filled by loadListSong just before this is reached through
        // BaseFragment.executeAction.
        if (mSongList.isEmpty()) {
            BToast.show(requireContext(), R.string.song_list_empty, Toast.LENGTH_SHORT);
        } else {
            // 4 is the artist type code, matching the one ArtistDetailFragment passes to
            // MusicsListFragment.
            SongUtils.playShuffle(getActivity(), mSongList, mArtistList.get(selectedPos).getId(), 4);

            // The full-screen ad appears only when the current millisecond count is even, roughly
            // every other call.
            if (System.currentTimeMillis() % 2 == 0)
                ((MainActivity) requireActivity()).showFullAds();
        }
    }

    @Override
    protected void loadListSong() {
        mSongList.clear();
        // The artist id is appended as text to ARTIST_SELECTION to build the query selection.
        mSongList.addAll(SongUtils.getSongList(getActivity(), MusicsListFragment.ARTIST_SELECTION + mArtistList.get(selectedPos).getId()));
    }

    @Override
    public void onDelete() {

    }

    @Override
    public void changeAlbumArt() {

    }

    @Override
    public void onRename() {

    }

    @Override
    protected void onPreExecute() {
        // Hides the previous list and the empty text while the worker thread reloads.
        textNoItem.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        mRvArtist.setVisibility(View.GONE);
    }

    @Override
    protected void doInBackground() {
        // Cleared first, so a refresh replaces the earlier results.
        mArtistList.clear();
        mArtistList.addAll(SongUtils.getAllArtists(getContext()));
    }

    @Override
    protected void onPostExecute() {
        loadingLayout.setVisibility(View.GONE);
        // An empty result leaves the list hidden and shows the no_have_artist text.
        if (mArtistList.isEmpty()) {
            textNoItem.setText(R.string.no_have_artist);
            textNoItem.setVisibility(View.VISIBLE);
        } else {
            mRvArtist.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the artist's detail and adds the transaction to the back stack so the detail's back
     * arrow returns here.
     */
    private void selectArtist(int position) {
        long artistId = mArtistList.get(position).getId();
        String artistName = mArtistList.get(position).getTitle();

        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, ArtistDetailFragment.newInstance(artistId, artistName));
        transaction.addToBackStack(null);
        transaction.commit();

        // The same even-millisecond check gives about a one-in-two chance of a full-screen ad.
        if (System.currentTimeMillis() % 2 == 0)
            ((MainActivity) requireActivity()).showFullAds();
    }
}
