package com.mivorio.dev137436.app382229;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Reads the cache saved in the app's file FILENAME and answers LOADED with it in AUDIO_CACHE; a
 * file never saved loads as an empty cache. ERROR when the file can't be read.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        Intent reply = new Intent("com.mivorio.dev137436.app382229.AudioCacheLoader.broadcast.LOADED");
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap cache = new AudioCacheMap();
            if (file.exists()) {
                cache = AudioCacheMap.fromJson(new JSONObject(new String(StorageUtils.readFile(file), Charset.forName("UTF-8"))));
            }
            reply.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, cache);
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            reply.setAction("com.mivorio.dev137436.app382229.AudioCacheLoader.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
        sendBroadcast(reply);
    }
}
