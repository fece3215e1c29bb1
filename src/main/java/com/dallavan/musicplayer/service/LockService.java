/*
 * Shows a full-screen music lock screen as an overlay window, driven by intent actions delivered
 * to onStartCommand. Opening it builds window parameters, inflates the layout, adds it to the
 * WindowManager, wires the controls and registers a per-minute clock receiver. The static handler
 * then relays song-change, play-state and close messages into the view. Playback state is read
 * from and written to static fields of PlaybackHelper, and shuffle and repeat changes are saved to
 * shared preferences and pushed to the home-screen widget. Dragging the foreground layout right
 * past a third of the screen width slides it away and detaches the window, and onDestroy detaches
 * it as well.
 */
package com.dallavan.musicplayer.service;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.controller.PlaybackController;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.receiver.MusicWidgetProvider;
import com.dallavan.musicplayer.utils.Flog;
import com.dallavan.musicplayer.utils.PlaybackHelper;
import com.dallavan.musicplayer.utils.SongUtils;
import com.dallavan.musicplayer.utils.Utils;
import com.dallavan.musicplayer.visualizer.VisualizerManager;
import com.dallavan.musicplayer.visualizer.VisualizerMiniView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Locale;

import static com.dallavan.musicplayer.utils.PlaybackHelper.SONGS_LIST;
import static com.dallavan.musicplayer.utils.PlaybackHelper.SONG_PAUSE;
import static com.dallavan.musicplayer.utils.PlaybackHelper.SONG_POS;
import static com.dallavan.musicplayer.utils.PlaybackHelper.SONG_REPEAT_ALL;
import static com.dallavan.musicplayer.utils.PlaybackHelper.SONG_REPEAT_ONE;
import static com.dallavan.musicplayer.utils.PlaybackHelper.SONG_SHUFFLER;

public class LockService extends Service implements View.OnClickListener {
	public static final String ACTION_OPEN_LOCK = "open_lock_screen";
	public static final String ACTION_STOP_FOREGROUND = "stop_foreground";
	/**
	 * Assigned in onCreate and set back to null in onDestroy, so other components posting to it
	 * must check for null first.
	 */
	public static Handler sHandler;
	private WindowManager mWindowManager;
	private LayoutParams mParams;
	private LayoutInflater mInflater = null;
	private View mLockScreenView = null;
	private ImageView btnPlayPause;
	private RelativeLayout mForegroundLayout = null;
	/**
	 * Screen width in pixels, read when the view is set up. A third of it is the swipe threshold
	 * in optimizeForeground, and the full width is where a dismissed layout slides to.
	 */
	private int mDeviceWidth = 0;
	private ImageView slideRaw, songThumbnail, icHeadphone, btnShuffle, btnRepeat;
	private TextView songTitle, songArtist, textDate, textTime;
	private AnimationDrawable frameAnimation;
	private SimpleDateFormat sdfDate, sdfTime;	
	private SharedPreferences mPref;
	private BroadcastReceiver timeTickReceiver; 
	/**
	 * True from a successful attach until detachLockScreenView. It is static so other code can
	 * read it without binding, since onBind returns null.
	 */
	public static boolean isOpenLockScreen = false;

