package com.mivorio.dev619794.app683962;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track, an asset or a file on the web, into the shared Ringtones, Notifications or
 * Alarms folder and makes it the default sound of that RingtoneManager type. Broadcasts
 * RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev619794.app683962.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
        Intent broadcast = new Intent(PREFIX + "RINGTONE_SET");
        try {
            file.getParentFile().mkdirs();
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
            broadcast.putExtra(PREFIX + "RINGTONE_TYPE", type);
            broadcast.putExtra(PREFIX + "RINGTONE_URI", Uri.fromFile(file).toString());
        } catch (IOException | RuntimeException e) {
            file.delete();
            broadcast.setAction(PREFIX + "ERROR");
            broadcast.putExtra("com.mivorio.dev619794.app683962.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_set_sound, item.title));
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
