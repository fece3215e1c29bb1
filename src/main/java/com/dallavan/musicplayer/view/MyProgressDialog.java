/*
 * Builds a ProgressDialog only through newInstance, which sets the given message and returns the
 * dialog unshown; the private constructor allows no other way.
 */
package com.dallavan.musicplayer.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog with a message.
 */
public class MyProgressDialog extends ProgressDialog {

    private MyProgressDialog(Context context) {
        super(context);
    }

    public static MyProgressDialog newInstance(Context context, String message) {
        MyProgressDialog dialog = new MyProgressDialog(context);
        dialog.setMessage(message);
        return dialog;
    }
}
