package com.BrideFen;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

/** The dialog a screen shows while the player is busy. */
final class DialogFactory {

    private DialogFactory() {
    }

    static Dialog create(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.please_wait));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        return dialog;
    }
}
