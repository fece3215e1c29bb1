/*
 * Loads every song on a background task, then filters the list by title as the user types, and a
 * tapped result starts playback as a one-song queue. mSongList holds the full loaded list and
 * mSongListFilter holds the rows on screen. The adapter is bound to mSongListFilter itself, so
 * each filter pass changes that list in place and then notifies the adapter. A row's more-action
 * button stores the row's index in mSearchPosition before opening the action dialog, and the
 * dialog callbacks read the song back through that index. Queue edits go straight to the shared
 * static fields of PlaybackHelper, and then MainActivity is asked to refresh its queue view.
 */
package com.dallavan.musicplayer.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.adapter.SongAdapter;
import com.dallavan.musicplayer.controller.PlaybackController;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.utils.BToast;
import com.dallavan.musicplayer.utils.DialogUtils;
import com.dallavan.musicplayer.utils.PlaybackHelper;
import com.dallavan.musicplayer.utils.SongUtils;
import com.dallavan.musicplayer.utils.Utils;
import com.dallavan.ringdroid.RingdroidEditActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for both the song-action dialog and the playlist picker, which this
 * fragment opens itself, so their answers arrive in the callback methods below.
 */
public class SearchFragment extends Fragment implements ChooseSongActionDialog.OnActionSelectedListener, ChoosePlaylistDialog.OnPlaylistSelectedListener {

