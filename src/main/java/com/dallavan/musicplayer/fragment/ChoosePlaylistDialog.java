/*
 * Lists the saved playlists so the user can add one song to a playlist, and reports the choice
 * through a callback. onCreateDialog loads the playlists into a field. Both item taps and
 * createNewPlaylist read that field, with the song id taken from the arguments. Tapping a playlist
 * sends its title. Create new opens a name prompt and closes this dialog. The name entered later
 * is checked against the loaded list to pick which callback fires.
 */
package com.dallavan.musicplayer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.adapter.PlayListAdapter;
import com.dallavan.musicplayer.model.PlayList;
import com.dallavan.musicplayer.utils.DialogUtils;
import com.dallavan.musicplayer.utils.SongUtils;

import java.util.List;

public class ChoosePlaylistDialog extends DialogFragment {

    /**
     * Set only by newInstance and not kept in the arguments.
     */
    private OnPlaylistSelectedListener mCallback;
    private long mSongId;
    /**
     * Filled in onCreateDialog, and read by item taps and by createNewPlaylist after the prompt
     * returns.
     */
    private List<PlayList> playlists;

    public static ChoosePlaylistDialog newInstance(long id, OnPlaylistSelectedListener callback) {
        ChoosePlaylistDialog instance = new ChoosePlaylistDialog();
        Bundle bundle = new Bundle();
        bundle.putLong("song_id", id);
        instance.setArguments(bundle);
        instance.mCallback = callback;
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the arguments set by newInstance are present.
        mSongId = getArguments().getLong("song_id");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations =
                    R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View contentView = requireActivity().getLayoutInflater()
                .inflate(R.layout.dialog_choose_playlist, null);

        RecyclerView rvPlaylist = contentView.findViewById(R.id.rv_playlist);
        rvPlaylist.setLayoutManager(new LinearLayoutManager(getActivity()));

        playlists = SongUtils.getPlaylists(getActivity());
        // position indexes the same list given to the adapter, so a tap maps straight to its
        // PlayList.
        PlayListAdapter mAdapter =
                new PlayListAdapter(getActivity(),playlists, 2, position -> {
                    if (mCallback != null) {
                        // Passes the playlist's title, not its id, together with the song id.
                        mCallback.onPlaylistSelected(playlists.get(position).getTitle(), mSongId);
                    }
                    dismiss();
                });

        rvPlaylist.setAdapter(mAdapter);

        contentView.findViewById(R.id.create_new).setOnClickListener(
                v -> {
                    // The name callback may run after this dialog is dismissed. createNewPlaylist
                    // still reads this instance's playlists and mSongId fields.
                    DialogUtils.showEditDialog(getActivity(),
                            getString(R.string.create_new),
                            "Playlist name cannot empty",
                            name -> createNewPlaylist(name));
                    // Closes at once, so the name prompt replaces this dialog.
                    dismiss();
                });

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(),
                R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setView(contentView);

        return builder.create();
    }

    /**
     * The name is compared ignoring case: "rock" matches an existing "Rock", so onPlaylistExist
     * gets that playlist's id and returns at the first match. With no match, onPlaylistSelected
     * gets the typed name.
     */
    private void createNewPlaylist(String playlistName) {
        for (PlayList playList : playlists) {
            if (playlistName.equalsIgnoreCase(playList.getTitle())) {
                if (mCallback != null) {
                    mCallback.onPlaylistExist(playList.getId(), playlistName, mSongId);
                }
                return;
            }
        }

        if (mCallback != null) {
            mCallback.onPlaylistSelected(playlistName, mSongId);
        }
    }


    /**
     * onPlaylistExist carries the existing playlist's id. onPlaylistSelected carries only a name.
     */
    public interface OnPlaylistSelectedListener {
        void onPlaylistSelected(String playlistName, long musicId);

        void onPlaylistExist(long playlistId, String playlistName, long musicId);
    }

}
