/*
 * Shows a loading screen while three separate jobs run: an interstitial load, a batch of
 * NUMBER_OF_ADS native ads stored in PreloadNativeAdsList, and, once storage permissions are
 * granted, a background restore of the last song list. Each job sets its own flag or counter and
 * then calls startMainActivity. That method launches MainActivity when all three are done, may
 * show the interstitial, and finishes. The saved language preference sets the locale before
 * anything else.
 */
package com.dallavan.musicplayer.activity;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dallavan.core.BUtils;
import com.dallavan.core.PreloadNativeAdsList;
import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.utils.PlaybackHelper;
import com.dallavan.musicplayer.utils.SongUtils;
import com.dallavan.musicplayer.utils.Utils;
import com.dallavan.musicplayer.view.AVLoadingIndicatorView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class SplashActivity extends AppCompatActivity {

    /**
     * Size of the native ad batch; the counter must reach this value before leaving.
     */
    public static final int NUMBER_OF_ADS = 3;

    private static final int REQUEST_CODE_REQUEST_PERMISSION = 1111;

    private AVLoadingIndicatorView loadingIndicatorView;

    private InterstitialAd mInterstitialAd;

    private boolean isAdLoaded = false;

    private boolean isLoadData = false;

    /**
     * True only between onResume and onStop, so the interstitial is shown only while the splash is
     * in the foreground.
     */
    private boolean isShowFullAd = true;

    /**
     * Example: with 3 requested, two loads give 2; a failure then forces 3, and a late success
     * could make it 4, which is why the check uses >=.
     */
    private int numberNativeAdsLoaded = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //check language of application
        String language = Utils.getSharePreferences(this).getString("pref_language",
                Locale.getDefault().getLanguage());
        Locale locale = new Locale(language.toLowerCase());
        // Locale.setDefault and updateConfiguration change the language only for resources loaded
        // afterwards, so strings must be read after this step.
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        loadingIndicatorView = findViewById(R.id.loading_indicator_view);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.full_ad_id));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                isAdLoaded = true;
                startMainActivity();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // A failure also counts as done, so a missing ad never blocks the launch; the
                // isLoaded check later keeps it from being shown.
                isAdLoaded = true;
                startMainActivity();
            }
        });

        loadNativeAds();

        checkRuntimePermissions();
    }

    private void loadNativeAds() {
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.native_ad_id));
        builder.forUnifiedNativeAd(unifiedNativeAd -> {
            PreloadNativeAdsList.getInstance().add(unifiedNativeAd);
            numberNativeAdsLoaded++;
            startMainActivity();
        });

        builder.withAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int i) {
                // Jumping straight to the target ends the wait after any failure, even with ads
                // still pending.
                numberNativeAdsLoaded = NUMBER_OF_ADS;
                startMainActivity();
            }
        });

        AdLoader adLoader = builder.build();
        adLoader.loadAds(new AdRequest.Builder().build(), NUMBER_OF_ADS);
    }

    private void checkRuntimePermissions() {
        // Asks for both storage permissions. Only a full grant starts the data load, and that load
        // is the only path that sets isLoadData.
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            new LoadAsyncTask(SplashActivity.this)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showSettingsDialog();
                        }
                    }
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continuing the request prompts again without a custom rationale.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    private void showSettingsDialog() {
        // The listener passed here finishes the screen; returning from system settings comes back
        // through onActivityResult with this request code.
        BUtils.showSettingsDialog(this, REQUEST_CODE_REQUEST_PERMISSION, (dialog, which) -> {
           finish();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_REQUEST_PERMISSION) {
            // Checks again after returning from settings; a grant now starts the load.
            checkRuntimePermissions();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadingIndicatorView.show();
        isShowFullAd = true;
    }

    @Override
    protected void onStop() {
        loadingIndicatorView.hide();
        isShowFullAd = false;
        super.onStop();
    }

    private void loadDataCompleted() {
        isLoadData = true;
        startMainActivity();
    }

    private void startMainActivity() {
        // Each condition is set by its own callback, so this is called from all of them and only
        // the last completes it; a callback after that finds this screen finishing.
        if(!isFinishing() && numberNativeAdsLoaded >= NUMBER_OF_ADS && isLoadData && isAdLoaded) {
            Intent intent = new Intent(this, MainActivity.class);
            if(getIntent() != null && MainActivity.ACTION_EXPANDED_PANEL.equals(getIntent().getAction())) {
                intent.setAction(MainActivity.ACTION_EXPANDED_PANEL);
            }
            startActivity(intent);
            if(isShowFullAd && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
            finish();
        }
    }

    private static class LoadAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<SplashActivity> mActivity;

        LoadAsyncTask(SplashActivity activity) {
            mActivity = new WeakReference<>(activity);

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            SplashActivity activity = mActivity.get();
            // Restores the last saved list only when the shared queue is empty; an existing queue
            // or a collected activity yields false, so the service is not started.
            if(PlaybackHelper.SONGS_LIST.isEmpty() && activity != null) {
                return SongUtils.getLastListSong(activity);
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            SplashActivity activity = mActivity.get();
            if(activity != null && aBoolean) {
                Intent intent = new Intent(activity, PlaybackService.class);
                // The service is started with this action only when songs were restored.
                intent.setAction("action_init_player");
                activity.startService(intent);
            }

            (new Handler()).postDelayed(() -> {
                SplashActivity splash = mActivity.get();
                if(splash != null) {
                    splash.loadDataCompleted();
                }
            }, 200);
        }
    }
}
