/*
 * Wraps a single interstitial ad. load requests it, show displays it once it is ready, and closing
 * the ad starts the next load automatically. An enable flag gates both load and show, and an
 * optional listener receives the loaded, failed and closed events. If show is called before the ad
 * is ready, it logs a warning and starts a load instead of waiting, so the caller has to call show
 * again later.
 */
package com.dallavan.core;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobFullHelper {

    private boolean isShowAd = true;
    private Context mContext;
    private InterstitialAd mAd;

    private AdFullListener mAdListener = null;

    /**
     * This constructor leaves the ad unit unset, so setAdUnitId must be called before load.
     */
    public AdmobFullHelper(Context context) {
        mContext = context;
        mAd = new InterstitialAd(mContext);
    }

    public AdmobFullHelper(Context context, String adUnitId) {
        mContext = context;
        mAd = new InterstitialAd(mContext);
        mAd.setAdUnitId(adUnitId);
    }

    public static AdmobFullHelper init(Context context) {
        return new AdmobFullHelper(context);
    }

    public AdmobFullHelper setAdListener(AdFullListener listener) {
        mAdListener = listener;
        return this;
    }

    public AdmobFullHelper setEnableAd(boolean enable) {
        isShowAd = enable;
        return this;
    }

    public AdmobFullHelper setAdUnitId(String adUnitId) {
        mAd.setAdUnitId(adUnitId);
        return this;
    }

    /**
     * Every call reinstalls the SDK listener and sends a new request. Devices on the test list
     * receive test ads.
     */
    public void load() {
        if (!isShowAd)
            return;

        AdRequest.Builder builder = new AdRequest.Builder();

        builder.addTestDevice("932BC0F3A6CE1358D9188149103BBE6E")
                .addTestDevice("763FDD86ECB4C08618E736044A27EA7B")
                .addTestDevice("7FC51DDEC19DAEA781D4E2C53347FC12")
                .addTestDevice("DBC4C6A3929266CC110D6AC957B37ED3")
                .addTestDevice("7F56C24A74D304D798BC4B26CBE48FA6")
                .addTestDevice("15708F0D300B92635D05A45249A33E17");

        builder.addTestDevice("E7C3E06787B388290A6C323EF2222F92");

        AdRequest adRequest = builder.build();

        mAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);

                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(i);
                }

            }

            // Reloading on close keeps an ad ready for the next show without the caller calling
            // load. The caller's listener is notified before the new request starts.
            @Override
            public void onAdClosed() {
                super.onAdClosed();

                if (mAdListener != null) {
                    mAdListener.onAdClosed();
                }

                AdRequest.Builder builder = new AdRequest.Builder();

                builder.addTestDevice("932BC0F3A6CE1358D9188149103BBE6E")
                        .addTestDevice("763FDD86ECB4C08618E736044A27EA7B")
                        .addTestDevice("7F56C24A74D304D798BC4B26CBE48FA6")
                        .addTestDevice("761118FD5FED942571390A8CFB409576")
                        .addTestDevice("15708F0D300B92635D05A45249A33E17");

                builder.addTestDevice("E7C3E06787B388290A6C323EF2222F92");

                AdRequest adRequest = builder.build();
                mAd.loadAd(adRequest);
            }
        });

        mAd.loadAd(adRequest);
    }

    /**
     * Returns silently when ads are disabled.
     */
    public void show() {
        if (!isShowAd)
            return;

        // isLoaded is false both before any request and while a request is still in flight, and in
        // either case the else branch sends another request.
        if (mAd.isLoaded()) {
            mAd.show();
        } else {
            Log.w("INTERSTITIAL", "NOT Done loading but show() called");
            load();
        }
    }

    public AdmobFullHelper setShowAfterLoaded(boolean enable) {
        return this;
    }

    /**
     * Events passed through from the SDK listener; i is the SDK's error code.
     */
    public interface AdFullListener {
        void onAdLoaded();

        void onAdFailedToLoad(int i);

        void onAdClosed();
    }

}
