/*
 * Turns a file written by AudioCacheSaver back into an AudioCacheMap. onHandleIntent reads the
 * FILENAME extra, read() loads the raw bytes and unmarshalls them as a Parcel, and the outcome
 * goes out as one broadcast in CATEGORY_DEFAULT. Requests run one at a time on the service's
 * worker thread, and onDestroy raises the cancelled flag that a load in progress checks before it
 * reports.
 */
package com.BrideFen;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the audio cache map from the app's file FILENAME and answers with a LOADED broadcast that
 * carries it as AUDIO_CACHE, or with CANCELLED or ERROR; each names the file. A file not written
 * yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.BrideFen.extra.FILENAME");
        // The action starts as ERROR and is replaced only on success or cancellation, so a missing
        // name or a failed read reports ERROR.
        Intent broadcast = new Intent("com.BrideFen.AudioCacheLoader.broadcast.ERROR");
        if (fileName != null) {
            try {
                AudioCacheMap cache = read(new File(getFilesDir(), fileName));
                if (cancelled) {
                    broadcast.setAction("com.BrideFen.AudioCacheLoader.broadcast.CANCELLED");
                } else {
                    broadcast.setAction("com.BrideFen.AudioCacheLoader.broadcast.LOADED");
                    broadcast.putExtra("com.BrideFen.extra.AUDIO_CACHE", cache);
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is sent back, even when null, so a receiver can match the answer to its
        // request.
        broadcast.putExtra("com.BrideFen.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    private static AudioCacheMap read(File file) throws IOException {
        // A missing file means no cache was ever saved, so an empty map is returned instead of an
        // error.
        if (!file.exists()) {
            return new AudioCacheMap();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            // unmarshall leaves the position at the end of the data; the parcel must be rewound
            // before the map is read from the start.
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
