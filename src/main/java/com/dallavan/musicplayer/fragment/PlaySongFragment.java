/*
 * Runs the now-playing panel: a collapsed bar with the title, artist, thumbnail and transport
 * buttons, and an expanded player whose three-page pager holds the visualizer, the player and the
 * play queue. Its public update methods read the public static playback state in PlaybackHelper
 * (song list, position, pause, shuffle and repeat flags). They push that state into both layouts
 * and into the child pages, which are found by the tags FragmentPagerAdapter gives them. Clicks
 * flow the other way: transport actions go to PlaybackController, and repeat changes also go to
 * PlaybackService's handler. Shuffle, repeat, favourites and the background choice live in shared
 * preferences, and shuffle and repeat changes also broadcast a widget update. initViews must have
 * run before most update methods, because they use the view fields without null checks.
 */
package com.dallavan.musicplayer.fragment;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.controller.PlaybackController;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.receiver.MusicWidgetProvider;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.utils.BToast;
import com.dallavan.musicplayer.utils.DialogUtils;
import com.dallavan.musicplayer.utils.PlaybackHelper;
import com.dallavan.musicplayer.utils.SongUtils;
import com.dallavan.musicplayer.utils.Utils;
import com.dallavan.musicplayer.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import me.relex.circleindicator.CircleIndicator;

/**
 * One onClick handler serves every button registered in initViews and dispatches on the view id.
 */