	@Override
	public void onCreate() {
		super.onCreate();
		Flog.e("Lock Service onCreate()");
		mPref = Utils.getSharePreferences(getApplicationContext());
		// The no-argument Handler binds to the looper of the thread running onCreate, so
		// handleMessage runs there and may touch views.
		sHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// song changed
				case 11:
					updateChangeSongInLock();
					break;				
				// paused/resumed or started playing
				case 12:					
				case 13:
					togglePlayPauseInLock();
					break;
				// close the lock screen
				case 15:
					detachLockScreenView();
					break;				
				default:
					break;
				}
			}
		};
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents without an action are ignored, as are actions other than the two constants.
		if (intent.getAction() !=null) {
			String action = intent.getAction();
			switch (action) {
				case ACTION_OPEN_LOCK:
					openLockScreen();
					break;
				case ACTION_STOP_FOREGROUND:
					stopSelf();
					break;
			}
		}
		// With START_NOT_STICKY, a killed service is not recreated until another start intent
		// arrives.
		return START_NOT_STICKY;
	}

	private void openLockScreen() {
		// Both fields are null before the first open and again after detachLockScreenView. A
		// repeated open while the window is shown therefore does nothing, and a later open
		// rebuilds the view and window.
		if (mWindowManager == null && mLockScreenView == null) {
			initState();	
			initView();
			attachLockScreenView();
		}
	}

	private void initState() {
		// Overlay windows must use TYPE_APPLICATION_OVERLAY from Android O on; earlier versions
		// fall back to the system error layer.
		int type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}
		// Not focusable, so key input goes to the windows behind. The other two flags let the
		// overlay appear above the keyguard and dismiss it.
		int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		mParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, type, flags, PixelFormat.TRANSLUCENT);
		mParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mParams.flags |= LayoutParams.FLAG_TRANSLUCENT_STATUS;
		}
		if (mWindowManager == null) {
			mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		}
	}

	private void initView() {
		if (mInflater == null) {
			mInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		if (mLockScreenView == null) {
			// Inflated with no parent because the WindowManager, not a view group, becomes its
			// container.
			mLockScreenView = mInflater.inflate(R.layout.view_lockscreen, null);			
		}
	}

	private void attachLockScreenView() {
		try {
			if (mWindowManager != null && mLockScreenView != null && mParams != null) {
				mLockScreenView.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returns false so the root view does not consume touches itself.
						return false;
					}
				});
				// addView can throw, for instance without overlay permission. The catch below then
				// sets pref_cancel_enable_lock_screen to true and stops the service.
				mWindowManager.addView(mLockScreenView, mParams);				
				settingLockView();
				timeTickReceiver = new BroadcastReceiver() {
					
					@Override
					public void onReceive(Context context, Intent intent) {						
						setLockDateTime();
					}
				};
				// ACTION_TIME_TICK arrives once a minute and only to receivers registered at
				// runtime. It keeps the clock text current and is unregistered in
				// detachLockScreenView.
				registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
				isOpenLockScreen = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.getSharePreferences(getApplicationContext()).edit().putBoolean("pref_cancel_enable_lock_screen", true).apply();
			stopSelf();
		}
	}
	
	private void setLockDateTime() {		
		// Posted to the view's queue so the text updates run on the UI thread.
		mLockScreenView.post(new Runnable() {			
			@Override
			public void run() {
				long date = System.currentTimeMillis();
        		textDate.setText(sdfDate.format(date));
        		textTime.setText(sdfTime.format(date));				
			}
		});
	}

	private boolean detachLockScreenView() {
		if (mWindowManager != null && mLockScreenView != null) {
			Flog.e("Lock Service detachLockScreenView()");
			if (timeTickReceiver != null) {
				unregisterReceiver(timeTickReceiver);
			}
			// The arrow animation is stopped so it does not keep running for a view that is being
			// removed.
			if (frameAnimation != null && frameAnimation.isRunning()) {
				frameAnimation.stop();				
			}
			mWindowManager.removeView(mLockScreenView);
			// Clearing both references lets openLockScreen and the refresh methods treat the
			// screen as closed. mParams and mInflater are kept for reuse.
			mLockScreenView = null;
			mWindowManager = null;
			isOpenLockScreen = false;
			return true;
		}
		return false;
	}

	private void settingLockView() {
		VisualizerMiniView visualizerMiniView = mLockScreenView.findViewById(R.id.visualizer_mini_view);
		VisualizerManager.getInstance().setupView(visualizerMiniView);
		mForegroundLayout = mLockScreenView.findViewById(R.id.lockscreen_forground_layout);
		mForegroundLayout.setOnTouchListener(mViewTouchListener);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mDeviceWidth = dm.widthPixels;
		slideRaw = mLockScreenView.findViewById(R.id.slide_raw);
		startAnimation();
		songTitle = mLockScreenView.findViewById(R.id.song_title);
		songArtist = mLockScreenView.findViewById(R.id.song_artist);
		songThumbnail = mLockScreenView.findViewById(R.id.song_thumbnail);
		btnPlayPause = mLockScreenView.findViewById(R.id.btn_play_pause);
		icHeadphone = mLockScreenView.findViewById(R.id.ic_headphone);
		textDate = mLockScreenView.findViewById(R.id.text_date);
		textTime = mLockScreenView.findViewById(R.id.text_time);
		btnShuffle = mLockScreenView.findViewById(R.id.btn_shuffle);
		btnRepeat = mLockScreenView.findViewById(R.id.btn_repeat);
		// Both patterns use the device locale, and HH gives a 24-hour clock.
		sdfDate = new SimpleDateFormat("EEE, MMM dd", Locale.getDefault());
		sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault()); 
		setLockDateTime();
		btnShuffle.setOnClickListener(this);
		btnRepeat.setOnClickListener(this);		
		mLockScreenView.findViewById(R.id.btn_play_pause).setOnClickListener(this);
		mLockScreenView.findViewById(R.id.btn_next_song).setOnClickListener(this);
		mLockScreenView.findViewById(R.id.btn_pre_song).setOnClickListener(this);		
		// Fills in song info and icons from the current static playback state, so the screen is
		// correct before any handler message arrives.
		updateChangeSongInLock();
		changeButtonShuffle();
		changeButtonRepeat();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_next_song:
			PlaybackController.next(this);
			break;
		case R.id.btn_play_pause:
			// SONG_PAUSE is read at click time. The icon itself is not changed here;
			// togglePlayPauseInLock redraws it when a 12 or 13 message arrives.
			if (SONG_PAUSE) {
				PlaybackController.play(this);
			} else {
				PlaybackController.pause(this);
			}
			break;
		case R.id.btn_pre_song:
			PlaybackController.previous(this);
			break;
			case R.id.btn_shuffle:
			setShuffleMode();
			break;
		case R.id.btn_repeat:
			setRepeatMode();
			break;
		default:
			break;
		}
	}
	
	private void setShuffleMode() {
		// Flips the shared flag, saves it under pref_shuffle and reorders the shared list through
		// PlaybackHelper, then refreshes this icon and the widget.
		SONG_SHUFFLER = !SONG_SHUFFLER;
		mPref.edit().putBoolean("pref_shuffle", SONG_SHUFFLER).apply();
		PlaybackHelper.shuffleList();
		changeButtonShuffle();
		updateWidget();
    }
	
	public void changeButtonShuffle() {
		
		if (SONG_SHUFFLER) {
			btnShuffle.setImageResource(R.drawable.ic_shuffle);
        } else {
        	btnShuffle.setImageResource(R.drawable.ic_no_shuffle_white);
        }
    }
	
	private void changeButtonRepeat() {
		// Repeat-one is encoded as both flags true, so that case must be tested before repeat-all
		// alone.
		if (SONG_REPEAT_ONE && SONG_REPEAT_ALL) {
			btnRepeat.setImageResource(R.drawable.ic_repeat_one);
		} else if (SONG_REPEAT_ALL){
			btnRepeat.setImageResource(R.drawable.ic_repeat_all);
		} else {
			btnRepeat.setImageResource(R.drawable.ic_non_repeat_white);
		}
	}
	
	private void setRepeatMode() {
		// Cycles off to all, all to one, and one back to off. Only the two transitions out of
		// repeat-all send message 10 to PlaybackService with the new repeat-one value: true when
		// entering one, false when returning to off. Moving from off to all sends no message.
		if (SONG_REPEAT_ALL) {
			if (SONG_REPEAT_ONE) {
				SONG_REPEAT_ONE = false;
				SONG_REPEAT_ALL = false;
    			btnRepeat.setImageResource(R.drawable.ic_non_repeat_white);
    			PlaybackService.sHandler.sendMessage(PlaybackService.sHandler.obtainMessage(10, false));
    		} else {
    			SONG_REPEAT_ONE = true;
    			SONG_REPEAT_ALL = true;
    			btnRepeat.setImageResource(R.drawable.ic_repeat_one);
    			PlaybackService.sHandler.sendMessage(PlaybackService.sHandler.obtainMessage(10, true));
    		}
		} else {
			SONG_REPEAT_ALL = true;
			btnRepeat.setImageResource(R.drawable.ic_repeat_all);
		}
		// Both flags are saved together so the same mode can be read back from preferences.
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean("pref_repeat_one", SONG_REPEAT_ONE);
		editor.putBoolean("pref_repeat_all", SONG_REPEAT_ALL);
		editor.apply();
		updateWidget();
	}
	
	private void updateWidget() {
		// Broadcasts APPWIDGET_UPDATE with every placed widget id so MusicWidgetProvider redraws
		// with the new state. With no widgets placed, the id array is empty but the broadcast is
		// still sent.
		ComponentName thisWidget = new ComponentName(getApplicationContext(), MusicWidgetProvider.class);
		int[] appWidgetIds = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(thisWidget);
		Intent updateValue = new Intent(getApplicationContext(), MusicWidgetProvider.class);
		updateValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		getApplicationContext().sendBroadcast(updateValue);
	}

	private void updateChangeSongInLock() {
		// Handler messages can arrive while the window is closed; this guard skips the view
		// updates then.
		if (mWindowManager == null || mLockScreenView == null) {
			return;
		}
		// With an empty list only the text is reset. The thumbnail and play button keep their
		// previous state.
		if (SONGS_LIST.isEmpty()) {
			songTitle.setText(R.string.no_song_selected);
			songArtist.setText(R.string.no_artist);
		} else {
			// SONG_POS must be a valid index into SONGS_LIST here.
			Song s = SONGS_LIST.get(SONG_POS);
			songTitle.setText(s.getTitle());
			songArtist.setText(s.getArtist());
			songThumbnail.setImageBitmap(null);
			long albumId = s.getAlbumId();
			// loadImageSync blocks the calling thread until the album art is decoded. A null
			// result switches to the headphone placeholder.
			Bitmap bitmap = ImageLoader.getInstance().loadImageSync(SongUtils.getArtUri(albumId).toString());

			if (bitmap == null) {
				icHeadphone.setVisibility(View.VISIBLE);
				songThumbnail.setVisibility(View.GONE);
			} else {
				songThumbnail.setImageBitmap(bitmap);
				icHeadphone.setVisibility(View.GONE);
				songThumbnail.setVisibility(View.VISIBLE);
			}		
			togglePlayPauseInLock();
		}
	}
	
	private void togglePlayPauseInLock() {
		if (mWindowManager == null || mLockScreenView == null) {
			return;
		}
		if (SONG_PAUSE) {
			btnPlayPause.setImageResource(R.drawable.btn_control_play);
		} else {
			btnPlayPause.setImageResource(R.drawable.btn_control_pause);
		}
	}

	private void startAnimation() {
		slideRaw.setBackgroundResource(R.drawable.slide_raw);
		frameAnimation = (AnimationDrawable) slideRaw.getBackground();
		frameAnimation.start();
	}

	private void optimizeForeground(float prevX) {
		// Uses integer division. With mDeviceWidth 1080 the threshold is 360, so releasing at
		// x=200 animates back to 0, while releasing at x=500 slides to 1080 and then detaches the
		// window.
		if (prevX < (mDeviceWidth / 3)) {
			ObjectAnimator animator = ObjectAnimator.ofFloat(mForegroundLayout, "translationX", prevX, 0f);
			animator.setDuration(300);
			animator.start();
		} else {
			ObjectAnimator animator = ObjectAnimator.ofFloat(mForegroundLayout, "translationX", prevX, mDeviceWidth);
			animator.setDuration(300);
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Detaching only after the slide ends lets the layout visibly leave the screen
					// first.
					detachLockScreenView();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			});
			animator.start();
		}
	}

	private View.OnTouchListener mViewTouchListener = new View.OnTouchListener() {
		// Per-gesture state, reset on ACTION_UP. lastLayoutX holds the last clamped position
		// reached during the drag.
		int touchMoveX = 0;
		float firstTouchX = 0f;
		float layoutPrevX = 0f;
		float lastLayoutX = 0f;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				firstTouchX = event.getX();
				layoutPrevX = mForegroundLayout.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				// Finger travel since touch-down; added to the layout's starting x, it gives the
				// dragged position.
				touchMoveX = (int) (event.getRawX() - firstTouchX);
				// A drag left of the starting edge is clamped to 0, so the layout never slides off
				// the left side.
				if (mForegroundLayout.getX() >= 0) {
					mForegroundLayout.setX((int) (layoutPrevX + touchMoveX));
					if (mForegroundLayout.getX() < 0) {
						mForegroundLayout.setX(0);
					}
					lastLayoutX = mForegroundLayout.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
				// Re-applying lastLayoutX and resetting y gives the release animation a known
				// starting point. A tap without movement leaves lastLayoutX at 0, so the layout
				// snaps back.
				mForegroundLayout.setX(lastLayoutX);
				mForegroundLayout.setY(0f);
				optimizeForeground(lastLayoutX);
				firstTouchX = 0f;
				layoutPrevX = 0f;
				touchMoveX = 0;
				lastLayoutX = 0f;
				break;
			}
			// Returning true consumes ACTION_DOWN, which is what makes this listener receive the
			// following MOVE and UP events.
			return true;
		}
	};

	@Override
	public void onDestroy() {
		Flog.e("Lock Service onDestroy()");
		// The handler is nulled first so static senders cannot post new messages to this instance
		// while the window is removed.
		sHandler = null;
		detachLockScreenView();
		super.onDestroy();
	}
}
