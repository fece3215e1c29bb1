/*
 * Drives the core library's rate dialog, exit dialog, more-apps dialog and three ad helpers under
 * Robolectric, checking what each shows and which callbacks fire. Each test works on one plain
 * activity built in setUp and records callbacks as strings in calls, in the order they fire. After
 * every step that posts work, the main looper is run with idle() before anything is asserted.
 * StandIn.setFill decides whether ad loads return an ad, and tearDown turns it off so one test's
 * setting never reaches the next.
 */
package com.dallavan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.StandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The core library's jobs through its public calls, with the ads stand-in answering "no fill"
 * unless a test switches it to fill.
 */
@RunWith(RobolectricTestRunner.class)
// Instrumented so that the library's System.currentTimeMillis follows Robolectric's clock.
@Config(instrumentedPackages = "com.dallavan.core")
public class CoreLibraryTest {

    /**
     * Host for every dialog and ad view, rebuilt before each test.
     */
    private AppCompatActivity activity;
    /**
     * Callback log in firing order. Tests compare its toString or its size, so each listener adds
     * exactly one entry per call.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Fill is a static switch, so it has to be reset here after a test turns it on.
        StandIn.setFill(false);
    }

    private static void idle() {
        // Runs every task already queued on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BRateApp rateApp() {
        // This listener only logs "listener", so counting those entries shows how often the
        // library invoked the builder's callback.
        BRateApp rateApp = new BRateApp.Builder(activity, "native", () -> calls.add("listener"))
                .build();
        // Idles so that any work the builder posted has finished before a test calls show.
        idle();
        return rateApp;
    }

    /**
     * Requires the newest dialog to be up, clicks the button, runs the click's posted work, and
     * then requires that the click closed the dialog. The dialog is returned for further checks.
     */
    private Dialog clickInLatestDialog(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(buttonId).performClick();
        idle();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    @Test
    public void rateDialogShowsOnFirstEligibleCallAndEachButtonWorks() {
        // Rate: opens this app's store page and stops the prompts.
        BRateApp rateApp = rateApp();
        // show() returns true when it put a dialog up; with fresh preferences the rate dialog is
        // eligible on the first call.
        assertTrue(rateApp.show());
        clickInLatestDialog(R.id.btn_rate);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.dallavan.musicplayer", store.getDataString());
        // After Rate, this preference file no longer lets the rate dialog show.
        assertFalse(rateApp.showRateDialog());

        // No: stops the prompts without opening anything.
        PreferenceHelper.getPreferences(activity).edit().clear().commit();
        rateApp = rateApp();
        assertTrue(rateApp.showRateDialog());
        clickInLatestDialog(R.id.btn_no);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(rateApp.showRateDialog());

        // Later: asks again once the 90 days have passed.
        PreferenceHelper.getPreferences(activity).edit().clear().commit();
        rateApp = rateApp();
        assertTrue(rateApp.showRateDialog());
        clickInLatestDialog(R.id.btn_remind_later);
        assertFalse(rateApp.showRateDialog());
        // Moves the looper clock forward 91 days. Because the package is instrumented, the
        // library's currentTimeMillis follows that clock, so the 90-day wait has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(91));
        assertTrue(rateApp.showRateDialog());
        // One entry for each of the three rate dialogs built and answered above.
        assertEquals(3, calls.size());
    }

    @Test
    public void exitWithoutAdCallsYesListenerAtOnce() throws Exception {
        BRateApp rateApp = rateApp();
        // With the rate dialog off and no ad filled, show() puts nothing up and calls the listener
        // once at once.
        rateApp.setShowRateDialog(false);
        assertFalse(rateApp.show());
        assertEquals(1, calls.size());
        assertNull(ShadowDialog.getLatestDialog());

        // An app in another package builds the exit dialog through the builder's public calls.
        DialogExitApp.Builder builder = new DialogExitApp.Builder(activity);
        DialogExitApp.OnYesListener yes = () -> calls.add("yes");
        // getMethod finds only public methods, so this throws if either setter is not public.
        DialogExitApp.Builder.class.getMethod("setAdNativeId", String.class).invoke(builder, "native");
        DialogExitApp.Builder.class.getMethod("setOnYesListener", DialogExitApp.OnYesListener.class)
                .invoke(builder, yes);
        DialogExitApp exitApp = builder.build();
        idle();
        // With no ad, the exit dialog is skipped and the yes listener runs directly, after the
        // rate builder's earlier entry.
        assertFalse(exitApp.show());
        assertEquals("[listener, yes]", calls.toString());
    }

    @Test
    public void exitDialogWithAdHandlesNoYesAndNeverShowAgain() {
        StandIn.setFill(true);
        BRateApp rateApp = rateApp();
        rateApp.setShowRateDialog(false);

        // With fill on and the rate dialog off, show() brings up the exit dialog carrying the
        // filled ad.
        assertTrue(rateApp.show());
        TextView headline = ShadowDialog.getLatestDialog().findViewById(R.id.ad_headline);
        assertEquals("Stand-in ad", headline.getText().toString());
        clickInLatestDialog(R.id.btn_no);
        // No closes the dialog without calling any listener.
        assertTrue(calls.isEmpty());

        // "No" asked for a new ad, so the dialog comes again; never-show-again, then yes.
        assertTrue(rateApp.show());
        // Ticks the never-show box before Yes, so that choice is stored together with the answer.
        ShadowDialog.getLatestDialog().findViewById(R.id.cb_never_show).performClick();
        clickInLatestDialog(R.id.btn_yes);
        assertEquals(1, calls.size());

        // A new builder reads the same preferences, so the ticked box makes show() skip the dialog
        // even with fill on, and the listener runs.
        rateApp = rateApp();
        rateApp.setShowRateDialog(false);
        assertFalse(rateApp.show());
        assertEquals(2, calls.size());
    }

    @Test
    public void ourAppsDialogListsBundledEntriesByPriorityWithoutThisApp() {
        // Async tasks run inline on the calling thread, so the bundled list is loaded by the time
        // idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BUtils.showMoreAppDialog(activity.getSupportFragmentManager());
        idle();

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .getFragments().get(0);
        // The dialog's first fragment is taken to be the more-apps dialog opened just above.
        GridView grid = dialog.requireView().findViewById(R.id.grid_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each adapter view is inflated directly, so every entry is read, not just those the
            // grid has laid out.
            View item = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) item.findViewById(R.id.name)).getText().toString());
        }
        assertEquals("[Example Page, Example App, Example Site]", names.toString());
    }

    @Test
    public void nativeHelperRetriesOnceOnNoFillAndShowsAFilledAd() {
        FrameLayout parent = new FrameLayout(activity);
        AdmobNativeHelper helper = new AdmobNativeHelper.Builder(activity)
                .setAdNativeId("native").setParentView(parent).build();
        helper.setNativeAdListener(new AdmobNativeHelper.OnNativeAdListener() {
            @Override
            public void onNativeAdLoaded() {
                calls.add("loaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                calls.add("failed " + errorCode);
            }
        });
        // With fill off, the helper reports failure code 3, retries once, reports again, and adds
        // nothing to the parent.
        helper.loadAd();
        idle();
        assertEquals(0, parent.getChildCount());
        assertEquals("[failed 3, failed 3]", calls.toString());

        StandIn.setFill(true);
        helper.loadAd();
        idle();
        // Third entry, because the first two are the earlier failures.
        assertEquals("loaded", calls.get(2));
        assertEquals("Stand-in ad",
                ((TextView) parent.findViewById(R.id.ad_headline)).getText().toString());
    }

    @Test
    public void bannerHiddenOnNoFillAndShownOnFill() {
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        // The banner is read as the parent's first child, and its visibility follows the last
        // load's result.
        AdmobAdaptiveBanner banner = AdmobAdaptiveBanner.init(activity, parent).setAdUnitId("banner");
        banner.loadAd();
        idle();
        assertEquals(View.GONE, parent.getChildAt(0).getVisibility());

        StandIn.setFill(true);
        banner.loadAd();
        idle();
        assertEquals(View.VISIBLE, parent.getChildAt(0).getVisibility());
    }

    @Test
    public void interstitialShownWhenLoadedAndLoadedAgainAfterClose() {
        StandIn.setFill(true);
        AdmobFullHelper helper = AdmobFullHelper.init(activity).setAdUnitId("full")
                .setAdListener(new AdmobFullHelper.AdFullListener() {
                    @Override
                    public void onAdLoaded() {
                        calls.add("loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        calls.add("failed");
                    }

                    @Override
                    public void onAdClosed() {
                        calls.add("closed");
                    }
                });
        // load, then show. Closing the shown ad makes the helper load again, which logs the second
        // "loaded".
        helper.load();
        idle();
        helper.show();
        idle();
        assertEquals("[loaded, closed, loaded]", calls.toString());
    }
}
