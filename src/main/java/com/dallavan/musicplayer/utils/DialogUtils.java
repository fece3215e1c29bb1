package com.dallavan.musicplayer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.controller.PlaybackController;

/**
 * The app's small dialogs: a message, a yes/no question, a text entry and the sleep timer.
 */
public class DialogUtils {

    /**
     * Preference key of the sleep timer, in minutes; 0 is off. The playback service reads it.
     */
    public static final String PREF_TIME_COUNTDOWN = "pref_time_countdown";

    /**
     * The tapped item's index picks the minutes; 0 is shown as off.
     */
    private static final int[] TIMER_MINUTES = {0, 15, 30, 45, 60, 90};

    public interface OnYesListener {
        void onYes();
    }

    public interface OnTextListener {
        void onText(String text);
    }

    /**
     * A message with an OK button; listener may be null.
     */
    public static void showOneButtonDialog(Context context, String title, String message,
                                           DialogInterface.OnClickListener listener) {
        // A null listener only closes the dialog.
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, listener)
                .show();
    }

    /**
     * A question; onYes runs only when the user answers OK.
     */
    public static void showTwoButtonDialog(Context context, String title, String message,
                                           OnYesListener onYes) {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> onYes.onYes())
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    /**
     * A text entry. An empty or blank entry shows emptyMessage and keeps the dialog open;
     * otherwise the trimmed text goes to onText.
     */
    public static void showEditDialog(Context context, String title, String emptyMessage,
                                      OnTextListener onText) {
        EditText editText = new EditText(context);
        editText.setSingleLine();
        // The OK listener stays null here and is replaced after show, since getButton returns a
        // button only once the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(R.string.dialog_btn_ok, null)
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
        // This listener replaces the default one, which would close the dialog even on empty text.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = editText.getText().toString().trim();
            if (text.isEmpty()) {
                BToast.show(context, emptyMessage, Toast.LENGTH_SHORT);
                return;
            }
            // The dialog closes before onText runs, so the callback may open another dialog.
            dialog.dismiss();
            onText.onText(text);
        });
    }

    /**
     * The sleep timer: off or a number of minutes, stored under PREF_TIME_COUNTDOWN; the playback
     * service then (re)starts or cancels its countdown.
     */
    public static void showTimerDialog(Activity activity) {
        String[] items = new String[TIMER_MINUTES.length];
        for (int i = 0; i < TIMER_MINUTES.length; i++) {
            // timer_minutes takes the minutes as its format argument.
            items[i] = TIMER_MINUTES[i] == 0 ? activity.getString(R.string.timer_off)
                    : activity.getString(R.string.timer_minutes, TIMER_MINUTES[i]);
        }
        new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.title_sleep_timer)
                .setItems(items, (dialog, which) -> {
                    // apply updates the in-memory preferences at once, so the service reads the
                    // new value when started next.
                    Utils.getSharePreferences(activity).edit()
                            .putInt(PREF_TIME_COUNTDOWN, TIMER_MINUTES[which]).apply();
                    PlaybackController.startTimeCountDown(activity);
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }
}
