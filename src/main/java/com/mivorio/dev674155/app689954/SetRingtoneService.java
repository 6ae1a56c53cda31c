/*
 * Runs on the IntentService worker thread, one request at a time. It reads the track, its asset
 * folder and the sound type from PREFIX-named extras and creates a MediaStore audio entry flagged
 * for that type. It then streams the track's bytes into the entry through open and makes it the
 * system default. Both outcomes are broadcast only to this app's own package.
 */
package com.mivorio.dev674155.app689954;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: adds it to MediaStore in the
 * shared folder for that sound type, copies it there and makes it the default with RingtoneManager.
 * Answers with the RINGTONE_SET broadcast, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev674155.app689954.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type given it uses the ringtone type; any value other than notification or alarm
        // goes to the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            // The file name is the last path segment of the track's url.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.url).getLastPathSegment());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The entry is created before copying, and the copy writes into its new content uri.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // try-with-resources closes both streams even when the copy fails.
            try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").setPackage(getPackageName()));
        } catch (IOException | RuntimeException e) {
            sendBroadcast(new Intent(PREFIX + "ERROR").setPackage(getPackageName())
                    .putExtra("com.mivorio.dev674155.app689954.extra.ERROR_MESSAGE", e.toString()));
        }
    }

    /** The track's bytes: an asset of the playlist's folder, a local file, or a download. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The asset path joins folder and url: folder "x" and url "a.mp3" open "x/a.mp3"; with
            // a null or empty folder the url alone is the path.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url);
        }
        if (new File(item.url).isFile()) {
            return new FileInputStream(item.url);
        }
        // Anything that is neither an asset nor an existing local file is read as a URL.
        return new URL(item.url).openStream();
    }
}
