/*
 * Hosts the player's single screen: a navigation drawer, a content area whose fragments change
 * through the menu and back navigation, and a sliding-up panel that holds the now-playing
 * fragment. The activity binds to PlaybackService from onStart to onStop and hands the service out
 * through getPlaybackService. Messages posted to the static sHandler are routed by code to private
 * methods. Those methods pass each update to the now-playing fragment and to whichever list
 * fragment is showing. Background, shuffle and repeat settings come from shared preferences during
 * onCreate. Interstitial and rate dialogs appear at some navigation points.
 */
package com.dallavan.musicplayer.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.dallavan.core.AdmobFullHelper;
import com.dallavan.core.BRateApp;
import com.dallavan.core.BUtils;
import com.dallavan.core.PreloadNativeAdsList;
import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.fragment.MainFragment;
import com.dallavan.musicplayer.fragment.MusicsListFragment;
import com.dallavan.musicplayer.fragment.PlaySongFragment;
import com.dallavan.musicplayer.fragment.PlaylistDetailFragment;
import com.dallavan.musicplayer.fragment.SearchFragment;
import com.dallavan.musicplayer.fragment.SettingFragment;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.utils.DialogUtils;
import com.dallavan.musicplayer.utils.PlaybackHelper;
import com.dallavan.musicplayer.utils.Utils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Intent action asking for the playing panel to open expanded at launch; SplashActivity copies
     * it onto the intent it starts, and initPlayingPage checks it.
     */
    public static final String ACTION_EXPANDED_PANEL = "action_expanded_panel";

    /**
     * Null before the first onCreate and again after onDestroy; as a static field it is the route
     * other classes use to post to this screen.
     */
    public static MyHandler sHandler;
    private DrawerLayout mDrawerLayout;
    private SlidingUpPanelLayout slidingUpPanelLayout;
    /**
     * True from a successful bindService until onStop unbinds or the service disconnects; it
     * guards unbindService, which throws for a connection that is not registered.
     */
    private boolean mBound = false;
    private SharedPreferences mPref;
    /**
     * Null until onServiceConnected runs; nothing clears it on unbind, so it can still refer to
     * the service after onStop.
     */
    private PlaybackService mService;
    private ImageView mAppBackground;
    private ImageView navBackground;
    private PlaySongFragment playSongFragment;
    private BRateApp bRateApp;
    private AdmobFullHelper admobFullHelper;
    public static boolean showAd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        //Init rate application dialog
        bRateApp = new BRateApp.Builder(this, getString(R.string.native_ad_id), MainActivity.this::finish)
                .isPremium(false)
                .displayDoNotShowAgain(false)
                .build();

        showAd = true;

        //Init admob to show interstitial ad
        admobFullHelper = AdmobFullHelper.init(this);
        // The interstitial is requested once here; showFullAds later asks the helper to display
        // it.
        admobFullHelper.setAdUnitId(getString(R.string.full_ad_id))
                .setShowAfterLoaded(false)
                .load();

        // mPref must be set before initViews, which reads it for the player flags and the
        // background.
        mPref = Utils.getSharePreferences(this);

        initViews();
        sHandler = new MyHandler(this);
        if (savedInstanceState == null) initHomeFragment();
    }

    public void showFullAds() {
        if(admobFullHelper != null)
            admobFullHelper.show();
    }

    /**
     * Relies on playSongFragment, which initPlayingPage creates during onCreate, so this is usable
     * only after onCreate.
     */
    public void refreshQueueSong() {
        playSongFragment.updateChangeSong();
    }

    public void refreshSongList(Song song, boolean isDelete) {
        // Only MainFragment and PlaylistDetailFragment react; any other fragment in content_layout
        // is left alone. Example: with MainFragment showing, isDelete true calls deleteSong and
        // false calls refreshSongList.
        Fragment fragmentContains = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if(fragmentContains instanceof MainFragment) {
            if(isDelete) {
                ((MainFragment) fragmentContains).deleteSong(song);
            } else {
                ((MainFragment) fragmentContains).refreshSongList(song);
            }
        } else if(fragmentContains instanceof PlaylistDetailFragment) {
            ((PlaylistDetailFragment) fragmentContains).refreshSongList(song, isDelete);
        }
    }

    /**
     * initPlayingPage runs before setAppBackground so that playSongFragment exists and receives
     * the background too.
     */
    private void initViews() {
        mAppBackground = findViewById(R.id.app_background);
        navBackground = findViewById(R.id.nav_background);
        initDrawer();
        initConfigPlayer();
        initPlayingPage();
        setAppBackground();
    }

    public void setAppBackground() {
        // Three sources: with pref_use_wallpaper on, a plain colour; otherwise pref_wallpaper
        // selects a drawable resource (positive value) or a cached bitmap file (zero). The default
        // -1 leaves the views untouched.
        boolean isUseWallPaper = mPref.getBoolean("pref_use_wallpaper", false);
        if(isUseWallPaper) {
            mAppBackground.setImageBitmap(null);
            navBackground.setImageBitmap(null);
            String colorCode = mPref.getString("pref_color_code", "");
            // An empty colour code falls back to the R.array.listColors palette.
            // pref_color_position must index inside that array, or the lookup throws; position 2
            // picks the third entry.
            if("".equals(colorCode)) {
                int mColors[] = getResources().getIntArray(R.array.listColors);
                int posColor = mPref.getInt("pref_color_position", 0);
                mAppBackground.setBackgroundColor(mColors[posColor]);
                navBackground.setBackgroundColor(mColors[posColor]);
            } else {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // such as one not in #RRGGBB or #AARRGGBB form.
                mAppBackground.setBackgroundColor(Color.parseColor(colorCode));
                navBackground.setBackgroundColor(Color.parseColor(colorCode));
            }
            if(playSongFragment != null) {
                playSongFragment.setPlaySongBackground(null);
            }
            return;
        }

        // Positive values are used directly as drawable resource ids, and each call decodes a
        // fresh bitmap.
        int wallpaper = mPref.getInt("pref_wallpaper", -1);
        if(wallpaper > 0) {
            Bitmap image = BitmapFactory.decodeResource(getResources(), wallpaper);
            mAppBackground.setImageBitmap(null);
            navBackground.setImageBitmap(null);
            mAppBackground.setImageBitmap(image);
            navBackground.setImageBitmap(image);

            if(playSongFragment != null) {
                playSongFragment.setPlaySongBackground(image);
            }
        } else if(wallpaper == 0) {
            Bitmap bitmAppBackground = Utils.getBitmapFileCache(this);
            // When the cache returns null nothing changes, so the previous background stays.
            if(bitmAppBackground != null) {
                mAppBackground.setImageBitmap(null);
                navBackground.setImageBitmap(null);
                mAppBackground.setImageBitmap(bitmAppBackground);
                navBackground.setImageBitmap(bitmAppBackground);

                if(playSongFragment != null) {
                    playSongFragment.setPlaySongBackground(bitmAppBackground);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            Intent intentSer = new Intent(this, PlaybackService.class);
            // Binding and then starting keeps the service alive after onStop unbinds; failures are
            // only logged, leaving mService null. mBound is set at once, so a stop before the
            // connection callback still unbinds.
            mBound = bindService(intentSer, mServiceConnection, Context.BIND_AUTO_CREATE);
            startService(intentSer);
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from the service
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
    }

   /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the PlaybackService instance
            PlaybackService.PlaybackBinder binder = (PlaybackService.PlaybackBinder) service;
            // The cast to PlaybackBinder works only for a local binder, that is, a service running
            // in this process.
            mService = binder.getService();
            // Repeats the flag already set from bindService's result.
            mBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this when the service's process ends unexpectedly, not after
            // unbindService.
            mBound = false;
        }
    };

    /**
     * Returns null before the first connection, so callers must check.
     */
    public PlaybackService getPlaybackService() {
        return mService;
    }

    /**
     * Init player config for player
     */
    private void initConfigPlayer() {
        // Copies the saved modes into PlaybackHelper's static flags, which every reader shares;
        // each onCreate overwrites them.
        PlaybackHelper.SONG_SHUFFLER = mPref.getBoolean("pref_shuffle", false);
        PlaybackHelper.SONG_REPEAT_ONE = mPref.getBoolean("pref_repeat_one", false);
        PlaybackHelper.SONG_REPEAT_ALL = mPref.getBoolean("pref_repeat_all", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acts only when a song is selected (SONG_ID not -1) and paused, and only if the service
        // reports it is running, because the service's static handler is used directly.
        if(PlaybackHelper.SONG_ID != -1 && PlaybackHelper.SONG_PAUSE) {
            if(PlaybackService.sRunning) {
                PlaybackService.sHandler.sendEmptyMessage(9);
            }
        }
    }

    /**
     * Init drawer layout
     */
    private void initDrawer() {
        mDrawerLayout = findViewById(R.id.drawer_layout);

        // The toggle is only registered as a drawer listener; its overrides add no behaviour and
        // no action-bar sync is done here.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

            }

        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // All five menu items share onClick, which dispatches by view id.
        findViewById(R.id.nav_setting).setOnClickListener(this);
        findViewById(R.id.nav_rate).setOnClickListener(this);
        findViewById(R.id.nav_feedback).setOnClickListener(this);
        findViewById(R.id.nav_info).setOnClickListener(this);
        findViewById(R.id.nav_our_apps).setOnClickListener(this);
    }

    private void initHomeFragment() {
        // Runs only on a first create: a restored state brings back its own screens. Allowing
        // state loss lets this run from onCreate without throwing.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, MainFragment.newInstance())
                .commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        // Releases the native ads that SplashActivity preloaded into the shared list.
        PreloadNativeAdsList.getInstance().destroy();
        // Posts attempted after this point find no handler; a message already queued is still
        // covered by MyHandler's WeakReference check.
        sHandler = null;
        super.onDestroy();
    }

    /**
     * Set drawer lock mode
     * @param mode DrawerLayout.LOCK_MODE_LOCKED_OPEN;
     *             DrawerLayout.LOCK_MODE_LOCKED_CLOSED
     *             DrawerLayout.LOCK_MODE_UNLOCKED
     */
    public void setDrawerLockMode(int mode) {
        mDrawerLayout.setDrawerLockMode(mode);
    }

    /**
     * open drawer
     */
    public void openDrawer() {
        // Gravity.START opens the drawer from the leading edge in both left-to-right and
        // right-to-left layouts.
        mDrawerLayout.openDrawer(Gravity.START);
    }

    @Override
    public void onBackPressed() {
        // Back is consumed by the first step that applies, in this order: close the drawer,
        // collapse an expanded panel, pop a fragment, and finally show the rate dialog.
        if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        } else if(slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            // The clock's millisecond value acts as a cheap random draw, so about one collapse in
            // five requests the interstitial: a press at a time ending in 0 or 5 ms qualifies.
            if(System.currentTimeMillis() % 5 == 0L)
                showFullAds();
        } else if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            // Neither finish nor super.onBackPressed is called here; leaving goes through the rate
            // dialog, whose builder received finish as its callback. Only a true result from show
            // requests the interstitial.
            if (bRateApp.show())
                showFullAds();
        }
    }

    public void setSlidingLayoutState(SlidingUpPanelLayout.PanelState state) {
        slidingUpPanelLayout.setPanelState(state);
    }

    /**
     * Init playing page
     */
    private void initPlayingPage() {
        slidingUpPanelLayout = findViewById(R.id.sliding_layout);

        // The panel opens expanded only if the launch intent asks for it and a queue with a valid
        // position exists; otherwise the playing page starts collapsed.
        if(getIntent() != null && ACTION_EXPANDED_PANEL.equals(getIntent().getAction())) {
            if(!PlaybackHelper.SONGS_LIST.isEmpty() && PlaybackHelper.SONG_POS != -1) {
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                playSongFragment = PlaySongFragment.newInstance(true);
            } else {
                playSongFragment = PlaySongFragment.newInstance();
            }
        } else {
            playSongFragment = PlaySongFragment.newInstance();
        }

        // Unlike the home fragment, this replace runs on every create, including after a restore,
        // so the playing page is always a new instance.
        getSupportFragmentManager().beginTransaction().replace(R.id.dragView, playSongFragment).commit();

        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // slideOffset runs from 0 when collapsed to 1 when expanded and is passed straight
                // on to the fragment.
                playSongFragment.setAlphaPlaybackLayout(slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // While the panel is fully expanded, the drawer is locked closed so a swipe cannot
                // open it over the playing page. Any other state, including mid-drag, unlocks it.
                if(newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
                playSongFragment.layoutWithState(newState);
            }
        });
    }

    public int getAudioSessionId() {
        // Precondition: the service must already be connected, since mService is dereferenced
        // without a check.
        return mService.getAudioSessionId();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_setting:
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_layout, SettingFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
                // Opening settings always requests an interstitial, unlike the chance-based
                // request on back presses.
                showFullAds();
                break;

            case R.id.nav_feedback:
                String subject = getString(R.string.app_name);
                String to = "feedback@musicapp.example";
                Utils.sendFeedback(this, subject, to);
                break;

            case R.id.nav_info:
                try {
                    // versionName is read from the installed package; NameNotFoundException is
                    // checked, so it must be caught even for the app's own package.
                    String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    version = getString(R.string.msg_about) + ": " + version;
                    DialogUtils.showOneButtonDialog(this, getString(R.string.menu_about), version, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.nav_our_apps:
                BUtils.showMoreAppDialog(getSupportFragmentManager());
                break;

            case R.id.nav_rate:
                BUtils.openApp(this, getPackageName());
                break;
        }

        // Every click ends by closing the drawer, including ids the switch does not handle.
        mDrawerLayout.closeDrawers();
    }


    /**
     * Update new playlist to home fragment
     */
    public void updatePlaylist() {
        // A MainFragment refreshes its playlists and a PlaylistDetailFragment reloads its songs;
        // other fragments ignore the call.
        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if(contentFragment instanceof  MainFragment) {
            ((MainFragment)contentFragment).updatePlaylist();
        } else if(contentFragment instanceof PlaylistDetailFragment) {
            ((PlaylistDetailFragment) contentFragment).refreshSongList();
        }
    }

    /**
     * Reload songs list of home fragment if it is current
     */
    public void updateSongList() {
        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if(contentFragment instanceof  MainFragment) {
            ((MainFragment)contentFragment).updateSongList();
        }
    }

    /**
     * Update favorite songs list to home fragment if it is current
     */
    public void updateFavSongList() {
        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if(contentFragment instanceof  MainFragment) {
            ((MainFragment)contentFragment).updateFavSongList();
        }
    }

    /**
     * Update history listen of home fragment if it is current
     */
    private void updateHistoryList() {
        // Private; it is reached only through sHandler message 16.
        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if(contentFragment instanceof  MainFragment) {
            ((MainFragment)contentFragment).updateHistoryList();
        }
    }

    /**
     * Static, and holds the activity only weakly, so a queued message does not keep a finished
     * activity alive; each case checks for null first, and a message that finds no activity is
     * dropped.
     */
    public static class MyHandler extends Handler {
        WeakReference<MainActivity> mActivity;

        MyHandler(MainActivity context) {
            this.mActivity = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // get() returns null once the activity is collected.
            MainActivity activity = mActivity.get();
            // Codes 12 and 13 share one path; codes other than 11, 12, 13, 14 and 16 are ignored.
            switch (msg.what) {
                case 11:
                    if(activity != null) {
                        activity.updateChangeSong(msg);
                    }
                    break;

                case 12:
                case 13:
                    if(activity != null) {
                        activity.updateTogglePlayPauseSong();
                    }
                    break;

                case 14:
                    if(activity != null) {
                        // msg.obj must be a long[], or the cast throws ClassCastException.
                        activity.updateProgressBar((long[])msg.obj);
                    }
                    break;

                case 16:
                    if(activity != null) {
                        activity.updateHistoryList();
                    }
                    break;
            }
        }
    }

    /**
     * Update process time and progress bar
     * @param currentTime progress values passed on to the playing page
     */
    private void updateProgressBar(long[] currentTime) {
        playSongFragment.updateProgressBar(currentTime);
    }

    /**
     * update state of play pause button to listening songs fragment
     */
    private void updateTogglePlayPauseSong() {
        // The playing page is always updated. The MusicsListFragment in layout_list_song is
        // checked only when content_layout holds neither a MainFragment nor a SearchFragment.
        playSongFragment.updateTogglePlayPauseSong();
        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if(contentFragment instanceof MainFragment) {
            ((MainFragment) contentFragment).notifySongState();
        } else if(contentFragment instanceof SearchFragment) {
            ((SearchFragment) contentFragment).notifySongState();
        } else {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.layout_list_song);
            if(f instanceof MusicsListFragment)
                ((MusicsListFragment) f).notifySongState();
        }
    }

    /**
     * Notify the playing page and the current songs list that the song changed
     * @param msg
     *              msg.obj : a Song to remove from the list, or null if the song only changed
     */
    private void updateChangeSong(Message msg) {
        // Uses the same fragment dispatch as updateTogglePlayPauseSong: a non-null obj removes
        // that Song from the visible list, while null calls notifySongChanged.
        playSongFragment.updateChangeSongPlayingRows();
        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if(contentFragment instanceof  MainFragment) {
            if(msg.obj != null)
                ((MainFragment)contentFragment).deleteSong((Song) msg.obj);
            else
                ((MainFragment)contentFragment).notifySongChanged();
        } else if(contentFragment instanceof SearchFragment) {
            if(msg.obj != null)
                ((SearchFragment)contentFragment).deleteSong((Song) msg.obj);
            else
                ((SearchFragment) contentFragment).notifySongChanged();
        } else {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.layout_list_song);
            if(f instanceof MusicsListFragment) {
                if(msg.obj != null)
                    ((MusicsListFragment)f).deleteSong((Song) msg.obj);
                else
                    ((MusicsListFragment) f).notifySongChanged();
            }

        }
    }
}
