/*
 * Stand-in for Google's Mobile Ads SDK (not served by any registry here): a banner view. Every
 * load answers later on the main looper with onAdFailedToLoad(3) (no fill) and shows nothing;
 * only when a test has called StandIn.setFill(true) does it fill, showing a plain labelled box.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdView extends FrameLayout {

    private AdListener adListener;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * There is no check that a size and an ad unit id were set; the SDK's loadAd throws
     * IllegalStateException without them.
     */
    public void loadAd(AdRequest request) {
        final boolean fill = StandIn.isFill();
        StandIn.answerLater(() -> {
            if (fill) {
                showPlainAd();
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            } else if (adListener != null) {
                adListener.onAdFailedToLoad(StandIn.ERROR_CODE_NO_FILL);
            }
        });
    }

    private void showPlainAd() {
        removeAllViews();
        TextView label = new TextView(getContext());
        label.setText(new UnifiedNativeAd().getHeadline());
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.BLACK);
        label.setBackgroundColor(Color.LTGRAY);
        int height = adSize == null ? 50 : adSize.getHeight();
        label.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
                getResources().getDisplayMetrics()));
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
