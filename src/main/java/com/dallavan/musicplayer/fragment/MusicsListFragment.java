/*
 * Shows one collection of songs in a RecyclerView: favorites, history, a playlist, an artist's or
 * album's songs, a folder, or every song. GetListSongTask loads it off the main thread, choosing
 * the query from the listType read from the arguments in onCreate. Tapping a row or picking an
 * action copies the shown list into PlaybackHelper's static queue fields (SONGS_LIST,
 * SHUFFLER_LIST, SONG_POS, SONG_ID, SONG_TYPE, SONG_LIST_ID) before PlaybackController is called,
 * so those fields must be set first. Layout mode, sort keys and shuffle are kept in
 * SharedPreferences. mPosition carries the row chosen in the action dialog into the listener
 * callbacks that follow it.
 */
package com.dallavan.musicplayer.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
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
import com.dallavan.musicplayer.view.MyProgressDialog;
import com.dallavan.ringdroid.RingdroidEditActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as the listener for the toolbar menu, the per-song action dialog and the playlist
 * chooser; every song action callback works on mSongList at mPosition.
 */
public class MusicsListFragment extends Fragment implements Toolbar.OnMenuItemClickListener, ChooseSongActionDialog.OnActionSelectedListener, ChoosePlaylistDialog.OnPlaylistSelectedListener {
    /**
     * Bundle key for the list type; "title", "song_list_id" and "path" are the other argument
     * keys.
     */
    private static final String MUSIC_LIST = "music_list";
    /**
     * The numeric id is appended to these prefixes to form the selection passed to
     * SongUtils.getSongList; for example, ARTIST_SELECTION with id 12 gives "artist_id = 12".
     */
    public static final String ALBUM_SELECTION = "album_id = ";
    public static final String ARTIST_SELECTION = "artist_id = ";

    private RecyclerView mRvSongList;
    private SharedPreferences mPref;

    /**
     * Chooses the query in GetListSongTask; the default 0 falls through to the all-songs branch.
     */
    private int listType = 0;
    /**
     * Id of the playlist, artist or album shown. It is compared with PlaybackHelper.SONG_LIST_ID
     * to tell whether the current queue came from this list.
     */
    private long mSongListId;
    /**
     * Set in GetListSongTask.doInBackground to the same number as listType, or to 7 for all songs,
     * and copied into PlaybackHelper.SONG_TYPE when playback starts.
     */
    private int mSongType = 0;
    private String mTitle;
    /**
     * True means the linear layout; it is stored under "pref_is_grid" despite that key's name.
     */
    private boolean isList = false;
    private RecyclerView.LayoutManager mLayoutManager;
    private SongAdapter mAdapter;
    /**
     * The same list instance is given to every SongAdapter, so it is only changed in place (clear,
     * addAll, set, remove) and the adapter keeps seeing it.
     */
    private List<Song> mSongList;
    /**
     * Row whose more button was last tapped; each ChooseSongActionDialog callback reads the song
     * from here.
     */
    private int mPosition = 0;
    /**
     * Column count from resources, applied only when the grid is chosen from the menu; the first
     * layout built in setLayoutManager uses 2 columns.
     */
    private int numOfCols;

    private View textNoSong;
    private View loadingLayout;
    /*
    1. listType for Favorites
    2. listType for History
    3. listType for Playlist
    4. listType for Artist Detail
    5. listType for Album Detail
    8. listType for Folder
    Any other listType loads all songs.
     */
    private String folderPath = null;


    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; the
     * state comes from the arguments bundle instead.
     */
    public MusicsListFragment() {

    }
    /**
     * The detail screens put their song list into the activity's manager, so it must leave with
     * their view; else it stays there, and is saved and restored, without its container.
     */
    public static void removeFrom(FragmentActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment list = manager.findFragmentById(R.id.layout_list_song);
        // A commit after the manager has saved its state throws IllegalStateException, so removal
        // is skipped in that case.
        if (list != null && !manager.isStateSaved()) {
            manager.beginTransaction().remove(list).commit();
        }
    }

