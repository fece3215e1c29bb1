/*
 * Shows the playback screen: a rotating album thumbnail, a circular seek bar, and the current
 * position as text. The current song is read from the static fields of PlaybackHelper. Other
 * classes in the package call initSongThumb, pauseSongThumb and updateProgressBar to push changes
 * in. Seek-bar drags are sent to PlaybackService through its static handler, and only while that
 * service is running and has no play error.
 */
package com.dallavan.musicplayer.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.utils.PlaybackHelper;
import com.dallavan.musicplayer.utils.SongUtils;
import com.dallavan.musicplayer.utils.Utils;
import com.dallavan.musicplayer.view.CircleImageView;
import com.dallavan.musicplayer.view.CircularSeekBar;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PlaybackFragment extends Fragment implements CircularSeekBar.OnCircularSeekBarChangeListener {

    private CircularSeekBar seekBarDuration;
    private TextView textCurrentDuration;
    private long totalDuration = 0;
    /** The id of the song whose duration totalDuration holds. */
    private long totalDurationSongId = -1;
    private CircleImageView songThumb;
    private Animation rotateAnim;
    private View songBackground, iconMusic;

    public static PlaybackFragment newInstance() {
        return new PlaybackFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View rootView) {
        songThumb = rootView.findViewById(R.id.song_thumb);
        rotateAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        songBackground = rootView.findViewById(R.id.song_background);
        iconMusic = rootView.findViewById(R.id.ic_music);

        seekBarDuration = rootView.findViewById(R.id.seek_bar_duration);
        textCurrentDuration = rootView.findViewById(R.id.text_current_duration);
        seekBarDuration.setOnSeekBarChangeListener(this);

        initSongThumb();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the rotation match the current pause state each time the screen comes back, since
        // it may have changed while the screen was hidden.
        pauseSongThumb(PlaybackHelper.SONG_PAUSE);
    }

    private void initSongThumb() {
        // Checks that SONG_POS is inside SONGS_LIST before using it. If there is no valid current
        // song, the views are left as they are.
        if (PlaybackHelper.SONG_POS >= 0 && PlaybackHelper.SONGS_LIST.size() > 0
                && PlaybackHelper.SONG_POS < PlaybackHelper.SONGS_LIST.size()) {

            long albumId = PlaybackHelper.SONGS_LIST.get(PlaybackHelper.SONG_POS).getAlbumId();

            songThumb.setImageBitmap(null);

            // The album art is loaded synchronously, so this call blocks until the image is
            // decoded or fails.
            Bitmap bm = ImageLoader.getInstance().loadImageSync(SongUtils.getArtUri(albumId).toString());

            if (bm != null) {
                iconMusic.setVisibility(View.INVISIBLE);
                songThumb.setVisibility(View.VISIBLE);
                songThumb.setImageBitmap(bm);
            } else {
                iconMusic.setVisibility(View.VISIBLE);
                songThumb.setVisibility(View.GONE);
            }
        }
    }

    void initSongThumb(final Bitmap bitmap, final String songName) {
        try {
            songThumb.setImageBitmap(null);

            if (bitmap != null) {
                iconMusic.setVisibility(View.INVISIBLE);
                songThumb.setVisibility(View.VISIBLE);
                songThumb.setImageBitmap(bitmap);
            } else {
                iconMusic.setVisibility(View.VISIBLE);
                songThumb.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * songBackground is null until the view exists, so calls that arrive earlier do nothing.
     */
    void pauseSongThumb(boolean isPause) {
        if (songBackground != null) {
            if (isPause) {
                songBackground.clearAnimation();
            } else {
                songBackground.startAnimation(rotateAnim);
            }
        }
    }

    /**
     * params[0] is the current position and params[1] the total duration, both in milliseconds. A
     * negative duration means the duration is unknown.
     */
    void updateProgressBar(long[] params) {
        if(params[1] < 0) {
            // Unknown duration: fall back to reading it from the file, once for each song
            if (totalDuration <= 0 || totalDurationSongId != PlaybackHelper.SONG_ID) {
                if (PlaybackHelper.SONGS_LIST.size() > PlaybackHelper.SONG_POS && PlaybackHelper.SONG_POS >= 0) {
                    totalDuration = Utils.getDurationAudio(PlaybackHelper.SONGS_LIST.get(PlaybackHelper.SONG_POS).getPath());
                    totalDurationSongId = PlaybackHelper.SONG_ID;
                }
            }
        } else {
            totalDuration = params[1];
            totalDurationSongId = PlaybackHelper.SONG_ID;
        }

        textCurrentDuration.setText(Utils.convertMillisecond(params[0]));
        // A duration that is still zero or negative goes into the percentage as is.
        int progress = Utils.getProgressPercentage(params[0], (totalDuration));
        seekBarDuration.setProgress(progress);
    }

    @Override
    public void onStopTrackingTouch(CircularSeekBar seekBar) {
        if (!PlaybackService.playError) {
            if (PlaybackService.sRunning) {
                // When the drag ends, message 7 carries the new progress as arg1. Without a
                // running service, only the time text is updated.
                PlaybackService.sHandler.sendMessage(
                        PlaybackService.sHandler.obtainMessage(
                                7, seekBarDuration.getProgress(), 0));
            }
            // Turns the progress back into milliseconds, using the duration cut to int, so the
            // text shows the chosen position straight away.
            int currentPosition = Utils.progressToTimer(seekBarDuration.getProgress(), (int) totalDuration);
            textCurrentDuration.setText(Utils.convertMillisecond(currentPosition));
        }
    }

    @Override
    public void onStartTrackingTouch(CircularSeekBar seekBar) {
        if (!PlaybackService.playError) {
            if (PlaybackService.sRunning) {
                // When a drag starts, message 8 is sent with the starting progress as arg1.
                PlaybackService.sHandler.sendMessage(
                        PlaybackService.sHandler.obtainMessage(
                                8,
                                seekBarDuration.getProgress(), 0));
            }
        }
    }

    @Override
    public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {

    }
}
