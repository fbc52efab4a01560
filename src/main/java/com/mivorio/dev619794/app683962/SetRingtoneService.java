/*
 * Each intent runs on the IntentService worker thread, one at a time, in a fixed order: read the
 * item, asset folder and sound type extras, describe the new media-store row, insert it, stream
 * the source bytes into it, then set the default for that type and read it back. Any IOException
 * or RuntimeException on the way removes the inserted row and turns the outgoing broadcast into
 * the error one, so each intent ends in exactly one broadcast.
 */
package com.mivorio.dev619794.app683962;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track, an asset or a file on the web, into the shared Ringtones, Notifications or
 * Alarms folder through the media store, and makes it the default sound of that RingtoneManager
 * type. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and both broadcast actions start with this prefix, so senders and receivers
     * must use the same full names.
     */
    private static final String PREFIX = "com.mivorio.dev619794.app683962.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type counts as TYPE_RINGTONE, and so does any value other than
        // TYPE_NOTIFICATION or TYPE_ALARM in the branch below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        // The display name is the last path segment of the item's uri, so "sounds/bell.ogg" is
        // stored as "bell.ogg".
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
        // The MIME type is set only when MimeTypeMap knows the uri's extension; otherwise the row
        // is inserted without one.
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_NOTIFICATIONS);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
        } else if (type == RingtoneManager.TYPE_ALARM) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_ALARMS);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
        } else {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        }
        Uri sound = null;
        Intent broadcast = new Intent(PREFIX + "RINGTONE_SET");
        try {
            sound = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (sound == null) {
                throw new IOException("The media store took no file");
            }
            // Assets are opened by path inside the APK: with folder "sounds" and uri "a.ogg" the
            // path is "sounds/a.ogg", and with a null or empty folder it is just "a.ogg"; any
            // other item is read from its uri as a URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            OutputStream out = resolver.openOutputStream(sound);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            // Reading the default back confirms the system kept it; a mismatch takes the error
            // path, which deletes the inserted row.
            if (!sound.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException("The sound was not taken as the default");
            }
            broadcast.putExtra(PREFIX + "RINGTONE_TYPE", type);
            broadcast.putExtra(PREFIX + "RINGTONE_URI", sound.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // sound is non-null only after a successful insert, so a row is deleted only when one
            // was made.
            if (sound != null) {
                resolver.delete(sound, null, null);
            }
            broadcast.setAction(PREFIX + "ERROR");
            broadcast.putExtra("com.mivorio.dev619794.app683962.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_set_sound, item.title));
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
