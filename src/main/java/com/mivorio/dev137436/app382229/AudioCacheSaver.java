/*
 * Saves the parcelled cache as UTF-8 JSON in the app's private files, the same file
 * AudioCacheLoader reads back. It then broadcasts SAVED or ERROR together with the file name.
 */
package com.mivorio.dev137436.app382229;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/** Writes the cache parcelled in AUDIO_CACHE to the app's file FILENAME; answers SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app382229.extra.AUDIO_CACHE";
    static final String EXTRA_FILENAME = "com.mivorio.dev137436.app382229.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra gives null here; the NullPointerException from toJson is caught below
        // and answered with ERROR.
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result = "SAVED";
        try {
            // MODE_PRIVATE replaces any earlier contents of the file.
            FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(cache.toJson().toString().getBytes("UTF-8"));
            } finally {
                // Closed even when the write fails.
                out.close();
            }
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends in SAVED or ERROR, the two outcomes a listener must register for.
        Intent reply = new Intent("com.mivorio.dev137436.app382229.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(reply);
    }
}
