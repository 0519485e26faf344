/*
 * Posted through the activity's handler when the track-info progress dialog opens with no item; it
 * removes that dialog and shows a failure toast.
 */
package com.BrideFen;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable
{

    @Override
    public final void run() {
        activity.removeDialog(Radio127954.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorNotifier(Radio127954 radio127954) {
        activity = radio127954;
    }

    private final Radio127954 activity;
}
