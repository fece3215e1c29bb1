/*
 * Shows the device's playlists in a list and handles actions on them. The list is filled in three
 * steps: onPreExecute shows the loading view, doInBackground refills mPlaylist, and onPostExecute
 * shows either the list or an empty message. A tap opens the playlist's detail screen. A long
 * press stores its index in selectedPos and opens the action dialog, and shuffle, song loading,
 * rename and delete all then work on the playlist at selectedPos.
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
import com.dallavan.musicplayer.adapter.PlayListAdapter;
import com.dallavan.musicplayer.listener.RecyclerTouchListener;
import com.dallavan.musicplayer.model.PlayList;
import com.dallavan.musicplayer.utils.BToast;
import com.dallavan.musicplayer.utils.DialogUtils;
import com.dallavan.musicplayer.utils.SongUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The song list mSongList and the three loading steps come from BaseFragment.
 */
public class PlayListFragment extends BaseFragment {

    private RecyclerView mRvPlaylist;
    private PlayListAdapter mAdapter;
    private List<PlayList> mPlaylist;
    /**
     * Index into mPlaylist of the playlist last long-pressed. It starts at 0, so the methods that
     * read it need at least one playlist.
     */
    private int selectedPos;
    private TextView textNoItem;
    private View loadingLayout;

    public static PlayListFragment newInstance() {
        return new PlayListFragment();
    }

    @Override
    protected void initViews(View rootView) {
        mPlaylist = new ArrayList<>();
        // The adapter holds the same list object that doInBackground clears and refills, so a
        // notifyDataSetChanged call is enough to show new contents.
        mAdapter = new PlayListAdapter(getActivity(), mPlaylist, 1, null);

        mRvPlaylist = rootView.findViewById(R.id.recycler_view);
        mRvPlaylist.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRvPlaylist.setAdapter(mAdapter);
        mRvPlaylist.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), mRvPlaylist, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                selectPlaylist(position);
            }

            @Override
            public void onLongClick(View view, int position) {
                selectedPos = position;

                // The dialog is given this fragment, so its choices come back to methods here that
                // read the selectedPos just stored.
                ChooseActionDialog.newInstance(ChooseActionDialog.TYPE_PLAYLIST, PlayListFragment.this)
                        .show(requireActivity().getSupportFragmentManager(), null);
            }
        }));

        textNoItem = rootView.findViewById(R.id.text_no_item);
        loadingLayout = rootView.findViewById(R.id.loading_layout);
    }

    @Override
    protected void playShuffle() {
        // mSongList is expected to be filled already, by loadListSong, for the same selectedPos.
        if (mSongList.isEmpty()) {
            BToast.show(requireContext(), R.string.song_list_empty, Toast.LENGTH_SHORT);
            return;
        }

        SongUtils.playShuffle(getActivity(), mSongList, mPlaylist.get(selectedPos).getId(), 3);

        // The full-screen ad shows only when the current millisecond count is even, which is about
        // half the time.
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showFullAds();
        }
    }

    @Override
    protected void loadListSong() {
        // The old songs are cleared first, so songs from the previously selected playlist do not
        // stay in the list.
        mSongList.clear();

        mSongList.addAll(SongUtils.getSongListOfPlaylist(getActivity(), mPlaylist.get(selectedPos).getId()));
    }

    @Override
    protected void onPreExecute() {
        textNoItem.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        mRvPlaylist.setVisibility(View.GONE);
    }

    @Override
    protected void doInBackground() {
        // Clearing before adding keeps a reload from listing each playlist twice.
        mPlaylist.clear();
        mPlaylist.addAll(SongUtils.getPlaylists(getContext()));
    }

    @Override
    protected void onPostExecute() {
        // Only one of the empty message and the list becomes visible, because onPreExecute hid
        // both.
        loadingLayout.setVisibility(View.GONE);

        if (mPlaylist.isEmpty()) {
            textNoItem.setText(R.string.no_have_playlist);
            textNoItem.setVisibility(View.VISIBLE);
        } else {
            mRvPlaylist.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void selectPlaylist(int position) {
        // The id and title go to the detail fragment as arguments, so it can load the songs and
        // set its title without this list.
        long playlistId = mPlaylist.get(position).getId();
        String playlistName = mPlaylist.get(position).getTitle();

        FragmentTransaction ft = requireActivity().getSupportFragmentManager()
                .beginTransaction();
        ft.replace(R.id.content_layout, PlaylistDetailFragment.newInstance(playlistId, playlistName));
        // Putting the transaction on the back stack lets the back button return to this list.
        ft.addToBackStack(null);
        ft.commit();

        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showFullAds();
        }
    }

    @Override
    public void changeAlbumArt() {

    }

    @Override
    public void onRename() {
        DialogUtils.showEditDialog(getContext(), getString(R.string.rename), getString(R.string.msg_song_title_empty), (newName) -> {
            // The name check is exact and case-sensitive, and it includes the selected playlist,
            // so renaming a playlist to its current name is rejected as existing.
            for (PlayList element : mPlaylist) {
                if (element.getTitle().equals(newName)) {
                    BToast.show(getContext(), R.string.playlist_exist, Toast.LENGTH_SHORT);
                    return;
                }
            }

            // A result above zero counts as success. Only then is the title in memory updated, so
            // the list changes without a reload.
            if (SongUtils.renamePlaylist(getContext(), mPlaylist.get(selectedPos).getId(), newName) > 0) {
                mPlaylist.get(selectedPos).setTitle(newName);
                mAdapter.notifyDataSetChanged();
                BToast.show(getContext(), getString(R.string.msg_rename_playlist_success), Toast.LENGTH_SHORT);
            } else {
                BToast.show(getContext(), getString(R.string.msg_rename_playlist_failed), Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onDelete() {
        DialogUtils.showTwoButtonDialog(getActivity(),
                getString(R.string.delete),
                getString(R.string.msg_confirm_delete_playlist),
                () -> {
                    if (SongUtils.deletePlaylist(getActivity(), mPlaylist.get(selectedPos).getId()) > 0) {
                        // After the removal, selectedPos points at the next playlist, or past the
                        // end if the last one was deleted.
                        mPlaylist.remove(selectedPos);
                        mAdapter.notifyDataSetChanged();
                        // With the last playlist gone, the no-playlist message shows as after a load.
                        if (mPlaylist.isEmpty()) {
                            textNoItem.setText(R.string.no_have_playlist);
                            textNoItem.setVisibility(View.VISIBLE);
                        }
                        BToast.show(getActivity(), getString(R.string.msg_delete_playlist_success), Toast.LENGTH_SHORT);
                    } else {
                        BToast.show(getActivity(), getString(R.string.msg_delete_playlist_failed), Toast.LENGTH_SHORT);
                    }
                });
    }
}
