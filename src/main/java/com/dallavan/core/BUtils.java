package com.dallavan.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

/**
 * Small shared actions: the permission settings dialog, the our-apps dialog, and opening store,
 * page and web links.
 */
public final class BUtils {

    private BUtils() {
    }

    /**
     * Explains that the app needs its permissions. The positive button opens this app's system
     * details screen for result with requestCode; the negative one runs cancelListener.
     */
    public static void showSettingsDialog(final Activity activity, final int requestCode,
                                          DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.lib_permission_title)
                .setMessage(R.string.lib_permission_message)
                .setCancelable(false)
                .setPositiveButton(R.string.lib_go_to_settings, (dialog, which) -> {
                    dialog.cancel();
                    // The "package:<name>" URI points the settings screen at this app's own
                    // details.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    // The result comes back to the activity's onActivityResult with requestCode,
                    // so the caller can check the permissions again.
                    activity.startActivityForResult(intent, requestCode);
                })
                .setNegativeButton(R.string.lib_cancel, cancelListener)
                .show();
    }

    public static void showMoreAppDialog(FragmentManager fragmentManager) {
        // The tag names the fragment in the manager.
        new CrsDialogFragment().show(fragmentManager, "CrsDialogFragment");
    }

    /**
     * Opens this app's store page.
     */
    public static void openApp(Context context) {
        openApp(context, context.getPackageName());
    }

    /**
     * Opens the store page of packageName in the store app, or in the browser where no store app
     * answers.
     */
    public static void openApp(Context context, String packageName) {
        try {
            // Only a store app handles the market scheme. Without one, the web link below is used.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            openWebPage(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    /**
     * Opens the page in the Facebook app, or its link in the browser where that app is missing.
     */
    public static void openFacebookPage(Context context, String pageId, String link) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId)));
        } catch (ActivityNotFoundException e) {
            openWebPage(context, link);
        }
    }

    public static void openWebPage(Context context, String link) {
        // Unlike the two methods above, this one does not catch ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // Flags 0: this only checks that the package exists. NameNotFoundException means it
            // does not.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
