package com.BrideFen;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist item as the ringtone, notification or alarm sound: copies it into that type's
 * folder, registers it with the media store, makes it the type's default and broadcasts
 * RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent("com.BrideFen.SetRingtoneService.RINGTONE_SET");
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = item.getUri().substring(item.getUri().lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            InputStream in = open(item, folder);
            Uri uri;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media store keeps the file in the type's folder of the shared storage.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    copy(in, getContentResolver().openOutputStream(uri));
                } else {
                    File target = Environment.getExternalStoragePublicDirectory(directory);
                    target.mkdirs();
                    File file = new File(target, name);
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
            } finally {
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result.setAction("com.BrideFen.SetRingtoneService.ERROR");
            result.putExtra("com.BrideFen.SetRingtoneService.ERROR_MESSAGE", e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /** An asset from the playlist's folder, or a downloadable file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri());
        }
        return new URL(item.getUri()).openStream();
    }

    private Uri insert(Uri table, ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + values.get(MediaStore.MediaColumns.TITLE));
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
