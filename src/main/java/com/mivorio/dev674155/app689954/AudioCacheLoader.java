/*
 * Restores the saved AudioCacheMap on the IntentService worker thread. It reads the whole file
 * into bytes, unmarshalls them into a Parcel and rebuilds the map with AudioCacheMap.CREATOR. The
 * result is sent as a broadcast.
 */
package com.mivorio.dev674155.app689954;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to FILENAME in the app's files and answers LOADED with
 * it in AUDIO_CACHE (an empty map when there is no such file yet), or ERROR, each with the FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.FILENAME");
        File file = new File(getFilesDir(), filename);
        Intent broadcast = new Intent("com.mivorio.dev674155.app689954.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap cache = new AudioCacheMap();
        if (file.exists()) {
            Parcel parcel = Parcel.obtain();
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                // The file is read in one piece into a buffer sized by file.length() cast to int,
                // so the whole file must fit in memory.
                byte[] data = new byte[(int) file.length()];
                in.readFully(data);
                parcel.unmarshall(data, 0, data.length);
                // Unmarshalling leaves the position at the end, so it is moved back to 0 for
                // createFromParcel to read from the start.
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                // On failure only the action changes. The broadcast is still sent and carries the
                // empty map built before the read, because cache is assigned only after a complete
                // parse.
                broadcast.setAction("com.mivorio.dev674155.app689954.AudioCacheLoader.broadcast.ERROR");
            } finally {
                // The Parcel is recycled on every path, success or failure.
                parcel.recycle();
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev674155.app689954.extra.FILENAME", filename);
        broadcast.putExtra("com.mivorio.dev674155.app689954.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcast);
    }
}
