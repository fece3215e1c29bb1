/*
 * Lists the folders saved in a folder preferences file, each with its song count, and opens a
 * folder's detail screen when it is tapped. doInBackground rebuilds the folder list from the
 * preference entries. onPreExecute and onPostExecute switch between the loading view, the empty
 * message and the list. A long press records the position and opens ChooseActionDialog with this
 * fragment as the listener. playShuffle and loadListSong then act on the recorded folder.
 */
package com.dallavan.musicplayer.fragment;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.adapter.FolderAdapter;
import com.dallavan.musicplayer.listener.RecyclerTouchListener;
import com.dallavan.musicplayer.model.Folder;
import com.dallavan.musicplayer.utils.BToast;
import com.dallavan.musicplayer.utils.SongUtils;
import com.dallavan.musicplayer.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Displays a list of folders on the user's device.
 */
public class FoldersListFragment extends BaseFragment {

    /**
     * The same list object is given to FolderAdapter. Refilling it and calling
     * notifyDataSetChanged updates the rows.
     */
    private List<Folder> mFolderList;
    private FolderAdapter mAdapter;
    private RecyclerView mRvFolder;
    private TextView textNoItem;
    private View loadingLayout;
    /**
     * Position of the last long-pressed folder. It stays 0 until a long press sets it.
     */
    private int selectedPos;

    public FoldersListFragment() {
        // Required empty public constructor
    }

    public static FoldersListFragment newInstance() {
        return new FoldersListFragment();
    }

    @Override
    protected void initViews(View rootView) {
        mFolderList = new ArrayList<>();
        mAdapter = new FolderAdapter(getActivity(), mFolderList, null);

        mRvFolder = rootView.findViewById(R.id.recycler_view);
        mRvFolder.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRvFolder.setAdapter(mAdapter);

        mRvFolder.addOnItemTouchListener(
                new RecyclerTouchListener(getActivity(), mRvFolder, new RecyclerTouchListener.ClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        selectFolder(position);
                    }

                    @Override
                    public void onLongClick(View view, int position) {
                        selectedPos = position;
                        // No type is given, so the dialog offers only shuffle, play next and add
                        // to queue.
                        ChooseActionDialog.newInstance(FoldersListFragment.this)
                                .show(requireActivity().getSupportFragmentManager(), null);
                    }
                }));

        textNoItem = rootView.findViewById(R.id.text_no_item);
        loadingLayout = rootView.findViewById(R.id.loading_layout);
    }

    /**
     * pos indexes mFolderList. After the transaction, a full-screen ad is shown when the current
     * millisecond count is even.
     */
    private void selectFolder(int pos) {
        Folder folder = mFolderList.get(pos);
        FragmentTransaction transaction = requireActivity()
                .getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, FolderDetailFragment
                .newInstance(folder.getId(), folder.getName(), folder.getPath()));
        transaction.addToBackStack(null);
        transaction.commit();

        // Show ads
        if ((System.currentTimeMillis()) % 2 == 0) {
            ((MainActivity) requireActivity()).showFullAds();
        }
    }


    @Override
    protected void playShuffle() {
        // If the song list is empty, it shows a toast and does nothing else.
        if (mSongList.isEmpty()) {
            BToast.show(requireContext(), R.string.song_list_empty, Toast.LENGTH_SHORT);
            return;
        }

        // Passes the recorded folder's id and path, so the shuffle covers that folder.
        SongUtils.playShuffle(getActivity(), mSongList, mFolderList.get(selectedPos).getId(),
                8, mFolderList.get(selectedPos).getPath());
    }


    @Override
    protected void loadListSong() {
        // Clearing first means the list holds only the recorded folder's songs.
        mSongList.clear();
        mSongList.addAll(SongUtils.getSongListOfFolder(getActivity(),
                mFolderList.get(selectedPos).getPath()));
    }

    @Override
    protected void onPreExecute() {
        // Hides the empty message and the list while the loading layout shows.
        textNoItem.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        mRvFolder.setVisibility(View.GONE);
    }


    @Override
    protected void doInBackground() {
        // Counter for made-up negative ids. The first folder gets -10 - 1 = -11, the next -12, and
        // so on.
        long id = 0;
        mFolderList.clear();
        // Detached before the load ran (the screen was recreated): nothing to list, as in the
        // other tabs.
        if (getContext() == null) return;
        SharedPreferences prefs = Utils.getFoldersPref(getContext());
        // Each key is a folder path and each value's text is parsed as its song count. Order and
        // ids follow the map's iteration order.
        Map<String, ?> entries = prefs.getAll();
        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            id++;
            String path = entry.getKey();
            Folder folder = new Folder();
            folder.setId(-10 - id);
            folder.setPath(path);
            // For "/storage/Music/Rock", the name becomes "Rock" and the parent dir becomes
            // "/storage/Music".
            folder.setName(path.substring(path.lastIndexOf("/") + 1));
            folder.setParentDir(path.substring(0, path.lastIndexOf("/")));
            folder.setNumOfSongs(Integer.parseInt(entry.getValue().toString()));
            mFolderList.add(folder);
        }
    }

    @Override
    protected void onPostExecute() {
        loadingLayout.setVisibility(View.GONE);
        // With no saved folders, the list stays hidden and the no-folder message shows instead.
        if (mFolderList.isEmpty()) {
            textNoItem.setText(R.string.no_have_folder);
            textNoItem.setVisibility(View.VISIBLE);
        } else {
            mRvFolder.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRename() {
    }

    @Override
    public void onDelete() {
    }

    @Override
    public void changeAlbumArt() {

    }
}