public class PlaySongFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument key read in onCreate; with the no-argument newInstance it is absent and the panel
     * starts collapsed.
     */
    public static final String EXTRA_STATE_PANEL = "panelExpanded";
    private SharedPreferences mPref;

    /**
     * Pager positions; getItem builds pages in this order, and the child lookups rebuild each
     * page's tag from the same numbers, so the two must stay in step.
     */
    public static final int TAB_VISUALIZER = 0;
    public static final int TAB_PLAYER = 1;
    public static final int TAB_SONG_QUEUE = 2;
    public static final int TOTAL_TAB = 3;

    private ImageView playSongBackground;
    private ImageView btnPlayPause;
    private ImageView btnPlayPausePlayback;
    private ImageView btnShuffle;
    private ImageView btnRepeat;
    private ImageView btnLike;
    private TextView songTitle;
    private TextView songArtist;
    private TextView songTitlePlayback;
    private TextView songArtistPlayback;
    private CircleImageView songThumbPlayback;
    private View playbackControlLayout;
    private View playSongLayout;
    private View songBackground;
    private Animation animRotate;
    /**
     * Read once from the arguments in onCreate, and only consulted in initViews to choose the
     * starting layout.
     */
    private boolean panelExpanded = false;

    public static PlaySongFragment newInstance() {
        return new PlaySongFragment();
    }

    public static PlaySongFragment newInstance(boolean expanded) {
        Bundle b = new Bundle();
        b.putBoolean(EXTRA_STATE_PANEL, expanded);
        PlaySongFragment fragment = new PlaySongFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            panelExpanded = getArguments().getBoolean(EXTRA_STATE_PANEL);
        }
        // Loaded here, before onViewCreated, because initViews reads the background and favourites
        // preferences straight away.
        mPref = Utils.getSharePreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_song, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * Binds the two parallel sets of views, one for the collapsed bar (the "playback" ids) and one
     * for the expanded player, and routes every button to onClick.
     */
    private void initViews(View view) {
        playSongBackground = view.findViewById(R.id.play_song_background);
        ViewPager pager = view.findViewById(R.id.view_pager);
        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        CircleIndicator pageIndicator = view.findViewById(R.id.circle_page_indicator);
        pageIndicator.setViewPager(pager);

        btnPlayPause = view.findViewById(R.id.iv_play_pause);
        btnPlayPausePlayback = view.findViewById(R.id.iv_play_pause_playback);

        songTitle = view.findViewById(R.id.song_title);
        songTitlePlayback = view.findViewById(R.id.playback_song_title);
        songArtist = view.findViewById(R.id.song_artist);
        songArtistPlayback = view.findViewById(R.id.playback_song_artist);
        songThumbPlayback = view.findViewById(R.id.playback_song_thumbnail);
        playbackControlLayout = view.findViewById(R.id.playback_controls_layout);
        playSongLayout = view.findViewById(R.id.play_song_layout);
        songBackground = view.findViewById(R.id.song_background);

        btnShuffle = view.findViewById(R.id.iv_shuffle);
        btnRepeat = view.findViewById(R.id.iv_repeat);
        btnLike = view.findViewById(R.id.iv_like);

        view.findViewById(R.id.btn_play_pause).setOnClickListener(this);
        view.findViewById(R.id.btn_play_pause_playback).setOnClickListener(this);
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.findViewById(R.id.btn_timer).setOnClickListener(this);

        view.findViewById(R.id.btn_next_song).setOnClickListener(this);
        view.findViewById(R.id.btn_pre_song).setOnClickListener(this);
        view.findViewById(R.id.btn_next_song_playback).setOnClickListener(this);
        view.findViewById(R.id.btn_pre_song_playback).setOnClickListener(this);

        view.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        view.findViewById(R.id.btn_repeat).setOnClickListener(this);
        view.findViewById(R.id.btn_like).setOnClickListener(this);
        view.findViewById(R.id.btn_equalizer).setOnClickListener(this);
        view.findViewById(R.id.ll_playback_control).setOnClickListener(this);
        view.findViewById(R.id.btn_volume).setOnClickListener(this);

        // On API levels below 19 the status_bar view is set GONE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View statusBar = view.findViewById(R.id.status_bar);
            statusBar.setVisibility(View.GONE);
        }

        animRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate1);
        // The background and song details are filled before the panel state is applied, so the
        // first frame already shows the current song.
        setPlaySongBackground();

        updateChangeSong();
        if (panelExpanded) {
            layoutWithState(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            // When starting collapsed, the expanded player is made fully transparent so only the
            // bar shows; setAlphaPlaybackLayout fades it back in.
            this.playSongLayout.setAlpha(0);
        }

        refreshLikeSong();
    }

    /**
     * With pref_use_wallpaper on, a solid colour is used: a non-empty pref_color_code parsed by
     * Color.parseColor, or else the listColors entry at pref_color_position (default 0). Otherwise
     * pref_wallpaper picks the image: a positive value is decoded as a drawable resource id, 0
     * loads the cached bitmap file, and the default -1 or any other negative leaves the layout's
     * own background.
     */
    private void setPlaySongBackground() {
        if (mPref.getBoolean("pref_use_wallpaper", false)) {
            playSongBackground.setImageBitmap(null);

            String colorCode = mPref.getString("pref_color_code", "");
            if ("".equals(colorCode)) {
                int[] colorArrays = getResources().getIntArray(R.array.listColors);
                int colorPosition = mPref.getInt("pref_color_position", 0);
                playSongBackground.setBackgroundColor(colorArrays[colorPosition]);
            } else {
                playSongBackground.setBackgroundColor(Color.parseColor(colorCode));
            }
        } else {
            int imageRes = mPref.getInt("pref_wallpaper", -1);
            if (imageRes > 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageRes);
                playSongBackground.setImageBitmap(null);
                playSongBackground.setImageBitmap(bitmap);
            } else if (imageRes == 0) {
                Bitmap bitmap = Utils.getBitmapFileCache(requireActivity());
                if (bitmap != null) {
                    playSongBackground.setImageBitmap(null);
                    playSongBackground.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * A non-null bitmap always wins. A null bitmap falls back to the colour rules above only when
     * pref_use_wallpaper is on, and otherwise leaves the current image. Calls made before the view
     * exists are ignored.
     */
    public void setPlaySongBackground(Bitmap bitmap) {
        if (playSongBackground != null) {
            if (bitmap != null) {
                playSongBackground.setImageBitmap(null);
                playSongBackground.setImageBitmap(bitmap);
            } else if (mPref.getBoolean("pref_use_wallpaper", false)) {
                playSongBackground.setImageBitmap(null);
                String colorCode = mPref.getString("pref_color_code", "");
                if ("".equals(colorCode)) {
                    int[] colorArrays = getResources().getIntArray(R.array.listColors);
                    int colorPosition = mPref.getInt("pref_color_position", 0);
                    playSongBackground.setBackgroundColor(colorArrays[colorPosition]);
                } else {
                    playSongBackground.setBackgroundColor(Color.parseColor(colorCode));
                }
            }
        }
    }

    /**
     * Redraws everything that depends on the current song and then tells the queue page that the
     * song changed.
     */
    public void updateChangeSong() {
        // Both checks are needed: an empty list or a position at or past the end skips the redraw,
        // while a negative position is repaired just below.
        if (!PlaybackHelper.SONGS_LIST.isEmpty() && PlaybackHelper.SONG_POS < PlaybackHelper.SONGS_LIST.size()) {
            // A negative position is reset to the first song, SONG_ID is synced to it, and
            // PlaybackService is started with action_init_player.
            if (PlaybackHelper.SONG_POS < 0) {
                PlaybackHelper.SONG_POS = 0;
                PlaybackHelper.SONG_ID = PlaybackHelper.SONGS_LIST.get(0).getId();
                Intent playerIntent = new Intent(getActivity(), PlaybackService.class);
                playerIntent.setAction("action_init_player");
                requireActivity().startService(playerIntent);
            }
            Song song = PlaybackHelper.SONGS_LIST.get(PlaybackHelper.SONG_POS);
            songTitle.setText(song.getTitle());
            songTitlePlayback.setText(song.getTitle());
            songArtist.setText(song.getArtist());
            songArtistPlayback.setText(song.getArtist());
            PlaybackFragment playbackFragment = getPlaybackFragment();
            // The album art is loaded synchronously on the calling thread. When it is null the
            // collapsed thumbnail is hidden, but the null is still passed to the player page so it
            // can handle a missing cover itself.
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(SongUtils.getArtUri(song.getAlbumId()).toString());
            if (bitmap != null) {
                songThumbPlayback.setVisibility(View.VISIBLE);
                songThumbPlayback.setImageBitmap(bitmap);
            } else {
                songThumbPlayback.setVisibility(View.GONE);
            }
            if (playbackFragment != null) {
                playbackFragment.initSongThumb(bitmap, song.getTitle());
            }
            togglePlayPauseSong();
            refreshLikeSong();
            changeButtonShuffle();
        }

        // This runs even when the guard above failed, for example with an empty list, so the queue
        // page is still notified.
        MusicsListFragmentTrans musicListFragmentTrans = getMusicListFragmentTrans();
        if (musicListFragmentTrans != null) {
            musicListFragmentTrans.notifySongChanged();
        }
    }

    /**
     * This does the same as updateChangeSong except for the queue notification, which uses
     * notifyPlayingRowsChanged instead. Keep the two bodies in step when editing either one.
     */
    public void updateChangeSongPlayingRows() {
        if (!PlaybackHelper.SONGS_LIST.isEmpty() && PlaybackHelper.SONG_POS < PlaybackHelper.SONGS_LIST.size()) {
            if (PlaybackHelper.SONG_POS < 0) {
                PlaybackHelper.SONG_POS = 0;
                PlaybackHelper.SONG_ID = PlaybackHelper.SONGS_LIST.get(0).getId();
                Intent playerIntent = new Intent(getActivity(), PlaybackService.class);
                playerIntent.setAction("action_init_player");
                requireActivity().startService(playerIntent);
            }
            Song song = PlaybackHelper.SONGS_LIST.get(PlaybackHelper.SONG_POS);
            songTitle.setText(song.getTitle());
            songTitlePlayback.setText(song.getTitle());
            songArtist.setText(song.getArtist());
            songArtistPlayback.setText(song.getArtist());
            PlaybackFragment playbackFragment = getPlaybackFragment();

            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(SongUtils.getArtUri(song.getAlbumId()).toString());
            if (bitmap != null) {
                songThumbPlayback.setVisibility(View.VISIBLE);
                songThumbPlayback.setImageBitmap(bitmap);
            } else {
                songThumbPlayback.setVisibility(View.GONE);
            }
            if (playbackFragment != null) {
                playbackFragment.initSongThumb(bitmap, song.getTitle());
            }
            togglePlayPauseSong();
            refreshLikeSong();
            changeButtonShuffle();
        }

        MusicsListFragmentTrans musicListFragmentTrans = getMusicListFragmentTrans();
        if (musicListFragmentTrans != null) {
            musicListFragmentTrans.notifyPlayingRowsChanged();
        }
    }


    /**
     * Refreshes only state tied to play/pause and modes; the title, art and like icon are left as
     * they are.
     */
    public void updateTogglePlayPauseSong() {
        MusicsListFragmentTrans musicListFragmentTrans = getMusicListFragmentTrans();
        if (musicListFragmentTrans != null) {
            musicListFragmentTrans.notifyPlayPauseSong();
        }
        togglePlayPauseSong();
        changeButtonShuffle();
        changeButtonRepeat();
    }

    /**
     * The array is forwarded unchanged; if the player page has not been created yet, the update is
     * dropped.
     */
    public void updateProgressBar(long[] progress) {
        PlaybackFragment playbackFragment = getPlaybackFragment();
        if (playbackFragment != null) {
            playbackFragment.updateProgressBar(progress);
        }
    }


    /**
     * The disc rotation runs only while SONG_PAUSE is false. The player page's thumbnail gets the
     * same flag, so both stay in step.
     */
    private void togglePlayPauseSong() {
        if (PlaybackHelper.SONG_PAUSE) {
            btnPlayPause.setImageResource(R.drawable.ic_pause);
            btnPlayPausePlayback.setImageResource(R.drawable.ic_pause);
            songBackground.clearAnimation();
        } else {
            btnPlayPause.setImageResource(R.drawable.ic_play);
            btnPlayPausePlayback.setImageResource(R.drawable.ic_play);
            songBackground.startAnimation(animRotate);
        }
        PlaybackFragment playbackFragment = getPlaybackFragment();
        if (playbackFragment != null) {
            playbackFragment.pauseSongThumb(PlaybackHelper.SONG_PAUSE);
        }
    }

    /**
     * "android:switcher:" + pager id + ":" + position is the tag FragmentPagerAdapter gives its
     * pages. The method returns null when this fragment is not added or the page has not been
     * created yet.
     */
    private VisualizerFragment getVisualizerFragment() {
        if (!isAdded()) {
            return null;
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + TAB_VISUALIZER);
        if (fragment instanceof VisualizerFragment) {
            return (VisualizerFragment) fragment;
        }
        return null;
    }

    /**
     * Same tag lookup as getVisualizerFragment, for the player page; callers must handle null.
     */
    private PlaybackFragment getPlaybackFragment() {
        if (!isAdded()) {
            return null;
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + TAB_PLAYER);
        if (fragment instanceof PlaybackFragment) {
            return (PlaybackFragment) fragment;
        }
        return null;
    }

    /**
     * Same tag lookup, for the queue page; callers must handle null.
     */
    private MusicsListFragmentTrans getMusicListFragmentTrans() {
        if (!isAdded()) {
            return null;
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + TAB_SONG_QUEUE);
        if (fragment instanceof MusicsListFragmentTrans) {
            return (MusicsListFragmentTrans) fragment;
        }
        return null;
    }

    /**
     * EXPANDED also sets the bar GONE so it stops taking touches. COLLAPSED restores only its
     * alpha, and setAlphaPlaybackLayout makes it VISIBLE again. Other panel states are ignored.
     */
    public void layoutWithState(SlidingUpPanelLayout.PanelState state) {
        if (state == SlidingUpPanelLayout.PanelState.EXPANDED) {
            playbackControlLayout.setAlpha(0);
            playbackControlLayout.setVisibility(View.GONE);
            playSongLayout.setAlpha(1);
        } else if (state == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            playbackControlLayout.setAlpha(1);
            playSongLayout.setAlpha(0);
        }
    }

    /**
     * Cross-fades the two layouts, with the bar taking the complement. For example, alpha 0.25
     * gives the bar 0.75 and the player 0.25; alpha 1 hides the bar completely.
     */
    public void setAlphaPlaybackLayout(float alpha) {
        if (playbackControlLayout.getVisibility() == View.GONE) {
            playbackControlLayout.setVisibility(View.VISIBLE);
        }
        playbackControlLayout.setAlpha(1 - alpha);
        playSongLayout.setAlpha(alpha);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // The back button and several others cast the host to MainActivity without checking,
            // so the fragment must live in that activity. Only ll_playback_control tests with
            // instanceof.
            case R.id.btn_back:
                ((MainActivity) requireActivity()).setSlidingLayoutState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                // Shows the full-screen ad only when the current millisecond clock is a multiple
                // of 5, roughly one back press in five; the timer and volume buttons use a
                // multiple of 2, roughly one in two.
                if (System.currentTimeMillis() % 5 == 0) {
                    ((MainActivity) requireActivity()).showFullAds();
                }
                break;

            case R.id.btn_shuffle:
                setShuffleMode();
                break;

            case R.id.btn_repeat:
                setRepeatMode();
                break;

            case R.id.ll_playback_control:
                // Expanding from the bar is refused when the song list is empty, so the full
                // player is never opened with nothing to show.
                if (getActivity() instanceof MainActivity && !PlaybackHelper.SONGS_LIST.isEmpty()) {
                    ((MainActivity) getActivity()).setSlidingLayoutState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
                break;

            case R.id.btn_play_pause:
            case R.id.btn_play_pause_playback:
                // A paused state means the button starts playback; otherwise it pauses. The icons
                // are refreshed later through updateTogglePlayPauseSong rather than here.
                if (PlaybackHelper.SONG_PAUSE) {
                    PlaybackController.play(getActivity());
                } else {
                    PlaybackController.pause(getActivity());
                }
                break;

            case R.id.btn_next_song:
            case R.id.btn_next_song_playback:
                PlaybackController.next(getActivity());
                break;

            case R.id.btn_pre_song:
            case R.id.btn_pre_song_playback:
                PlaybackController.previous(getActivity());
                break;

            case R.id.btn_like:
                likeSong();
                break;

            case R.id.btn_equalizer:
                openEqualizer();
                break;

            case R.id.btn_timer:
                DialogUtils.showTimerDialog(getActivity());
                if (System.currentTimeMillis() % 2 == 0) {
                    ((MainActivity) requireActivity()).showFullAds();
                }
                break;

            case R.id.btn_volume:
                openChangeVolumeDialog();
                if (System.currentTimeMillis() % 2 == 0) {
                    ((MainActivity) requireActivity()).showFullAds();
                }
                break;
        }
    }

    /**
     * The seek bar spans 0 to the stream's maximum and starts at the current music volume, so one
     * step equals one volume unit.
     */
    private void openChangeVolumeDialog() {
        AudioManager audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_volume, null);
        final SeekBar seekBar = view.findViewById(R.id.seek_bar_volume);
        seekBar.setMax(maxVolume);
        seekBar.setProgress(currentVolume);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Starts at the volume read when the dialog opened. Moving from 5 to 8 raises three
            // times; moving back to 6 then lowers twice, because the stored value is now 8.
            int lastProgress = currentVolume;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Step the stream volume one unit at a time towards the new progress
                if (progress > lastProgress) {
                    for (int i = 0; i < progress - lastProgress; i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                } else {
                    for (int i = 0; i < lastProgress - progress; i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }
                lastProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Each button moves the bar one step, clamped to 0 and maxVolume. setProgress calls
        // onProgressChanged, so the volume change happens in the listener, not here.
        view.findViewById(R.id.btn_volume_up).setOnClickListener(view1 -> {
            int progress = seekBar.getProgress();
            if (progress < maxVolume) {
                seekBar.setProgress(++progress);
            }
        });
        view.findViewById(R.id.btn_volume_down).setOnClickListener(view12 -> {
            int progress = seekBar.getProgress();
            if (progress > 0) {
                seekBar.setProgress(--progress);
            }
        });

        Dialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setView(view).create();
        // The window can be null, so the enter/exit animation style is set only when it exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    /**
     * Opens the system audio effect panel bound to MainActivity's audio session, with request code
     * 666. When no activity handles the intent, a toast is shown instead of crashing.
     */
    private void openEqualizer() {
        try {
            Intent i = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, ((MainActivity) requireActivity()).getAudioSessionId());
            startActivityForResult(i, 666);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            BToast.show(getActivity(), R.string.msg_not_support_default_equalizer, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Cycles through none, repeat all, then repeat one (with both flags true), and back to none.
     * Only the last two steps send handler message 10, with the new repeat-one flag as its object;
     * turning repeat all on sends nothing.
     */
    private void setRepeatMode() {
        if (PlaybackHelper.SONG_REPEAT_ALL) {
            if (PlaybackHelper.SONG_REPEAT_ONE) {
                PlaybackHelper.SONG_REPEAT_ALL = false;
                PlaybackHelper.SONG_REPEAT_ONE = false;
                btnRepeat.setImageResource(R.drawable.ic_non_repeat);
                BToast.show(getActivity(), R.string.msg_play_non_repeat, Toast.LENGTH_SHORT);

                Message msg = PlaybackService.sHandler.obtainMessage(10, false);
                PlaybackService.sHandler.sendMessage(msg);
            } else {
                PlaybackHelper.SONG_REPEAT_ONE = true;
                btnRepeat.setImageResource(R.drawable.ic_repeat_one);
                BToast.show(getActivity(), R.string.msg_play_repeat_one, Toast.LENGTH_SHORT);

                Message msg = PlaybackService.sHandler.obtainMessage(10, true);
                PlaybackService.sHandler.sendMessage(msg);
            }
        } else {
            PlaybackHelper.SONG_REPEAT_ALL = true;
            btnRepeat.setImageResource(R.drawable.ic_repeat_all);
            BToast.show(getActivity(), R.string.msg_play_repeat_all, Toast.LENGTH_SHORT);
        }

        // Both flags are rewritten after every step so the stored pair always matches the
        // in-memory pair that changeButtonRepeat reads.
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean("pref_repeat_one", PlaybackHelper.SONG_REPEAT_ONE);
        editor.putBoolean("pref_repeat_all", PlaybackHelper.SONG_REPEAT_ALL);
        editor.apply();

        updateWidget();
    }

    /**
     * Flips the flag and stores it first, so PlaybackHelper.shuffleList, called on both turning on
     * and off, sees the new value.
     */
    private void setShuffleMode() {
        PlaybackHelper.SONG_SHUFFLER = !PlaybackHelper.SONG_SHUFFLER;
        mPref.edit().putBoolean("pref_shuffle", PlaybackHelper.SONG_SHUFFLER).apply();
        if (PlaybackHelper.SONG_SHUFFLER) {
            BToast.show(getActivity(), R.string.msg_play_shuffle, Toast.LENGTH_SHORT);
        } else {
            BToast.show(getActivity(), R.string.msg_no_play_shuffle, Toast.LENGTH_SHORT);
        }
        PlaybackHelper.shuffleList();
        changeButtonShuffle();
        updateWidget();
    }

    /**
     * Favourites are stored as one string of song ids, each followed by a comma. For example, the
     * string "12,40," with song 40 becomes "12,". Whole entries are matched, so 2 is not found in
     * "12,".
     */
    private void likeSong() {
        boolean isLike = true;
        // Both bounds are checked; an out-of-range position does nothing, with no toast, no
        // preference write and no list refresh.
        if (PlaybackHelper.SONGS_LIST.size() > PlaybackHelper.SONG_POS && PlaybackHelper.SONG_POS >= 0) {
            String addString = PlaybackHelper.SONGS_LIST.get(PlaybackHelper.SONG_POS).getId() + ",";
            String preString = mPref.getString("pref_list_favorites", "");
            String resultString;
            if (!"".equals(preString)) {
                // A comma is prefixed to the stored string so the first entry is matched the same
                // way as the others.
                if (("," + preString).contains("," + addString)) {
                    isLike = false;
                    // For "12,40," and song 40: ",12,40," becomes ",12," after the replace, and
                    // substring(1) drops the added comma, leaving "12,".
                    resultString = ("," + preString).replace("," + addString, ",").substring(1);
                } else {
                    resultString = preString + addString;
                }
            } else {
                resultString = addString;
            }
            if (isLike) {
                btnLike.setImageResource(R.drawable.ic_btn_like_enable);
                BToast.show(getActivity(), R.string.msg_add_to_favorites, Toast.LENGTH_SHORT);
            } else {
                btnLike.setImageResource(R.drawable.ic_btn_like);
                BToast.show(getActivity(), R.string.msg_remove_from_favorites, Toast.LENGTH_SHORT);
            }

            // The string is saved before MainActivity.updateFavSongList runs.
            mPref.edit().putString("pref_list_favorites", resultString).apply();
            ((MainActivity) requireActivity()).updateFavSongList();
        }
    }

    private void changeButtonShuffle() {
        if (PlaybackHelper.SONG_SHUFFLER) {
            btnShuffle.setImageResource(R.drawable.ic_shuffle);
        } else {
            btnShuffle.setImageResource(R.drawable.ic_no_shuffle);
        }
    }

    /**
     * Both flags true show repeat one, repeat all alone shows repeat all, and any other
     * combination shows no repeat.
     */
    private void changeButtonRepeat() {
        if (PlaybackHelper.SONG_REPEAT_ONE && PlaybackHelper.SONG_REPEAT_ALL) {
            btnRepeat.setImageResource(R.drawable.ic_repeat_one);
        } else if (PlaybackHelper.SONG_REPEAT_ALL) {
            btnRepeat.setImageResource(R.drawable.ic_repeat_all);
        } else {
            btnRepeat.setImageResource(R.drawable.ic_non_repeat);
        }
    }

    /**
     * This uses the same whole-entry test as likeSong. An invalid position shows the not-liked
     * icon.
     */
    private void refreshLikeSong() {
        if (PlaybackHelper.SONG_POS >= 0 && PlaybackHelper.SONG_POS < PlaybackHelper.SONGS_LIST.size()) {
            String addString = PlaybackHelper.SONGS_LIST.get(PlaybackHelper.SONG_POS).getId() + ",";
            String preString = mPref.getString("pref_list_favorites", "");
            if (("," + preString).contains("," + addString)) {
                btnLike.setImageResource(R.drawable.ic_btn_like_enable);
            } else {
                btnLike.setImageResource(R.drawable.ic_btn_like);
            }
        } else {
            btnLike.setImageResource(R.drawable.ic_btn_like);
        }
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE with every placed MusicWidgetProvider id to the provider. When
     * the fragment is detached, getContext is null and nothing is sent.
     */
    private void updateWidget() {
        if (getContext() != null) {
            ComponentName widgetProvider = new ComponentName(getContext(), MusicWidgetProvider.class);
            int[] appWidgetIds = AppWidgetManager.getInstance(getContext()).getAppWidgetIds(widgetProvider);
            Intent updateIntent = new Intent(getContext(), MusicWidgetProvider.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            requireActivity().sendBroadcast(updateIntent);
        }
    }

    /**
     * The shuffle and repeat icons are recomputed because the flags are public static fields that
     * may have changed while the fragment was paused. The visualizer is set up again when its page
     * exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        changeButtonShuffle();
        changeButtonRepeat();
        VisualizerFragment visualizerFragment = getVisualizerFragment();
        if (visualizerFragment != null) {
            visualizerFragment.setUpVisualizer();
        }
    }

    /**
     * Builds the three fixed pages on demand; FragmentPagerAdapter calls getItem only when no page
     * fragment with the matching tag already exists.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {

        ViewPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_VISUALIZER:
                    return new VisualizerFragment();

                case TAB_PLAYER:
                    return PlaybackFragment.newInstance();

                case TAB_SONG_QUEUE:
                    return MusicsListFragmentTrans.newInstance();
            }
            // Unreachable in practice, because getCount limits positions to 0 through 2.
            return null;
        }

        @Override
        public int getCount() {
            return TOTAL_TAB;
        }

    }

}
