/*
 * Walks the path from a row's context menu to a new default ringtone, notification or alarm sound,
 * under Robolectric with mounted external storage and a MediaStoreProvider created under the
 * "media" authority. The tests control the two gates the screen goes through, the write-settings
 * app op set by allowWriteSettings and the storage permission granted by grantRequestedStorage,
 * and click the dialogs the screen shows before each. Success is read through RingtoneManager's
 * default URI and the provider's file behind it, compared byte for byte with the shipped asset or
 * the served file; refusals are read from the latest toast.
 */
package com.mivorio.dev619794.app683962;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * The one runtime permission the screen is expected to request.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaStoreProvider mediaStore;

    @Before
    public void theDeviceHasStorageAndAMediaStore() {
        // Each test starts with storage mounted; the refusal test removes it and mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The provider is created under "media", the authority of MediaStore's URIs, and its file
        // method is how the tests map a default sound's URI back to a file.
        mediaStore = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        // Gives the shadow MimeTypeMap a type for the .ogg tracks, so lookups by extension return
        // audio/ogg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg");
    }

    /**
     * MODE_ERRORED stands for a refused write-settings grant; the screen then asks for it through
     * Settings.ACTION_MANAGE_WRITE_SETTINGS, as the first test shows.
     */
    private static void allowWriteSettings(boolean allowed) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.AppOpsManager.class))
                .setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                        RuntimeEnvironment.getApplication().getPackageName(),
                        allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    private void clickLatestDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.pump();
    }

    /** The user grants the storage permission the screen asked for. */
    private void grantRequestedStorage(Audio215177 screen) {
        // Asserts the screen asked for exactly the storage permission, then grants it to the app
        // before delivering the result, so a later permission check agrees with the result.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
    }

    /** Waits for the sound to be set and returns the bytes of the file the default now is. */
    private byte[] defaultSound(int type) throws Exception {
        // The condition holds once a default of that type exists, and its bytes are read from the
        // provider's file for that URI.
        host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        return Files.readAllBytes(mediaStore.file(sound).toPath());
    }

    private byte[] asset(String name) throws Exception {
        // The shipped tracks sit under the Audio215177 asset folder.
        try (InputStream in = app.getAssets().open("Audio215177/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aRingtoneIsSetAfterTheWriteSettingsGrantAndTheStoragePermission() throws Exception {
        // With write settings refused, the confirm dialog leads to the settings screen for result;
        // the grant is switched on before RESULT_OK comes back, and only then is storage
        // requested.
        allowWriteSettings(false);
        Audio215177 screen = host.startScreen();
        host.pickFromContextMenu(screen, 1, "Ringtone");
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);

        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        grantRequestedStorage(screen);

        // Row 1 is middle_tone.ogg, so the new ringtone must hold that asset's bytes, copied into
        // Ringtones on external storage.
        assertArrayEquals(asset("middle_tone.ogg"), defaultSound(RingtoneManager.TYPE_RINGTONE));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(new java.io.File(Environment.getExternalStorageDirectory(), "Ringtones/middle_tone.ogg"),
                mediaStore.file(sound));
    }

    @Test
    public void aNotificationSoundIsSetAfterTheStorageRationale() throws Exception {
        allowWriteSettings(true);
        // With a rationale due, the screen first shows a dialog, and its positive button leads to
        // the storage request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Audio215177 screen = host.startScreen();
        host.pickFromContextMenu(screen, 2, "Notification sound");
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        grantRequestedStorage(screen);

        assertArrayEquals(asset("high_tone.ogg"), defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void anAlarmSoundIsDownloadedFromTheWeb() throws Exception {
        allowWriteSettings(true);
        // Both gates are open beforehand, so picking the alarm sound needs no dialog or permission
        // request.
        shadowOf(app).grantPermissions(STORAGE);
        byte[] song = asset("low_tone.ogg");
        try (LocalServer server = new LocalServer().serve("/song.ogg", 200, "audio/ogg", song, 0)) {
            // The screen built after TrackArrays.set has a single URL track, so row 0 is the
            // served song.
            TrackArrays.set(new String[] {server.url("/song.ogg")}, new String[] {"Song"}, new String[] {""},
                    new String[] {"url"});
            Audio215177 screen = Robolectric.buildActivity(TrackArrays.Screen.class).setup().get();
            host.pump();
            host.pickFromContextMenu(screen, 0, "Alarm sound");

            assertArrayEquals(song, defaultSound(RingtoneManager.TYPE_ALARM));
        }
    }

    @Test
    public void theRefusalsTheScreenWordsAreShown() {
        allowWriteSettings(true);
        Audio215177 screen = host.startScreen();

        host.pickFromContextMenu(screen, 0, "Ringtone");
        // No phone is set after the pick and before the grant, so the ringtone refusal comes once
        // the permission result arrives.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        grantRequestedStorage(screen);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        // With storage removed, the alarm pick is refused at once, and storage is mounted again
        // for the rest of the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.pickFromContextMenu(screen, 0, "Alarm sound");
        assertEquals("Unable to set the alarm sound: no storage is mounted", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // This result is delivered directly, after the refused alarm pick, and finds no track to
        // set.
        screen.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());

        // The app starts again with another build's playlist, on a service that has none yet.
        host.service(AudioService.class).setPlaylist(null);
        // A single stream entry makes row 0 a live stream, which is refused as a notification
        // sound.
        TrackArrays.set(new String[] {"http://127.0.0.1:9/"}, new String[] {"Station"}, new String[] {""},
                new String[] {"stream"});
        Audio215177 radio = Robolectric.buildActivity(TrackArrays.Screen.class).setup().get();
        host.pump();
        host.pickFromContextMenu(radio, 0, "Notification sound");
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());

        TrackArrays.set(new String[] {"http://127.0.0.1:9/list.m3u"}, new String[] {"List"}, new String[] {""},
                new String[] {"playlist"});
        Audio215177 loading = Robolectric.buildActivity(TrackArrays.Screen.class).setup().get();
        // A screen whose one entry is a playlist, given a storage result, reports that there is no
        // playlist.
        loading.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        // Every service started during the test is drained, and none may be SetRingtoneService, so
        // no refusal above reached the setting step.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            assertNotEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void withoutTheWriteSettingsGrantTheRequestIsDropped() {
        allowWriteSettings(false);
        Audio215177 screen = host.startScreen();
        host.pickFromContextMenu(screen, 1, "Alarm sound");
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Cancelling the settings screen drops the pick: no storage request follows, a later
        // result finds no track, and no alarm default is set.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.pump();

        assertNull(shadowOf(screen).getLastRequestedPermission());
        screen.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
