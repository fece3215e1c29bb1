/*
 * Creates the rate-the-app dialog from a layout given by the caller, filling its message from
 * three string resources joined with spaces. Each of the three buttons cancels the dialog, updates
 * PreferenceHelper and then notifies the optional OnRateListener. Rate and No stop further
 * prompts, and Rate also opens the app; Remind later sets a remind interval instead.
 */
package com.dallavan.core;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

final class DialogRateManager {

    private DialogRateManager() {

    }

    /**
     * The layout must contain dialog_rating_message, btn_rate, btn_no and btn_remind_later,
     * because each one is looked up and used without a null check.
     */
    static Dialog create(final Context context, int layoutDialogRateId, final OnRateListener onRateListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View contentDialog = View.inflate(context, layoutDialogRateId, null);
        builder.setView(contentDialog);
        TextView tv = contentDialog.findViewById(R.id.dialog_rating_message);
        String msg = context.getString(R.string.lib_rate_dialog_message_1)
                + " "
                + context.getString(R.string.lib_rate_dialog_message_2)
                + " "
                + context.getString(R.string.lib_rate_dialog_message_3);
        tv.setText(msg);

        final Dialog dialog = builder.create();

        contentDialog.findViewById(R.id.btn_rate).setOnClickListener(v -> {
            dialog.cancel();
            PreferenceHelper.setAgreeShowDialog(context, false);
            BUtils.openApp(context);
            if (onRateListener != null) {
                onRateListener.onRateClicked();
            }
        });

        contentDialog.findViewById(R.id.btn_no).setOnClickListener(v -> {
            PreferenceHelper.setAgreeShowDialog(context, false);
            dialog.cancel();
            if (onRateListener != null) {
                onRateListener.onRateClicked();
            }
        });

        contentDialog.findViewById(R.id.btn_remind_later).setOnClickListener(v -> {
            PreferenceHelper.setRemindInterval(context);
            dialog.cancel();
            if (onRateListener != null) {
                onRateListener.onRateClicked();
            }
        });

        return dialog;
    }
}
