/*
 * Base for the album and artist lists. It inflates a shared layout, lets the subclass bind its
 * views, then loads data on the thread pool through LoadAsyncTask, which calls the subclass hooks
 * onPreExecute, doInBackground and onPostExecute on the main, worker and main threads in turn.
 * Actions chosen in ChooseActionDialog go through GetListSongTask: it shows a waiting dialog, runs
 * loadListSong on a worker thread to fill mSongList, then dismisses the dialog and dispatches
 * executeAction with the action code. Both tasks hold the fragment through a WeakReference and
 * skip their steps once it has been collected.
 */
package com.dallavan.musicplayer.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.utils.BToast;
import com.dallavan.musicplayer.utils.SongUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends Fragment implements ChooseActionDialog.OnActionSelectedListener {

    /**
     * Songs of the currently selected item; created in onViewCreated and refilled by each
     * subclass's loadListSong.
     */
    protected List<Song> mSongList;

    protected abstract void initViews(View view);

    protected abstract void playShuffle();

    protected abstract void loadListSong();

    protected abstract void onPreExecute();

    protected abstract void doInBackground();

    protected abstract void onPostExecute();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlists, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);

        // Created after initViews, so a subclass must not use mSongList inside initViews.
        mSongList = new ArrayList<>();
        // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        new LoadAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 4097: play next, 4098: add to queue, 4105: play shuffle
    private void executeAction(int actionCode) {
        // Every case first checks for a null or empty song list and shows no_have_song instead of
        // acting; any other code does nothing.
        switch (actionCode) {
            case 4098:
                if (mSongList == null || mSongList.isEmpty()) {
                    BToast.show(getActivity(), getString(R.string.no_have_song), Toast.LENGTH_SHORT);
                } else {
                    SongUtils.addToQueue(getActivity(), mSongList);
                }
                break;
            case 4097:
                if (mSongList == null || mSongList.isEmpty()) {
                    BToast.show(getActivity(), getString(R.string.no_have_song), Toast.LENGTH_SHORT);
                } else {
                    SongUtils.playNext(getActivity(), mSongList);
                }
                break;
            case 4105:
                if (mSongList == null || mSongList.isEmpty()) {
                    BToast.show(getActivity(), getString(R.string.no_have_song), Toast.LENGTH_SHORT);
                } else {
                    playShuffle();
                }
                break;
        }
    }

    @Override
    public void onPlayShuffle() {
        // The song list is reloaded for the current selectedPos before each action, so the result
        // follows the latest long press.
        new GetListSongTask(this, 4105).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPlayNext() {
        new GetListSongTask(this, 4097).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAddToQueue() {
        new GetListSongTask(this, 4098).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reruns the whole load; subclasses clear their lists in doInBackground, so the new results
     * replace the old ones.
     */
    public void refresh() {
        new LoadAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Static with a WeakReference, so a pending task does not keep a closed fragment in memory.
     */
    private static class GetListSongTask extends AsyncTask<Void, Void, Void> {

        WeakReference<BaseFragment> mFragment;
        ProgressDialog progressDialog;
        int actionCode;

        GetListSongTask(BaseFragment fragment, int actionCode) {
            this.actionCode = actionCode;
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mFragment.get() != null) {
                // The waiting dialog is shown only while the fragment is still reachable.
                progressDialog = new ProgressDialog(mFragment.get().getActivity());
                progressDialog.setMessage(mFragment.get().getString(R.string.dialog_waiting));
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // loadListSong runs on the worker thread, so it must not touch views.
            if (mFragment.get() != null)
                mFragment.get().loadListSong();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog.isShowing()) progressDialog.dismiss();

            // The action runs on the main thread after the dialog closes, and only if the fragment
            // still exists.
            if (mFragment.get() != null)
                mFragment.get().executeAction(actionCode);
        }
    }

    /**
     * Forwards the three AsyncTask stages to the fragment's abstract hooks, so subclasses never
     * handle threads themselves.
     */
    private static class LoadAsyncTask extends AsyncTask<Void, Void, Void> {

        WeakReference<BaseFragment> mFragment;

        LoadAsyncTask(BaseFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            if (mFragment.get() != null)
                mFragment.get().onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mFragment.get() != null)
                mFragment.get().doInBackground();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mFragment.get() != null) {
                mFragment.get().onPostExecute();
            }
        }
    }
}
