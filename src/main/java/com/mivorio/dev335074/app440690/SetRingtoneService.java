/*
 * Handles each intent on the IntentService worker thread. It reads the track, folder and
 * sound-type extras, inserts a MediaStore audio row flagged for that type, copies the asset or URL
 * contents into it, and makes it the default sound. From Android 10 on, the row gets a display
 * name and relative path; before that, it gets an absolute file path. An IO or runtime failure
 * deletes the half-written row, and the ERROR broadcast goes out in place of RINGTONE_SET.
 */
package com.mivorio.dev335074.app440690;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type). The track (AUDIO_ITEM) is an asset in AUDIO_FOLDER or a file at a URL; it is added to the
 * MediaStore in the matching public folder, copied there and made the default. Ends with the local
 * broadcast RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and result action is this prefix plus a name, e.g. PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.mivorio.dev335074.app440690.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the type falls back to ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            // Alarm and notification types map to their own folders; any other type goes to the
            // ringtones folder.
            String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The last path segment of the track uri is the file name, and its extension drives
            // the MIME type guess below.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // For the three known types exactly one flag is true; any other type sets none.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            }
            else {
                // Before Q the row records an absolute path, so the parent folder is made first.
                File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // Asset tracks are opened at folder/uri in the app's assets; other tracks are read
            // straight from their URL.
            try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
                 OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // read returns -1 only at the end of the stream, so each chunk of up to 8192 bytes
                // is written as it arrives.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            catch (IOException | RuntimeException e) {
                // Deleting the row keeps a partial or empty entry out of the media library.
                if (uri != null) {
                    getContentResolver().delete(uri, null, null);
                }
                throw e;
            }
            // This runs only after the copy succeeded, so the default never points at an
            // incomplete file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // The broadcast is sent on both success and failure, so receivers learn the outcome either
        // way. The default category lets filters that declare it match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
