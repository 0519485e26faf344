/*
 * Builds an indeterminate, cancellable progress dialog with the please-wait message; the caller
 * shows and dismisses it.
 */
package com.BrideFen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/** The dialog a screen shows while the player is busy. */
final class DialogFactory {

    private DialogFactory() {
    }

    static Dialog create(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.please_wait));
        dialog.setIndeterminate(true);
        // Back cancels it, so a screen cannot count on it staying up until dismissed.
        dialog.setCancelable(true);
        return dialog;
    }
}
