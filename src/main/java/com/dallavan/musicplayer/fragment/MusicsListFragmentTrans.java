/*
 * Shows the shared playback list PlaybackHelper.SONGS_LIST in a RecyclerView. A tap plays a row
 * through selectSong, and a row's more button opens the action dialog. The row index is kept in
 * mPosition so the later dialog callbacks (delete, rename, ringtone, cut, playlist, send, details)
 * know which song to act on. Delete and rename change the file on disk, the media entry and the
 * shared list, then tell MainActivity so the other screens redraw. Setting a ringtone and cutting
 * a song leave this screen for another activity, and onActivityResult tells the returns apart by
 * request codes 33 and 32.
 */
package com.dallavan.musicplayer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.core.AdmobAdaptiveBanner;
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

import java.io.File;
import java.util.List;

public class MusicsListFragmentTrans extends Fragment implements ChooseSongActionDialog.OnActionSelectedListener,
        ChoosePlaylistDialog.OnPlaylistSelectedListener {

    /**
     * Built over mSongList, which is the same object as PlaybackHelper.SONGS_LIST, so notifying it
     * redraws from the shared list.
     */
    private SongAdapter mAdapter;
    /**
     * Holds a reference to the shared list, not a copy; removals and replacements made through
     * PlaybackHelper are the rows this adapter shows.
     */
    private List<Song> mSongList;
    /**
     * Row chosen through the more-action button; every dialog callback reads it, and it starts at
     * 0.
     */
    private int mPosition = 0;
    /**
     * prePos and currentPos are the rows of the old and new playing song, saved so
     * notifyPlayingRowsChanged can redraw just those two rows. prePos is -1 when no targeted
     * redraw is pending.
     */
    private int prePos = -1, currentPos = -1;

    public static MusicsListFragmentTrans newInstance() {
        return new MusicsListFragmentTrans();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics_trans, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initAdMob(view);
    }

    private void initViews(View view) {
        // Assigning the reference makes this screen and the playback code share one list.
        mSongList = PlaybackHelper.SONGS_LIST;

        mAdapter = new SongAdapter(getContext(), mSongList, this::selectSong);
        // mPosition must be stored before the dialog opens, because the dialog's callbacks carry
        // no position of their own.
        mAdapter.setOnMoreActionListener(position -> {
            mPosition = position;
            ChooseSongActionDialog.newInstance(mSongList.get(position).getTitle(), true, this)
                    .show(requireActivity().getSupportFragmentManager(), null);
        });

        RecyclerView rvListSong = view.findViewById(R.id.rv_list_songs);
        rvListSong.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvListSong.setAdapter(mAdapter);
    }

    private void initAdMob(View view) {
        AdmobAdaptiveBanner.init(getActivity(), view.findViewById(R.id.fl_ad_banner))
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .loadAd();
    }

    private void onDeleteSong(Song song) {
        // The song now playing is identified by id and cannot be deleted; the user gets a message
        // and no dialog.
        if (PlaybackHelper.SONG_ID == song.getId()) {
            BToast.show(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
        } else {
            DialogUtils.showTwoButtonDialog(getActivity(), getString(R.string.delete), getString(R.string.msg_confirm_delete_song), () -> executeDeleteSong(song));
        }
    }

    /**
     * The media entry is removed whether or not the file was there; the shared list is only
     * changed after the file itself has been deleted.
     */
    private void executeDeleteSong(Song song) {
        File file = new File(song.getPath());
        if (file.exists()) {
            if (file.delete()) {
                Utils.removeMedia(requireContext(), song.getId());
                for (int i = 0; i < PlaybackHelper.SONGS_LIST.size(); i++) {
                    if (song.getId() == PlaybackHelper.SONGS_LIST.get(i).getId()) {
                        // The Integer cast makes List.remove match by value rather than by index,
                        // so it drops the entry equal to the current last index (size - 1), read
                        // before SONGS_LIST shrinks.
                        PlaybackHelper.SHUFFLER_LIST.remove((Integer) (PlaybackHelper.SONGS_LIST.size() - 1));
                        PlaybackHelper.SONGS_LIST.remove(song);
                        // Keeps SONG_POS on the same song after a removal before it. Example:
                        // SONG_POS 5 and the removed row i = 2 give SONG_POS 4; removing row 7
                        // leaves it at 5.
                        if (i < PlaybackHelper.SONG_POS) {
                            PlaybackHelper.SONG_POS--;
                        }
                        break;
                    }
                }
                ((MainActivity) requireActivity()).refreshSongList(song, true);
                mAdapter.notifyDataSetChanged();
                BToast.show(getActivity(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
            } else {
                BToast.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
            }
        } else {
            Utils.removeMedia(requireContext(), song.getId());
            BToast.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
        }
    }

    private void renameSong(Song song) {
        DialogUtils.showEditDialog(getActivity(), getString(R.string.rename),
                getString(R.string.msg_song_title_empty), newTitle -> {
                    String oldPath = song.getPath();
                    // The new name keeps the old folder and extension. Example: "/music/a/old.mp3"
                    // renamed to "New" gives ".mp3" and "/music/a/New.mp3".
                    String ext = oldPath.substring(oldPath.lastIndexOf("."));
                    String newPath = oldPath.substring(0, oldPath.lastIndexOf("/")) + "/" + newTitle + ext;

                    File from = new File(oldPath);
                    File to = new File(newPath);
                    // An existing file at the target path stops the rename before renameTo can be
                    // tried.
                    if (to.exists()) {
                        BToast.show(getActivity(), R.string.song_available_in_playlist, Toast.LENGTH_SHORT);
                        return;
                    }
                    // The Song object, the visible row and the media entry change only after the
                    // file rename succeeds; on failure everything stays as it was.
                    if (from.renameTo(to)) {
                        song.setTitle(newTitle);
                        song.setPath(newPath);
                        mAdapter.notifyItemChanged(mPosition);
                        Utils.updateMedia(requireContext(), song);
                        // The shared list entry with the same id is replaced and MainActivity is
                        // told with false, the flag executeDeleteSong passes as true.
                        for (int i = 0; i < PlaybackHelper.SONGS_LIST.size(); i++) {
                            if (song.getId() == PlaybackHelper.SONGS_LIST.get(i).getId()) {
                                PlaybackHelper.SONGS_LIST.set(i, song);
                                ((MainActivity) requireActivity()).refreshSongList(song, false);
                                break;
                            }
                        }
                        BToast.show(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
                    } else {
                        BToast.show(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
                    }
                });
    }

    void notifySongChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws only the old and new playing rows saved by selectSong, then clears prePos; with no
     * saved rows it redraws the whole list.
     */
    void notifyPlayingRowsChanged() {
        if (mAdapter != null) {
            if (prePos >= 0) {
                mAdapter.notifyItemChanged(prePos);
                mAdapter.notifyItemChanged(currentPos);
                prePos = -1;
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    void notifyPlayPauseSong() {
        // Only the first row whose id matches SONG_ID is updated; with no match nothing is
        // redrawn.
        for (int i = 0; i < mSongList.size(); i++) {
            if (mSongList.get(i).getId() == PlaybackHelper.SONG_ID) {
                mAdapter.notifySelectedSong(i);
                return;
            }
        }
    }

    private void selectSong(int currentPos) {
        // Returns early for positions below 0 or above the list size, unless the shared list is
        // empty.
        if (!PlaybackHelper.SONGS_LIST.isEmpty() && (currentPos < 0 || currentPos > PlaybackHelper.SONGS_LIST.size())) {
            return;
        }

        int lastPos = 0;
        // A tap on the song already loaded only resumes it if it was paused; a playing song keeps
        // playing.
        if (mSongList.get(currentPos).getId() == PlaybackHelper.SONG_ID) {
            if (PlaybackHelper.SONG_PAUSE) {
                PlaybackController.play(getActivity());
            }
        } else {
            // Finds the row of the previous song so notifyPlayingRowsChanged can redraw it. If
            // that song is not in the list, prePos keeps its earlier value. Example: playing row
            // 2, tap row 5 gives prePos 2 and currentPos 5.
            for (Song song : mSongList) {
                if (PlaybackHelper.SONG_ID == song.getId()) {
                    prePos = lastPos;
                    break;
                }
                lastPos++;
            }
            // The parameter hides the field, so this. is needed to store the tapped row.
            this.currentPos = currentPos;
            PlaybackHelper.SONG_PAUSE = false;
            // Playback state is set before play is called, so the controller starts the tapped
            // song from the start, unpaused.
            PlaybackHelper.SONG_POS = currentPos;
            PlaybackHelper.SONG_ID = mSongList.get(currentPos).getId();
            PlaybackController.play(getActivity());
        }
    }

    @Override
    public void onAddToQueue() {

    }

    @Override
    public void onPlayNext() {

    }

    @Override
    public void onAddToPlaylist() {
        ChoosePlaylistDialog.newInstance(mSongList.get(mPosition).getId(), this)
                .show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onSetAsRingtone() {
        // From Android 6.0 (API 23) changing the ringtone needs the WRITE_SETTINGS permission,
        // which the user grants on a system settings screen; earlier versions set it at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getActivity())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.title_need_permissions);
                builder.setMessage(R.string.msg_need_write_setting_permission);

                builder.setPositiveButton(R.string.goto_settings, (dialog, which) -> {
                    // Opens the write-settings screen for this package; its return comes back as
                    // request code 33.
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen gives no useful result code, so the permission is checked again
        // here. mPosition is bounds-checked because the list may have changed while the user was
        // away.
        if (requestCode == 33) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(getActivity())) {
                    if (mPosition >= 0 && mPosition < mSongList.size()) {
                        Utils.setRingtone(getActivity(), mSongList.get(mPosition));
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.write_settings_permission_denied), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 32 && resultCode == Activity.RESULT_OK) {
            // The cutter saved a new song.
            ((MainActivity) requireActivity()).updateSongList();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSend() {
        Utils.shareAudioFile(getActivity(), mSongList.get(mPosition).getPath());
    }

    @Override
    public void onDetails() {
        Song song = mSongList.get(mPosition);

        DialogUtils.showOneButtonDialog(getActivity(), song.getTitle(),
                String.format("Artist: %s\nAlbum: %s\nPath: %s",
                        song.getArtist(), song.getAlbum(),
                        song.getPath()), null);
    }

    @Override
    public void onRename() {
        Song song = mSongList.get(mPosition);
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
        // Playback is paused before the editor opens, and only if the song is not paused already.
        if (!PlaybackHelper.SONG_PAUSE) {
            PlaybackController.pause(getActivity());
        }
        String filePath = mSongList.get(mPosition).getPath();
        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            // The editor receives the file path and a false was_get_content_intent flag.
            intent.putExtra("was_get_content_intent", false);
            intent.putExtra("file_name", filePath);
            // Request code 32 marks a return from the editor.
            startActivityForResult(intent, 32);
            ((MainActivity) requireActivity()).showFullAds();
        } catch (Exception e) {
            // A failure to start the editor is only logged; no message is shown to the user.
            e.printStackTrace();
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    @Override
    public void onPlaylistExist(long playlistId, String playlistName, long songId) {
        DialogUtils.showTwoButtonDialog(getActivity(), getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite), () -> {
                    // Overwrite means clearing every track from the existing playlist and then
                    // adding this one song; the playlist views are refreshed as after an add.
                    SongUtils.deletePlaylistTracks(getActivity(), playlistId);
                    // The whole list of tracks is cleared before this one song is added.
                    SongUtils.addToPlaylist(getActivity(), playlistName, songId);
                    ((MainActivity) requireActivity()).updatePlaylist();
                });
    }

    @Override
    public void onPlaylistSelected(String playlistName, long songId) {
        // The views are refreshed and the full-screen ad is shown only when addToPlaylist reports
        // success.
        if (SongUtils.addToPlaylist(getActivity(), playlistName, songId)) {
            ((MainActivity) requireActivity()).updatePlaylist();
            ((MainActivity) requireActivity()).showFullAds();
        }
    }
}