    private SearchView searchView;
    private View loadingLayout;
    private View textNoSong;
    private RecyclerView mRvSongList;
    private SongAdapter mAdapter;
    /**
     * Every song returned by the load task; search always filters from this list, never from the
     * visible rows.
     */
    private List<Song> mSongList;
    /**
     * The visible rows. The same instance is handed to SongAdapter, so it must be cleared and
     * refilled rather than replaced, or the adapter would keep showing the old list.
     */
    private List<Song> mSongListFilter;
    /**
     * Index into mSongListFilter of the row whose action menu was last opened. If the filter
     * changes between opening the menu and picking an action, the same index points at a different
     * song.
     */
    private int mSearchPosition;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
        initViews(view);
        // Loading starts only after the views exist, because the task's pre and post steps toggle
        // loadingLayout, textNoSong and the recycler view. The thread-pool executor lets it run
        // alongside other AsyncTasks instead of waiting behind them on the default serial
        // executor.
        new GetListSongTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(view1 -> onBackPress());
    }

    private void initViews(View view) {
        searchView = view.findViewById(R.id.search);
        // Expanded at once, so the query field is open as soon as the screen shows.
        searchView.onActionViewExpanded();
        final SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only drops focus from the field; the filtering has already happened
                // on each text change.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The list is filtered on every change to the text, including deletions.
                search(newText);
                return true;
            }
        });

        loadingLayout = view.findViewById(R.id.loading_layout);
        textNoSong = view.findViewById(R.id.text_no_item);

        mRvSongList = view.findViewById(R.id.recycler_view);
        mRvSongList.setLayoutManager(new LinearLayoutManager(requireActivity()));

        mSongList = new ArrayList<>();
        mSongListFilter = new ArrayList<>();
        // Tapping a row calls selectSong with the row's index in the filtered list.
        mAdapter = new SongAdapter(getContext(), mSongListFilter, this::selectSong);
        mAdapter.setOnMoreActionListener(position -> {
            // Saved for the dialog callbacks below, because the dialog receives only the title and
            // a reference to this fragment.
            mSearchPosition = position;
            ChooseSongActionDialog.newInstance(mSongListFilter.get(position).getTitle(), false,
                    true, this)
                    .show(requireActivity().getSupportFragmentManager(), null);
        });
        mRvSongList.setAdapter(mAdapter);
    }

    /**
     * Rebuilds mSongListFilter from mSongList. A blank or whitespace-only query restores every
     * song; otherwise it keeps titles that contain the query, ignoring case. For example, the
     * query "LOVE" keeps "Lovesong" and "Glove" but drops "Move". An empty result hides the list
     * and shows the no-item text.
     */
    private void search(String text) {
        mSongListFilter.clear();
        if (text.trim().equals("")) {
            mSongListFilter.addAll(mSongList);
        } else {
            for (Song song : mSongList) {
                if (song.getTitle().toLowerCase()
                        .contains(text.toLowerCase())) {
                    mSongListFilter.add(song);
                }
            }
        }

        if (mSongListFilter.isEmpty()) {
            mRvSongList.setVisibility(View.GONE);
            textNoSong.setVisibility(View.VISIBLE);
        } else {
            mRvSongList.setVisibility(View.VISIBLE);
            textNoSong.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the whole shared queue with just the chosen song at position 0, with no playlist id
     * (-1), and records its id as the current song. It then starts playback, expands the player
     * panel and leaves the search screen.
     */
    private void selectSong(int position) {
        PlaybackHelper.SONG_PAUSE = false;
        PlaybackHelper.SONGS_LIST.clear();
        PlaybackHelper.SONGS_LIST.add(mSongListFilter.get(position));
        PlaybackHelper.SONG_POS = 0;
        PlaybackHelper.SONG_TYPE = 7;
        PlaybackHelper.SONG_LIST_ID = -1;
        PlaybackHelper.SONG_ID = mSongListFilter.get(position).getId();
        mAdapter.notifyDataSetChanged();

        PlaybackController.play(requireActivity());
        ((MainActivity) requireActivity()).setSlidingLayoutState(SlidingUpPanelLayout.PanelState.EXPANDED);
        // Leaves the search screen after the tap, so the user sees the expanded player over the
        // previous screen.
        onBackPress();
    }

    /**
     * Collapses the search view before popping the top back-stack entry.
     */
    private void onBackPress() {
        searchView.onActionViewCollapsed();
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Moves the chosen song to the slot just after the current one in the shared queue, and shows
     * a toast instead if the song is the current one. If the song is already queued, it is taken
     * out first. SONG_POS drops by one when the song sat before the current one, so SONG_POS still
     * names the same track. For example, with queue A B C D and SONG_POS 2 (C), choosing A removes
     * it, SONG_POS becomes 1, and A is inserted at index 2, giving B C A D.
     */
    @Override
    public void onPlayNext() {
        Song song = mSongListFilter.get(mSearchPosition);
        if (song.getId() == PlaybackHelper.SONG_ID) {
            BToast.show(requireActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }

        for (int i = 0; i < PlaybackHelper.SONGS_LIST.size(); i++) {
            if (PlaybackHelper.SONGS_LIST.get(i).getId() == song.getId()) {
                if (i < PlaybackHelper.SONG_POS) {
                    PlaybackHelper.SONG_POS--;
                }
                // Drops the shuffle entry holding the current last index, because the queue is
                // about to shrink by one and that index would no longer exist.
                PlaybackHelper.SHUFFLER_LIST.remove(Integer.valueOf(PlaybackHelper.SONGS_LIST.size() - 1));
                PlaybackHelper.SONGS_LIST.remove(i);
            }
        }
        // When the current song is last, SONG_POS + 1 equals the list size and the song is
        // appended at the end.
        PlaybackHelper.SONGS_LIST.add(PlaybackHelper.SONG_POS + 1, song);

        // Shift shuffle indices after the insertion point
        for (int i = 0; i < PlaybackHelper.SHUFFLER_LIST.size(); i++) {
            int x = PlaybackHelper.SHUFFLER_LIST.get(i);
            // A strict greater-than means entries at SONG_POS + 1 and beyond move up by one. For
            // example, with SONG_POS 1, an entry of 2 becomes 3 and still names the song that was
            // pushed along.
            if (x > PlaybackHelper.SONG_POS) {
                PlaybackHelper.SHUFFLER_LIST.set(i, x + 1);
            }
        }
        // The inserted song's index goes to the front of the shuffle list.
        PlaybackHelper.SHUFFLER_LIST.add(0, PlaybackHelper.SONG_POS + 1);
        ((MainActivity) requireActivity()).refreshQueueSong();
        BToast.show(requireActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
    }

    @Override
    public void onAddToQueue() {
        Song song = mSongListFilter.get(mSearchPosition);
        if (song.getId() == PlaybackHelper.SONG_ID) {
            BToast.show(requireActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }

        for (int i = 0; i < PlaybackHelper.SONGS_LIST.size(); i++) {
            if (PlaybackHelper.SONGS_LIST.get(i)
                    .getId() == song.getId()) {
                BToast.show(requireActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
                return;
            }
        }
        PlaybackHelper.SONGS_LIST.add(song);
        PlaybackHelper.SHUFFLER_LIST.add(PlaybackHelper.SONGS_LIST.size() - 1);
        ((MainActivity) requireActivity()).refreshQueueSong();
        BToast.show(requireActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
    }

    /**
     * The picker answers through onPlaylistSelected or onPlaylistExist below, both of which get
     * the song id passed here.
     */
    @Override
    public void onAddToPlaylist() {
        ChoosePlaylistDialog.newInstance(mSongListFilter.get(mSearchPosition).getId(), this)
                .show(requireActivity().getSupportFragmentManager(), null);
    }

    /**
     * On Android 6.0 (API 23) and later, writing the ringtone needs the write-settings permission.
     * Without it, the user is offered this app's settings page, and the ringtone is set afterwards
     * from onActivityResult. Older versions set it right away.
     */
    @Override
    public void onSetAsRingtone() {
        final Song curSong = mSongListFilter.get(mSearchPosition);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(requireActivity())) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
                alertDialogBuilder.setTitle(R.string.title_need_permissions);
                alertDialogBuilder.setMessage(R.string.msg_need_write_setting_permission);
                alertDialogBuilder.setPositiveButton(R.string.goto_settings, (dialog, which) -> {
                    final Intent intent = new Intent(
                            android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.parse("package:" + requireActivity().getPackageName()));
                    // Result handled in onActivityResult with request code 33
                    startActivityForResult(intent, 33);
                });
                alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                alertDialogBuilder.show();
                return;
            }
        }
        Utils.setRingtone(requireActivity(), curSong);
    }

    /**
     * Handles only request code 33; any other code, including 32 from onCut, goes to the
     * superclass. On return it checks the permission again and reads the row back through
     * mSearchPosition, with a bounds check in case the filtered list has changed size meanwhile.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 33) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(requireActivity())) {
                if (mSearchPosition >= 0 && mSearchPosition < mSongListFilter.size()) {
                    Utils.setRingtone(requireActivity(), mSongListFilter.get(mSearchPosition));
                }
            } else {
                // This branch runs when the user came back from settings without granting the
                // permission.
                Toast.makeText(requireActivity(), getResources().getString(R.string.write_settings_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSend() {
        Utils.shareAudioFile(requireActivity(), mSongListFilter.get(mSearchPosition).getPath());
    }

    @Override
    public void onDetails() {
        Song song = mSongListFilter.get(mSearchPosition);
        DialogUtils.showOneButtonDialog(requireActivity(), song.getTitle(),
                String.format("Artist: %s\nAlbum: %s\nPath: %s", song.getArtist(), song.getAlbum(), song.getPath()), null);
    }

    /**
     * Pauses playback if it is playing, then opens RingdroidEditActivity in edit mode on the
     * song's file path with request code 32. An exception while starting it is printed and
     * otherwise ignored.
     */
    @Override
    public void onCut() {
        if (!PlaybackHelper.SONG_PAUSE) {
            PlaybackController.pause(requireActivity());
        }
        String path = mSongListFilter.get(mSearchPosition).getPath();
        try {
            Intent intent = new Intent(requireActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("was_get_content_intent", false);
            intent.putExtra("file_name", path);
            startActivityForResult(intent, 32);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDelete() {
    }

    @Override
    public void onRename() {
    }

    /**
     * Asks before overwriting an existing playlist. On confirmation, the playlist's tracks are
     * deleted through SongUtils and then the song is added by the playlist's name.
     */
    @Override
    public void onPlaylistExist(final long playlistId, final String playlistName, final long songId) {
        DialogUtils.showTwoButtonDialog(requireActivity(),
                getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite),
                () -> {
                    SongUtils.deletePlaylistTracks(requireActivity(), playlistId);
                    SongUtils.addToPlaylist(requireActivity(), playlistName, songId);
                });
    }

    @Override
    public void onPlaylistSelected(String playlistName, long songId) {
        SongUtils.addToPlaylist(requireActivity(), playlistName, songId);
    }

    /**
     * Looks for the current SONG_ID among the visible rows and passes the first match to
     * notifySelectedSong. If the song is not shown, the whole list is notified instead.
     */
    public void notifySongChanged() {
        for (int i = 0; i < mSongListFilter.size(); i++) {
            if (mSongListFilter.get(i).getId() == PlaybackHelper.SONG_ID) {
                mAdapter.notifySelectedSong(i);
                return;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    public void deleteSong(Song song) {
        mSongList.remove(song);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Same lookup as notifySongChanged, but it does nothing when the current song is not among the
     * visible rows.
     */
    public void notifySongState() {
        for (int i = 0; i < mSongListFilter.size(); i++) {
            if (mSongListFilter.get(i).getId() == PlaybackHelper.SONG_ID) {
                mAdapter.notifySelectedSong(i);
                return;
            }
        }
    }

    /**
     * Static, and it reaches the fragment only through a WeakReference, so a load still running
     * does not hold a closed fragment in memory. Each step re-checks the reference and skips its
     * work once the reference has been cleared.
     */
    private static class GetListSongTask extends AsyncTask<Void, Void, List<Song>> {
        WeakReference<SearchFragment> mFragment;

        GetListSongTask(SearchFragment fragment) {
            this.mFragment = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            SearchFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.onPreExecute();
            }
        }

        @Override
        protected List<Song> doInBackground(Void... voids) {
            SearchFragment fragment = mFragment.get();
            if (fragment != null) {
                // Runs off the main thread. A null return, when the fragment is gone, is treated
                // by onPostExecute as no songs.
                return SongUtils.getSongList(fragment.getContext(), null);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            SearchFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.onPostExecute(songs);
            }
        }
    }

    /**
     * Hides the loading layout. For a null or empty result it shows the no-item text; otherwise it
     * fills both lists with the loaded songs and shows them unfiltered.
     */
    private void onPostExecute(List<Song> list) {
        loadingLayout.setVisibility(View.GONE);
        if (list == null || list.isEmpty()) {
            textNoSong.setVisibility(View.VISIBLE);
            return;
        }
        mRvSongList.setVisibility(View.VISIBLE);
        mSongList.clear();
        mSongList.addAll(list);

        mSongListFilter.clear();
        mSongListFilter.addAll(mSongList);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows only the loading layout while the list is being fetched.
     */
    private void onPreExecute() {
        loadingLayout.setVisibility(View.VISIBLE);
        mRvSongList.setVisibility(View.GONE);
        textNoSong.setVisibility(View.GONE);
    }
}
