/*
 * Marshals the AudioCacheMap it receives into Parcel bytes and writes them to a private app file,
 * which AudioCacheLoader later reads back with the same layout. Each request runs on the service's
 * worker thread and always ends with one broadcast in CATEGORY_DEFAULT whose action ends in the
 * result.
 */
package com.BrideFen;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map it is sent (AUDIO_CACHE) to the app's file FILENAME and answers with
 * a SAVED, CANCELLED or ERROR broadcast that names the file.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set by onDestroy and checked after marshalling but before the file is opened, so a cancelled
     * save writes nothing.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.BrideFen.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.BrideFen.extra.AUDIO_CACHE");
        // Stays ERROR when an extra is missing or writing throws an IOException.
        String result = "ERROR";
        if (fileName != null && cache != null) {
            Parcel parcel = Parcel.obtain();
            try {
                cache.writeToParcel(parcel, 0);
                // marshall gives the raw parcel bytes, the same layout that AudioCacheLoader
                // unmarshalls.
                byte[] bytes = parcel.marshall();
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    // Without MODE_APPEND the file is replaced, so only the latest map is kept.
                    FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
                    try {
                        out.write(bytes);
                    } finally {
                        out.close();
                    }
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The parcel is recycled on every path, including cancellation and errors.
                parcel.recycle();
            }
        }
        Intent broadcast = new Intent("com.BrideFen.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.BrideFen.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
