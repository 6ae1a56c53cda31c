/*
 * Runs on IntentService's worker thread. It flattens the map into a Parcel, writes the bytes of
 * Parcel.marshall() to the named file in the app's files directory, then broadcasts SAVED or,
 * after an IOException, ERROR. Each broadcast carries the file name, so the receiver can tell
 * which save finished.
 */
package com.mivorio.dev674155.app689954;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map's parcel to FILENAME in the app's files and answers SAVED or ERROR
 * with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev674155.app689954.extra.AUDIO_CACHE");
        String action = "com.mivorio.dev674155.app689954.AudioCacheSaver.broadcast.SAVED";
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), filename))) {
            cache.writeToParcel(parcel, 0);
            // Reading the file back means unmarshalling these bytes into a Parcel and handing it
            // to AudioCacheMap.CREATOR.
            out.write(parcel.marshall());
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev674155.app689954.AudioCacheSaver.broadcast.ERROR";
        } finally {
            parcel.recycle();
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev674155.app689954.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
