package com.BrideFen;

import android.os.AsyncTask;

/** A background fetch of a track's information for the track-info dialog; the screens cancel it. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
