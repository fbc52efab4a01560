/*
 * Handles each intent on the IntentService worker thread. It serialises the parcelled map as UTF-8
 * JSON into the named private file, then broadcasts the outcome with the filename so the requester
 * can match it.
 */
package com.mivorio.dev619794.app683962;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the audio cache map it is handed to the named file in the app's files, then broadcasts
 * SAVED, or ERROR when it cannot.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev619794.app683962.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            // MODE_PRIVATE replaces any existing file, so each save writes the whole map rather
            // than appending to it.
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(cache.toJson().toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (IOException | JSONException | RuntimeException e) {
            // Any failure, including a runtime exception during writing, turns the result into
            // ERROR instead of crashing the worker.
            result = "ERROR";
        }
        // The action is the saver's broadcast prefix plus SAVED or ERROR.
        Intent broadcast = new Intent("com.mivorio.dev619794.app683962.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev619794.app683962.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
