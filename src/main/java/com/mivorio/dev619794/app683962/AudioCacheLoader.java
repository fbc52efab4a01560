/*
 * Handles one intent at a time on the IntentService worker thread. It reads the whole named file
 * into memory, parses it as JSON into an AudioCacheMap and puts the map in the reply. The reply's
 * action starts as LOADED and is switched to ERROR if reading or parsing fails.
 */
package com.mivorio.dev619794.app683962;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache map from the named file in the app's files and broadcasts it with LOADED;
 * a cache that was never saved loads empty. A file that cannot be read broadcasts ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.FILENAME");
        Intent broadcast = new Intent("com.mivorio.dev619794.app683962.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheMap cache;
            try {
                // A missing file throws FileNotFoundException here, and the catch below turns that
                // into an empty map, not an error.
                InputStream in = openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    // Reads in 8 KB chunks until read returns -1, so a file of any length is
                    // collected in full before parsing.
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // An IllegalArgumentException can come from fromJson when a stored status name is
                // not a Status constant; the outer catch reports it as ERROR.
                cache = AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            }
            broadcast.putExtra("com.mivorio.dev619794.app683962.extra.AUDIO_CACHE", cache);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            broadcast.setAction("com.mivorio.dev619794.app683962.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is added after the try, so both LOADED and ERROR replies carry it and a
        // receiver can match the reply to its request.
        broadcast.putExtra("com.mivorio.dev619794.app683962.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