    /**
     * Without a path, "path" is absent from the bundle and folderPath reads back as null in
     * onCreate.
     */
    public static MusicsListFragment newInstance(int musics_list, String title, long songListId) {
        MusicsListFragment fragment = new MusicsListFragment();
        Bundle args = new Bundle();
        args.putInt(MUSIC_LIST, musics_list);
        args.putString("title", title);
        args.putLong("song_list_id", songListId);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * The folder path is kept in the Bundle with the rest, so it survives the fragment being
     * re-created from its arguments.
     */
    public static MusicsListFragment newInstance(int musics_list, String title, long songListId, String path) {
        MusicsListFragment fragment = new MusicsListFragment();
        Bundle args = new Bundle();
        args.putInt(MUSIC_LIST, musics_list);
        args.putString("title", title);
        args.putLong("song_list_id", songListId);
        args.putString("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, listType stays 0 and the fragment lists all songs.
        if (getArguments() != null) {
            mTitle = getArguments().getString("title");
            mSongListId = getArguments().getLong("song_list_id");
            listType = getArguments().getInt(MUSIC_LIST);
            folderPath = getArguments().getString("path");
        }
        mPref = Utils.getSharePreferences(getActivity());
        // The static shuffle flag is reloaded from preferences each time the fragment is created,
        // so it follows the last saved choice.
        PlaybackHelper.SONG_SHUFFLER = mPref.getBoolean("pref_shuffle", false);
        numOfCols = getResources().getInteger(R.integer.num_of_cols);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read before initViews because setLayoutManager there picks linear or grid from this
        // flag.
        isList = mPref.getBoolean("pref_is_grid", false);
        initViews(view);
    }

    private void loadViewMode() {
        isList = mPref.getBoolean("pref_is_grid", false);
    }

    public String getTitle(){
        return mTitle;
    }


    /**
     * Uses the thread pool executor rather than AsyncTask's default serial one, so the load does
     * not wait behind other tasks such as PrepareSongTask.
     */
    void refreshSongList() {
        new GetListSongTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces the first entry with the same id and redraws only that row; a song that is not
     * shown is ignored.
     */
    void refreshSongList(Song song){
        for (int i = 0; i < mSongList.size(); i++) {
            if (song.getId() == mSongList.get(i).getId()) {
                mSongList.set(i, song);
                mAdapter.notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Removes by equals from this list only; the playback queue in PlaybackHelper is left as it
     * is.
     */
    public void deleteSong(Song song){
        mSongList.remove(song);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Highlights the row of PlaybackHelper.SONG_ID; if that song is not in this list, the whole
     * list is redrawn instead.
     */
    public void notifySongChanged() {
        for (int i = 0; i < mSongList.size(); i++) {
            if (mSongList.get(i).getId() == PlaybackHelper.SONG_ID) {
                mAdapter.notifySelectedSong(i);
                return;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Same lookup as notifySongChanged, but does nothing when the current song is not shown.
     */
    public void notifySongState() {
        for (int i = 0; i < mSongList.size(); i++) {
            if (mSongList.get(i).getId() == PlaybackHelper.SONG_ID) {
                mAdapter.notifySelectedSong(i);
                return;
            }
        }
    }

    private void sortSongList(){
        SharedPreferences sharePreferences = Utils.getSharePreferences(getActivity());
        // The static sort keys are set just before the sort, so they are in place when
        // Collections.sort compares the songs.
        Song.sortBy = sharePreferences.getInt("pref_sort_by", 0);
        Song.sortOrder = sharePreferences.getInt("pref_sort_order", 0);
        Collections.sort(mSongList);
        mAdapter.notifyDataSetChanged();
    }

    protected void initViews(View view) {
        textNoSong = view.findViewById(R.id.text_no_item);
        mRvSongList = view.findViewById(R.id.rv_list_songs);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_list_musics);
        // The delete action clears play history, so it is shown only for listType 2.
        toolbar.getMenu().findItem(R.id.action_delete).setVisible(listType == 2);
        toolbar.setOnMenuItemClickListener(this);
        mSongList = new ArrayList<>();
        setLayoutManager(isList);
        // The adapter is built before the first load over the still empty mSongList; the more
        // button stores the row in mPosition before opening the action dialog.
        mAdapter = new SongAdapter(getContext(), mSongList, position -> selectSong(position));
        mAdapter.setOnMoreActionListener(position -> {
            this.mPosition = position;
            ChooseSongActionDialog.newInstance(mSongList.get(position).getTitle(), false, this).show(requireActivity().getSupportFragmentManager(), null);
        });
        mRvSongList.setAdapter(mAdapter);

        loadingLayout = view.findViewById(R.id.loading_layout);
        // First load; it runs again after a history clear or after the cutter saves a file.
        refreshSongList();
    }

    private void setLayoutManager(boolean isListLayout) {
        // Initiate List Layout.
        if (isListLayout) {
            mLayoutManager = new LinearLayoutManager(getActivity());
        } else
            mLayoutManager = new GridLayoutManager(getActivity(), 2);
        mRvSongList.setLayoutManager(mLayoutManager);
    }

    private void updateLayoutManager(boolean isListLayout) {
        // The chosen mode is saved first, and loadViewMode at the end syncs isList back from this
        // same preference.
        mPref.edit().putBoolean("pref_is_grid", isListLayout).apply();
        setLayoutManager(isListLayout);
        // Set span count in GridLayoutManager
        if (mLayoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayout = (GridLayoutManager) mLayoutManager;
            gridLayout.setSpanCount(numOfCols);
        }
        // A fresh adapter with the same listeners is attached after the layout manager changes; it
        // still shares mSongList.
        mAdapter = new SongAdapter(getContext(), mSongList, position -> selectSong(position));
        mAdapter.setOnMoreActionListener(position -> {
            this.mPosition = position;
            ChooseSongActionDialog.newInstance(mSongList.get(position).getTitle(), false, this).show(requireActivity().getSupportFragmentManager(), null);
        });
        mRvSongList.setAdapter(mAdapter);

        loadViewMode();
    }

    private void onDeleteSong(Song song) {
        // Deleting the playing song is refused; any other song needs a confirmation first.
        if (PlaybackHelper.SONG_ID == song.getId()) {
            BToast.show(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
        } else {
            DialogUtils.showTwoButtonDialog(getActivity(), getString(R.string.delete),
                    getString(R.string.msg_confirm_delete_song),
                    () -> executeDeleteSong(song));
        }
    }

    private void executeDeleteSong(Song song) {
        File fileToDelete = new File(song.getPath());
        // If the file is already gone, only its media store entry is removed and the failure toast
        // is still shown.
        if (fileToDelete.exists()) {
            if (fileToDelete.delete()) {
                Utils.removeMedia(requireActivity(), song.getId());
                // If the song is in the queue, its entry is removed and SONG_POS is lowered when
                // it was before the playing song, so it still points at the same track. For
                // example, deleting index 1 with SONG_POS 3 gives SONG_POS 2.
                for (int i = 0; i < PlaybackHelper.SONGS_LIST.size(); i++) {
                    if (song.getId() == PlaybackHelper.SONGS_LIST.get(i).getId()) {
                        // Casting to Integer makes remove drop the value equal to the old last
                        // index, not the element at that index; after the queue shrinks by one,
                        // that index no longer exists.
                        PlaybackHelper.SHUFFLER_LIST.remove((Integer) (PlaybackHelper.SONGS_LIST.size() - 1));
                        PlaybackHelper.SONGS_LIST.remove(i);

                        if (i < PlaybackHelper.SONG_POS)
                            PlaybackHelper.SONG_POS--;
                        break;
                    }
                }
                ((MainActivity) requireActivity()).refreshQueueSong();

                // The fragment list and adapter are updated only after the file delete succeeds.
                mSongList.remove(song);
                mAdapter.notifyDataSetChanged();
                BToast.show(getActivity(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
            } else
                BToast.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
        } else {
            Utils.removeMedia(requireActivity(), song.getId());
            BToast.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
        }
    }

    private void renameSong(Song song) {
        DialogUtils.showEditDialog(getActivity(), getString(R.string.rename), getString(R.string.msg_song_title_empty), newTitle -> {
            String path = song.getPath();
            // The new path keeps the folder and the extension. For example, "/music/a.mp3" renamed
            // to "b" becomes "/music/b.mp3".
            String extension = path.substring(path.lastIndexOf("."));
            String newPath = path.substring(0, path.lastIndexOf("/")) + "/" + newTitle + extension;
            File fileToRename = new File(path);
            File newFile = new File(newPath);
            // An existing file with the target name stops the rename before anything is changed.
            if (newFile.exists()) {
                BToast.show(getActivity(), R.string.song_available_in_playlist, Toast.LENGTH_SHORT);
                return;
            }

            if (fileToRename.renameTo(newFile)) {
                // On success the Song object is changed in place. The visible row at mPosition is
                // redrawn, the media store is told, and the matching queue entry is replaced so
                // the queue view shows the new title.
                song.setTitle(newTitle);
                song.setPath(newPath);
                mAdapter.notifyItemChanged(mPosition);
                Utils.updateMedia(requireContext(), song);

                for (int i = 0; i < PlaybackHelper.SONGS_LIST.size(); i++) {
                    if (song.getId() == PlaybackHelper.SONGS_LIST.get(i).getId()) {
                        PlaybackHelper.SONGS_LIST.set(i, song);
                        ((MainActivity) requireActivity()).refreshQueueSong();
                        break;
                    }
                }

                BToast.show(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
            } else
                BToast.show(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);

        });
    }

    public void playShuffle() {
        // An empty list only shows a toast; shuffle stays off and the queue is untouched.
        if (mSongList.isEmpty()) {
            BToast.show(getActivity(), getString(R.string.no_have_song), Toast.LENGTH_SHORT);
            return;
        }

        // Shuffle is turned on and saved. The queue is replaced by this list and the shuffle order
        // cleared before PlaybackController.playShuffle builds playback from it.
        PlaybackHelper.SONG_SHUFFLER = true;
        mPref.edit().putBoolean("pref_shuffle", true).apply();
        PlaybackHelper.SONGS_LIST.clear();
        PlaybackHelper.SONGS_LIST.addAll(mSongList);
        PlaybackHelper.SHUFFLER_LIST.clear();
        PlaybackHelper.SONG_TYPE = mSongType;
        PlaybackController.playShuffle(getActivity(), mSongListId, folderPath);
        ((MainActivity) requireActivity()).setSlidingLayoutState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    private void selectSong(int position) {
        // Out-of-range taps, such as a row tapped while a reload has emptied the list, are
        // ignored.
        if (position >= mSongList.size() || position < 0) return;
        // The full-screen ad is shown once, and the static flag is cleared so later taps skip it.
        if (MainActivity.showAd) {
            ((MainActivity) requireActivity()).showFullAds();
            MainActivity.showAd = false;
        }
        // Tapping the current song does nothing while it plays. If it is paused, playback resumes,
        // and the queue is first rebuilt from this list when it came from another list type or id.
        if (mSongList.get(position).getId() == PlaybackHelper.SONG_ID) {
            if (PlaybackHelper.SONG_PAUSE) {
                if ((PlaybackHelper.SONG_TYPE != mSongType) || (mSongListId != PlaybackHelper.SONG_LIST_ID)) {
                    PlaybackHelper.SONGS_LIST.clear();
                    PlaybackHelper.SONGS_LIST.addAll(mSongList);
                    PlaybackHelper.SONG_LIST_ID = mSongListId;
                    PlaybackHelper.SONG_POS = position;
                    PlaybackHelper.SONG_ID = mSongList.get(position).getId();
                    PlaybackHelper.SONG_TYPE = mSongType;

                    PlaybackHelper.SHUFFLER_LIST.clear();
                    // The shuffle order is rebuilt and the current position taken out of it by
                    // value.
                    PlaybackHelper.shuffleList();
                    PlaybackHelper.SHUFFLER_LIST.remove((Integer) position);
                    ((MainActivity) requireActivity()).refreshQueueSong();

                    PlaybackHelper.SONG_LIST_ID = mSongListId;
                    PlaybackHelper.PATH_FOLDER = folderPath;
                    PlaybackHelper.SONG_TYPE = mSongType;

                    // The queue origin and position are persisted under these keys.
                    SharedPreferences.Editor mEdit = mPref.edit();
                    mEdit.putLong("song_list_id", PlaybackHelper.SONG_LIST_ID);
                    mEdit.putString("path_folder", PlaybackHelper.PATH_FOLDER);
                    mEdit.putInt("song_pos", PlaybackHelper.SONG_POS);
                    mEdit.putInt("song_type", PlaybackHelper.SONG_TYPE);
                    mEdit.apply();
                }

                PlaybackController.play(getActivity());
            }

            return;
        }

        // Any other song goes through PrepareSongTask, which sets the queue on the main thread and
        // starts it.
        new PrepareSongTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_view_list:
                updateLayoutManager(true);
                return true;
            case R.id.menu_view_grid:
                updateLayoutManager(false);
                return true;
            // sortBy 0 pairs with the A–Z and Z–A items and 1 with the time items; sortOrder 0
            // pairs with A–Z and ascending, 1 with Z–A and descending.
            case R.id.menu_sort_by_az:
                sort(0, 0);
                return true;
            case R.id.menu_sort_by_za:
                sort(0, 1);
                return true;
            case R.id.menu_sort_order_time_asc:
                sort(1, 0);
                return true;
            case R.id.menu_sort_order_time_desc:
                sort(1, 1);
                return true;
            case R.id.action_delete:
                // History is kept as a single preference string, and an empty string means there
                // is nothing to delete.
                if (mPref.getString("pref_list_history", "").equals("")) {
                    BToast.show(getActivity(), R.string.msg_no_history, Toast.LENGTH_SHORT);
                } else {
                    showDeleteHistoryDialog();
                }
                return true;
            case R.id.action_search:
                // The search screen is added over content_layout and put on the back stack, so
                // Back returns to this list.
                requireActivity().getSupportFragmentManager().beginTransaction().add(R.id.content_layout, SearchFragment.newInstance()).addToBackStack(null).commit();
                return true;
            default:
                return false;
        }
    }

    private void sort(int sortBy, int sortOrder) {
        // apply updates the in-memory preferences at once, so sortSongList reads these values back
        // straight away.
        mPref.edit().putInt("pref_sort_by", sortBy).apply();
        mPref.edit().putInt("pref_sort_order", sortOrder).apply();
        sortSongList();
    }
    /**
     * Shows a progress dialog from onPreExecute until onPostExecute starts playback.
     */
    private class PrepareSongTask extends AsyncTask<Integer, Void, Void> {
        ProgressDialog dialog;
        int position = 0;

        @Override
        protected void onPreExecute() {
            dialog = MyProgressDialog.newInstance(MusicsListFragment.this.getActivity(), "Prepare song...");
            dialog.show();
        }

        /**
         * Only takes the position: the shared PlaybackHelper state and mSongList, which the UI
         * thread also reads and changes, are left to onPostExecute on the main thread.
         */
        @Override
        protected Void doInBackground(Integer... params) {
            position = params[0];
            return null;
        }

        /**
         * Sets up the queue on the main thread, then starts playback.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            // Guarded because the dialog may already have been dismissed.
            if (dialog.isShowing())
                dialog.dismiss();

            PlaybackHelper.SONGS_LIST.clear();
            PlaybackHelper.SONGS_LIST.addAll(mSongList);
            PlaybackHelper.SONG_LIST_ID = MusicsListFragment.this.mSongListId;
            PlaybackHelper.PATH_FOLDER = folderPath;
            // The pause flag is cleared before play so the new song starts playing.
            PlaybackHelper.SONG_PAUSE = false;
            PlaybackHelper.SONG_POS = position;
            // The position was checked in selectSong against the list as it was when the task was
            // started.
            PlaybackHelper.SONG_ID = MusicsListFragment.this.mSongList.get(position).getId();
            PlaybackHelper.SONG_TYPE = MusicsListFragment.this.mSongType;

            // The new song's row is highlighted before playback starts.
            MusicsListFragment.this.mAdapter.notifySelectedSong(position);

            PlaybackController.play(MusicsListFragment.this.getActivity());
        }
    }
    private void showDeleteHistoryDialog() {
        DialogUtils.showTwoButtonDialog(getActivity(), getString(R.string.delete_history),
                getString(R.string.msg_confirm_delete_history),
                () -> {
                    // Clearing the history string and reloading leaves a history list empty, which
                    // shows the no-song text.
                    mPref.edit().putString("pref_list_history", "").apply();
                    refreshSongList();
                    BToast.show(getActivity(), R.string.msg_delete_history_success, Toast.LENGTH_SHORT);
                });
    }

    /**
     * Loads the song list for listType off the main thread and swaps it into mSongList when done.
     */
    private class GetListSongTask extends AsyncTask<Void, Void, List<Song>> {

        @Override
        protected void onPreExecute() {
            // Both the list and the empty text are hidden while loading, and onPostExecute shows
            // the one that fits.
            loadingLayout.setVisibility(View.VISIBLE);
            mRvSongList.setVisibility(View.GONE);
            textNoSong.setVisibility(View.GONE);
        }

        @Override
        protected List<Song> doInBackground(Void... params) {
            switch (listType) {
                case 1:
                    mSongType = 1;
                    return SongUtils.getListFavorites(getContext());
                case 2:
                    mSongType = 2;
                    return SongUtils.getListHistory(getContext());
                case 3:
                    mSongType = 3;
                    return SongUtils.getSongListOfPlaylist(getContext(), mSongListId);
                case 4:
                    mSongType = 4;
                    return SongUtils.getSongList(getContext(), ARTIST_SELECTION + mSongListId);
                case 5:
                    mSongType = 5;
                    return SongUtils.getSongList(getContext(), ALBUM_SELECTION + mSongListId);
                // Case 8 lists the songs under folderPath, which is set only by the four-argument
                // newInstance.
                case 8:
                    mSongType = 8;
                    return SongUtils.getSongListOfFolder(getContext(), folderPath);
                default:
                    // All songs use song type 7, not the listType value.
                    mSongType = 7;
                    return SongUtils.getSongList(getContext(), null);
            }
        }

        @Override
        protected void onPostExecute(List<Song> songList) {
            loadingLayout.setVisibility(View.GONE);
            // On an empty result, mSongList is emptied too and the list view stays hidden.
            if (songList == null || songList.isEmpty()) {
                mSongList.clear();
                mAdapter.notifyDataSetChanged();
                textNoSong.setVisibility(View.VISIBLE);
            } else {
                // The list view is shown only when there are songs.
                mRvSongList.setVisibility(View.VISIBLE);
                mSongList.clear();
                mSongList.addAll(songList);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPlayNext() {
        // Moves the song right after the playing one. For example, with queue [A,B,C,D], SONG_POS
        // 2 and song A: A is removed, SONG_POS becomes 1, and A is inserted at 2, giving
        // [B,C,A,D].
        Song song = mSongList.get(mPosition);

        // The playing song cannot be queued after itself.
        if (song.getId() == PlaybackHelper.SONG_ID) {
            BToast.show(getActivity(), R.string.msg_not_add_play_next,
                    Toast.LENGTH_SHORT);
        } else {
            for (int i = 0; i < PlaybackHelper.SONGS_LIST.size(); i++) {
                if (PlaybackHelper.SONGS_LIST.get(i).getId() == song.getId()) {
                    if (i < PlaybackHelper.SONG_POS)
                        PlaybackHelper.SONG_POS--;
                    PlaybackHelper.SHUFFLER_LIST.remove((Integer) (PlaybackHelper.SONGS_LIST.size() - 1));
                    PlaybackHelper.SONGS_LIST.remove(i);
                }
            }
            PlaybackHelper.SONGS_LIST.add(PlaybackHelper.SONG_POS + 1, song);

            // Shuffle indexes after the insertion point move up by one to match the songs pushed
            // back by the insert.
            for (int i = 0; i < PlaybackHelper.SHUFFLER_LIST.size(); i++) {
                if (PlaybackHelper.SHUFFLER_LIST.get(i) > PlaybackHelper.SONG_POS)
                    PlaybackHelper.SHUFFLER_LIST.set(i, PlaybackHelper.SHUFFLER_LIST.get(i) + 1);
            }

            // The new index is also put first in the shuffle order.
            PlaybackHelper.SHUFFLER_LIST.add(0, PlaybackHelper.SONG_POS + 1);
            ((MainActivity) requireActivity()).refreshQueueSong();
            BToast.show(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
            // Shows a full-screen ad when the current millisecond count is even, so about half the
            // time.
            if (System.currentTimeMillis() % 2 == 0) {
                ((MainActivity) requireActivity()).showFullAds();
            }
        }
    }

    @Override
    public void onAddToQueue() {
        Song song = mSongList.get(mPosition);
        // The playing song and songs already in the queue are refused with a toast.
        if (song.getId() == PlaybackHelper.SONG_ID) {
            BToast.show(getActivity(), R.string.msg_not_add_play_next,
                    Toast.LENGTH_SHORT);
            return ;
        }
        for (int i = 0; i < PlaybackHelper.SONGS_LIST.size(); i++) {
            if (PlaybackHelper.SONGS_LIST.get(i).getId() == song.getId()) {
                BToast.show(getActivity(), R.string.msg_song_in_queue,
                        Toast.LENGTH_SHORT);
                return;
            }
        }
        // The song is appended, and its new last index is added to the shuffle order.
        PlaybackHelper.SONGS_LIST.add(song);
        PlaybackHelper.SHUFFLER_LIST.add(PlaybackHelper.SONGS_LIST.size() - 1);
        ((MainActivity) requireActivity()).refreshQueueSong();
        BToast.show(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showFullAds();
        }
    }

    @Override
    public void onAddToPlaylist() {
        // Passes this fragment as the listener, so the choice comes back to onPlaylistSelected or
        // onPlaylistExist.
        ChoosePlaylistDialog.newInstance(mSongList.get(mPosition).getId(), this).show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onSetAsRingtone() {
        // From API 23, setting a ringtone needs the write-settings grant, checked with canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getActivity())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.title_need_permissions);
                builder.setMessage(R.string.msg_need_write_setting_permission);
                builder.setPositiveButton(R.string.goto_settings, (dialog, which) -> {
                    // Opens the system write-settings screen for this package; request code 33
                    // brings the answer back to onActivityResult.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.parse("package:" + requireActivity().getPackageName()));
                    startActivityForResult(intent, 33);
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            } else {
                Utils.setRingtone(getActivity(), mSongList.get(mPosition));
            }
        } else {
            Utils.setRingtone(getActivity(), mSongList.get(mPosition));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 33) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(getActivity())) {
                    // The grant is checked again, and mPosition is bounds-checked because the list
                    // may have reloaded while the settings screen was open.
                    if (mPosition >= 0 && mPosition < mSongList.size())
                        Utils.setRingtone(getActivity(), mSongList.get(mPosition));
                } else
                    Toast.makeText(getActivity(), getResources().getString(R.string.write_settings_permission_denied), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 32 && resultCode == Activity.RESULT_OK) {
            // The cutter saved a new song.
            refreshSongList();
        } else {
            // Other request codes, and a cutter result other than RESULT_OK, go to the superclass.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onSend() {
        Utils.shareAudioFile(getActivity(), mSongList.get(mPosition).getPath());
    }

    @Override
    public void onDetails() {
        Song song = mSongList.get(mPosition);
        // Shows artist, album and path as fixed-label lines in a one-button dialog.
        DialogUtils.showOneButtonDialog(getActivity(), song.getTitle(),
                String.format("Artist: %s\nAlbum: %s\nPath: %s", song.getArtist(), song.getAlbum(), song.getPath()),
                null);
    }

    @Override
    public void onRename() {
        Song song = mSongList.get(mPosition);
        // The playing song cannot be renamed.
        if (song.getId() == PlaybackHelper.SONG_ID) {
            BToast.show(requireContext(), R.string.msg_rename_playing_song, Toast.LENGTH_SHORT);
        } else {
            renameSong(song);
        }
    }

    @Override
    public void onDelete() {
        onDeleteSong(mSongList.get(mPosition));
    }

    @Override
    public void onCut() {
        // Playback is paused before the editor opens the file.
        if (!PlaybackHelper.SONG_PAUSE)
            PlaybackController.pause(getActivity());
        String path = mSongList.get(mPosition).getPath();

        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("was_get_content_intent", false);
            intent.putExtra("file_name", path);
            // Request code 32 makes onActivityResult reload the list when the editor returns
            // RESULT_OK.
            startActivityForResult(intent, 32);
            ((MainActivity) requireActivity()).showFullAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPlaylistExist(long playlistId,
                                String playlistName, long songId) {
        // On confirmation every track of the existing playlist is deleted before the song is
        // added, so the playlist is left with just this song.
        DialogUtils.showTwoButtonDialog(getActivity(), getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite), () -> {
                    SongUtils.deletePlaylistTracks(getActivity(), playlistId);
                    SongUtils.addToPlaylist(getActivity(), playlistName, songId);
                });
    }

    @Override
    public void onPlaylistSelected(String playlistName, long songId) {
        // The ad is shown only when the song was added.
        if (SongUtils.addToPlaylist(getActivity(), playlistName, songId)) {
            ((MainActivity) requireActivity()).showFullAds();
        }
    }
}
