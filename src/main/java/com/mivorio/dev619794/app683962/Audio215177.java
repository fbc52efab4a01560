/*
 * Shows one audio playlist as a list, controls playback through a bound AudioService, and offers
 * per-track actions: setting a track as a ringtone, notification or alarm sound, sharing it, and
 * showing its metadata in a dialog. The playlist is either built at once from resource arrays or,
 * when those arrays make it expandable, loaded or expanded by Audio215177_PlaylistManager and
 * delivered back through PlaylistManagerReceiver. onStart binds the service and registers the
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters them, so code that
 * uses the service has to cope with audioService being null. Playback state reaches the seek bar,
 * title, play and pause buttons and list rows through AudioServiceReceiver and a one-second
 * progressUpdater. Shuffle and repeat modes are kept in shared preferences and copied to both this
 * screen's playlist and the service's.
 */
package com.mivorio.dev619794.app683962;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control bar, and as row-click and row context-menu
 * listener for TrackListAdapter; refreshPlaylistView passes this activity to the adapter for all
 * three roles.
 */
public class Audio215177 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this screen, including instances
     * recreated after a configuration change.
     */
    private static MivorioActivity.NavigationHelper appHelper = new MivorioActivity.NavigationHelper();

    @Override
    protected boolean isParentReachable() {
        return appHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Last swatch colour from onToolbarSwatchReady, used as the background of the music controls
     * bar.
     */
    private int toolbarColor;

    /**
     * Text last written to the track title by setTitleText. It is kept apart from the view so it
     * survives recreation under STATUS_TEXT, and so AudioServiceReceiver can compare it against
     * the no-track string after a stop.
     */
    private String statusText;

    /**
     * -1 means not yet resolved; onCreate fills it once from AppInfo, and both share fallbacks
     * pass it to AppInfo.getAppName.
     */
    int themeColor = -1;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; a key changed on one side
     * only makes the restored value silently come back as null, false or 0.
     */
    protected static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    protected static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    protected static final String LAST_BAD_7_HTML = "LastBad7Html";
    protected static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    protected static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    protected static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    protected static final String TRACK_INFO_YEAR = "TrackInfoYear";
    protected static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    protected static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    protected static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    protected static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    protected static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    protected static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    protected static final String STATUS_TEXT = "StatusText";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending sound assignment.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Preferences file and keys for the two playback modes. Modes are stored by enum name and read
     * back with valueOf, so a renamed enum constant no longer matches a stored value.
     */
    protected static final String AUDIO_PREFERENCES = "com.mivorio.dev619794.app683962.AudioActivity";
    protected static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    protected static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Action held while permission prompts are open: pendingRequestCode is 1 for ringtone, 2 for
     * notification or 3 for alarm, and pendingRequestType holds the list index of the chosen
     * track. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Overwritten in onStart from PodcastPreferences on every start.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * Set in onServiceConnected and cleared in onDestroy; it is null until the first connection
     * completes, so most uses check it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound cache service set by cacheConnection; when it is null, the download and delete actions
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background cache reconciliation task; onStop cancels it when present.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Tints for active and inactive controls; these starting values hold until applyToolbarColors
     * computes new ones from the toolbar theme or swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private boolean cacheBound;

    /**
     * serviceBinding is set as soon as bindService is called, before the connection arrives. That
     * keeps onStart from binding twice and lets onStop unbind even if onServiceConnected never
     * ran.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gates for the sound entries of the context menu and for their handlers; the ringtone entry
     * also needs telephony.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;

    /**
     * shareAllowed gates the per-track share entry; shareVisible decides whether
     * onCreateOptionsMenu keeps the toolbar share action or removes it.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Phase of the blinking time label while paused; each blinker tick flips it.
     */
    private boolean blinkOn = false;

    private CacheStore.StatusListener cacheObserver;

    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Taps with a negative index, such as RecyclerView.NO_POSITION, are ignored; any other index
     * starts that row through playTrackAt.
     */
    @Override
    public final void onTrackClick(int listIndex) {
        if (listIndex >= 0) {
            playTrackAt(listIndex);
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row index as its item id and a
     * group id for the action, which onContextItemSelected decodes: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
        if (playlist == null) {
            return;
        }
        // An out-of-range index gives an empty menu, because every entry needs a row to act on.
        if (!playlist.isValidIndex(listIndex)) {
            return;
        }
        AudioItem audioItem = playlist.get(listIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the row resolves to an item; otherwise a generic
            // header is used.
            menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is hidden on devices that report no phone, the same check
        // setTrackAsSound repeats before acting.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the share text. Example: title "Song", no album, artist "Band", year "1999" give
     * "Song (Band, 1999)". A shareable uri is appended after a space. With no title the uri alone
     * is used, and with neither the label is empty and left unwrapped.
     */
    private String formatTrackLabel(AudioItem track) {
        String trackLabel = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = track.album;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                String artist = track.artist;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                String year = track.year;
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                // With only a title the label is the bare title. Otherwise the parts that exist
                // follow in the fixed order album, artist, year, joined by ", " inside one pair of
                // parentheses. Example: title "Song", album "Live", no artist and no year gives
                // "Song (Live)".
                if (!hasAlbum && !hasArtist && !hasYear) {
                    // Just use the title
                    trackLabel = title;
                } else {
                    trackLabel = title + " (";
                    if (hasAlbum) {
                        trackLabel += album;
                        if (hasArtist) {
                            trackLabel += ", " + artist;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackLabel += artist;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }
                // The uri is appended only when the item reports it as shareable, with a space
                // separating it from the title part.
                if (track.isShareableUri()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += track.uri;
                }
            } else if ((track.uri != null) && track.uri.length() > 0) {
                // Without a title the raw uri alone becomes the label.
                trackLabel = track.uri;
            }
        }
        // An empty label is not wrapped, so the callers can fall back to the app's name.
        return trackLabel.length() == 0 ? trackLabel : getString(R.string.listening_to, trackLabel);
    }

    /**
     * Decodes entries built in onCreateTrackContextMenu: the item id is the row index and the
     * group id picks the action. Each recognised group returns true even when a guard skips the
     * work, so the superclass never sees it; only unknown groups and NO_POSITION are passed on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1: // Ring tone
                    if (ringtoneAllowed) {
                        // Setting a sound needs two grants in turn: write-settings access first,
                        // by way of requestWriteSettingsPermission and onActivityResult, then
                        // external storage in requestStoragePermission, which finally calls
                        // setTrackAsSound.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                return true;
                case 11: // Cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(index);
                        // Groups 11 and 12 both cache the track and differ only in the autoplay
                        // flag. Live streams and items that are not cacheable are skipped. When
                        // the cache service is not bound, the same request goes to
                        // AudioCacheService as a DOWNLOAD intent carrying the uri and autoplay
                        // extras.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev619794.app683962.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev619794.app683962.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev619794.app683962.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 12: // Cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev619794.app683962.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev619794.app683962.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev619794.app683962.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 13: // Cancel download
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.get(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case 15: // Play
                    playTrackAt(index);
                return true;
                case 14: // Play
                    playTrackAt(index);
                return true;
                case 16: // Pause
                    // Pause and stop act only when the service plays this same playlist and the
                    // chosen row is its current track, so they never touch an unrelated track.
                    // startPosition is zeroed and resume-on-start turned off before the action
                    // intent is sent.
                    if ((audioService != null) && (playlist != null)) {
                        boolean currentList = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (currentList) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio215177.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                return true;
                case 17: // Stop
                    if ((audioService != null) && (playlist != null)) {
                        boolean currentList = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (currentList) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio215177.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                return true;
                case 18: // Start from beginning
                    if ((audioService != null) && (playlist != null)) {
                        // Restart rewinds the playing track when the row is current in the
                        // service's list, and with a bound cache service it also clears the row's
                        // stored progress. Rows are redrawn only if one of these happened; for
                        // example, with no cache service and a row that is not current, nothing
                        // changes.
                        boolean wasRefreshed = false;
                        boolean currentList = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (currentList) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String url = playlist.getUri(index);
                                cacheService.setProgress(url, 0);
                            }
                            wasRefreshed = true;
                        } else {
                            if (cacheService != null) {
                                String url = playlist.getUri(index);
                                cacheService.setProgress(url, 0);
                                wasRefreshed = true;
                            }
                        }
                        if (wasRefreshed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                return true;
                case 19: // Delete from cache
                    // Deletion mirrors the download cases: a direct call when the cache service is
                    // bound, otherwise a DELETE intent to AudioCacheService.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev619794.app683962.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev619794.app683962.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                return true;
                case 2: // Notification sound
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                return true;
                case 3: // Alarm sound
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                return true;
                case 4: // Share
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.get(index);
                            if (audioItem != null) {
                                // formatTrackLabel returns an empty string when the item has
                                // neither title nor uri; the app name then takes its place, so the
                                // shared text is never blank.
                                String trackLabel = formatTrackLabel(audioItem);
                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            } else {
                                Toast.makeText(Audio215177.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                return true;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(index);
                        if (audioItem != null) {
                            // The item is kept in pendingTrackItem because the loader starts in
                            // onPrepareDialog for DIALOG_GET_TRACK_INFO, not here;
                            // onSaveInstanceState also saves it across recreation.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                return true;
            }
            return super.onContextItemSelected(item);
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Records the action, then either runs it at once when storage permission is already granted
     * or starts a prompt. The request uses requestCode (1 to 3) as its permission code so
     * onRequestPermissionsResult can map it back to a sound type, while the list index waits in
     * pendingRequestType. The pending fields are cleared when the explanation dialog is declined
     * or cancelled, and after a direct run.
     */
    private void requestStoragePermission(final int requestCode, final int requestType) {
        // Check to see if we have permission to write to external storage
        // If not, ask for permission and return immediately (you will have to try again)
        // Otherwise, do the requested operation now
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation is due, the confirm dialog comes first and
            // only its positive button issues the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio215177.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                                default: // Dismiss
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    });
            } else {
                // Show popup to request permission
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
            // Returning here keeps the operation waiting for onRequestPermissionsResult instead of
            // running without the permission.
            return;
        }
        // Maps the code to a RingtoneManager type; a code outside 1 to 3 does nothing but still
        // clears the pending state below.
        switch (requestCode) {
            case 1:
                setTrackAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
            break;
            case 2:
                setTrackAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
            break;
            case 3:
                setTrackAsSound(requestType, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Write-settings access is not part of the runtime permission prompt; it is granted on the
     * system settings screen for this package. The pending action survives that trip and is
     * resumed in onActivityResult, while declining or cancelling the dialog drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev619794.app683962"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                        default: // Dismiss
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; closing
     * with back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Result of a storage permission request. An empty grantResults array, which the platform
     * returns when the request is interrupted, counts as a denial. pendingRequestType supplies the
     * list index saved by requestStoragePermission, and the pending state is cleared for every
     * code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
            break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
            break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Checks in this order and reports the first failure with a toast: storage mounted, playlist
     * present, index valid, not a live stream, and for ringtones a phone. Only then does it pass
     * the item, the playlist folder and the sound type to SetRingtoneService, which does the
     * actual work.
     */
    private void setTrackAsSound(int listIndex, int type) {
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio215177.this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        } else if(playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(listIndex)) {
                audioItem = playlist.get(listIndex);
            }
            if(audioItem != null) {
                if(audioItem.type.isLiveStream()) {
                    Toast.makeText(Audio215177.this,
                        getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony()
                            && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio215177.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev619794.app683962.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev619794.app683962.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev619794.app683962.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(Audio215177.this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio215177.this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names only the three sound types setTrackAsSound uses; any other value throws, so a new
     * sound type needs a case here before it can be offered.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private boolean retainingInstance;

    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    boolean showingTrackInfo;

    private boolean initialLoad;

    /**
     * Dispatches the control bar buttons. Play, pause and stop go to the service as intents. Prev
     * and next drive the service when it plays this playlist; otherwise they only move this
     * playlist's cursor and redraw the rows, so nothing starts playing.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives this playlist before play so the TRACK_INDEX extra
                    // refers to it; without a playlist index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev619794.app683962.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev619794.app683962.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio215177.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio215177.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
                // playlist's own field.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with
                // its own toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, this playlist, the indicator icon
     * and the preferences file. commit writes synchronously, so the next getRepeatMode sees the
     * new value. A null or empty toastText, as passed from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        setRepeatImage(mode);
        SharedPreferences sharedPrefs = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Works like setRepeatMode for shuffle, except that SHUFFLE also reorders this playlist and
     * possibly the service's. For SEQUENTIAL this method only sets the mode fields and makes no
     * reordering call.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Shuffle the service's list unless it already shares the order of this list
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        setShuffleImage(mode);
        SharedPreferences sharedPrefs = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Return from the write-settings screen. The result code is ignored and canWriteSettings is
     * checked again instead. If access was granted and an action is pending, it moves on to the
     * storage permission step; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
        case REQUEST_CODE_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime check for this access, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports that
        // there is none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Inflates the toolbar menu and trims it: share becomes an always-shown icon or is removed,
     * and refresh exists only when the playlist can be expanded. refreshMenuItem is captured here,
     * so a spinner asked for earlier through showRefreshButton is applied now, using the
     * startProgressWhenReady flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
               showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none is stored. The playlist,
     * service and SEQUENTIAL fallbacks apply only when no preferences object is returned, so the
     * stored value takes precedence over the playlists' own fields.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPrefs = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode, for repeat, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPrefs = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPrefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only switches to the active tint; every other
     * mode restores the shuffle icon in the inactive tint.
     */
    private void setShuffleImage(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
     * and differ only in tint.
     */
    private void setRepeatImage(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Redraws both indicators from the stored modes; runs after the service connects and after a
     * playlist is loaded or expanded.
     */
    private void updateModeImages() {
        setShuffleImage(getShuffleMode());
        setRepeatImage(getRepeatMode());
    }

    /**
     * Cancels any running metadata loader, clears the pending item and drops the service
     * reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * True only when the service exists and plays a playlist that isSameAs this one; prev and
     * next, seeking, the pause button and AudioServiceReceiver all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Handles toolbar actions. The shuffle items, and the repeat items when there is no playlist,
     * leave handled false, so the superclass receives them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                // Sharing prefers what the service plays: its now-playing text unless that is the
                // no-track placeholder, plus the track uri when shareable. Only when the service
                // has no current track is this playlist's current row used, and an empty result
                // becomes the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (track.isShareableUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += track.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            shareText = formatTrackLabel(audioItem);
                        }
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
            break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
            break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
            break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
            break;
            case R.id.refresh:
                // The scroll position is saved first because the expanded playlist is shown by
                // refreshPlaylistView, which scrolls back to the saved row.
                savePlaylistPosition();
                expandPlaylist();
            break;
            default:
                handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible, for example an empty
     * list), plus the player state name and current index of the playlist, in this activity's own
     * preferences. Of these, only listIndex is read back in this class, by refreshPlaylistView.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Ticks once per second while the service plays, copying the position to the seek bar and the
     * current-time label and then posting itself again. The chain ends by itself once isPlaying
     * turns false; updateSeekBar restarts it, including on a Playing broadcast. A position of -1
     * is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Saves the scroll position on every pause so refreshPlaylistView can restore it, and clears
     * retainingInstance, which onRetainCustomNonConfigurationInstance sets during a configuration
     * change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView because
     * onPrepareDialog fills it on each showing; OK and cancel both clear showingTrackInfo, so the
     * flag saved in onSaveInstanceState reflects that the dialog is closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO :
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
            case DIALOG_GET_TRACK_INFO :
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader, forgets the pending item and
                // removes the dialog, so the next request builds a new one and onPrepareDialog
                // starts a new load.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
            break;
            default:
                dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it copies the trackInfo
     * fields into the view; for the progress dialog it starts the loader, which later replaces it
     * with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Filling happens only while showingTrackInfo is set; the loaders set it just before
            // showDialog, and onCreate restores it after recreation.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;
                View textLabel;
                View textLine;
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing or empty title shows the no-title text instead of a blank header.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section below has a heading, a divider line and a text view. All
                // three are shown together when the value is non-empty and set to GONE otherwise,
                // so an empty section takes no space.
                textLabel = trackInfoView.findViewById(R.id.artist_heading);
                textLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (textLabel != null) {
                        textLabel.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textLabel != null) {
                        textLabel.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textLabel = trackInfoView.findViewById(R.id.album_heading);
                textLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (textLabel != null) {
                        textLabel.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textLabel != null) {
                        textLabel.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textLabel = trackInfoView.findViewById(R.id.year_heading);
                textLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (textLabel != null) {
                        textLabel.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textLabel != null) {
                        textLabel.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                textLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (textLabel != null) {
                        textLabel.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textLabel != null) {
                        textLabel.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textLabel = trackInfoView.findViewById(R.id.description_heading);
                textLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (textLabel != null) {
                        textLabel.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to saved trackInfoScrollY
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so the new description text is laid out before the
                        // saved offset is applied.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (textLabel != null) {
                        textLabel.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Picks a loader by source: live streams use ShoutcastInfoTask, asset tracks use
            // AssetInfoTask on an opened file descriptor, and anything else uses RemoteInfoTask.
            // Every path ends with DIALOG_TRACK_INFO shown through a runnable posted to handler.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A stream whose url last reported bad content is not fetched again; its info
                    // dialog opens at once with Track.none(), so only the item's own title and
                    // description appear.
                    if (isHtmlChanged(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onBadContent(String url) {
                                // Remembered so the next request for the same url skips the fetch;
                                // see isHtmlChanged.
                                lastBadHtml = url;
                            }

                            @Override
                            public void onShoutcastInfo(Track info) {
                                showTrackInfo(trackItem, info);
                            }
                        });
                        trackInfoLoader = shoutcastTask;
                        shoutcastTask.execute(new String[] {trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, Track.none());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    // Shared callback for the two file loaders. It clears the loader state at
                    // once, then posts the dialog swap to handler so removeDialog and showDialog
                    // run on the activity's thread. An empty metadata title falls back to the
                    // playlist item's title, and the stream section is emptied.
                    TrackInfoTask.MetadataListener metadataListener = new TrackInfoTask.MetadataListener() {
                        @Override
                        public void onMetadata(final String title, final String album, final String artist,
                                final String year) {
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : trackItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        trackInfoLoader = assetTask;
                        try {
                            String path = trackItem.uri;
                            String folder = playlist.folder;
                            // Assets sit under the playlist folder when one is set. Example:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
                            // folder opens "a.mp3" directly.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // A failed asset open still closes the progress dialog, because
                            // showTrackInfo removes it and shows the info dialog without metadata.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, Track.none());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other source is fetched by uri in the background, and the shared
                        // metadata listener receives the result.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
                        trackInfoLoader = remoteTask;
                        remoteTask.execute(new String[] {trackItem.uri});
                    }
                }
            } else {
                // Nothing is pending, for example after recreation with no saved item, so the
                // progress dialog is simply closed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches each stored mode before the menu opens, so the menu
     * follows changes made with the indicator buttons too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int defaultId  = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem defaultItem = submenu.findItem(defaultId);
                if (defaultItem != null) {
                    defaultItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int defaultId  = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch  (repeatMode) {
                    case OFF:
                        defaultId = R.id.repeat_mode_off;
                    break;
                    case ONE_TRACK:
                        defaultId = R.id.repeat_mode_single;
                    break;
                    case ALL_TRACKS:
                        defaultId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem defaultItem = submenu.findItem(defaultId);
                if (defaultItem != null) {
                    defaultItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio215177_activity_title);
    }

    /**
     * Attaches this playlist to the list, creating the adapter on first use, and scrolls to the
     * row saved by savePlaylistPosition. On a fresh start it may also begin playback: track 0
     * plays when the service is stopped, or paused on another playlist, so a paused session of
     * this same list is left alone.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio215177));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                int listIndex = sharedPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Needs both the playlist and a connected service; when the service is still missing,
            // the same decision is made later in onServiceConnected.
            if (initialLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Makes listIndex current, then plays it only if the adapter has an item there and the service
     * reference exists. The service gets this playlist with startPosition 0 and resume off, so the
     * track starts from its beginning. titleView is cleared so the next updateSeekBar takes the
     * now-playing title from the service. Without a binding it binds with the same intent, and
     * onServiceConnected refreshes the seek bar.
     */
    private void playTrackAt(int listIndex) {
        AudioItem audioTrack = null;
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioTrack = (AudioItem) adapter.getItem(listIndex);
        }
        if (audioTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev619794.app683962.extra.TRACK_INDEX", listIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Ids of the managed dialogs handled in onCreateDialog and onPrepareDialog; other ids go to
     * the superclass.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Only lowers serviceBound; audioService keeps its last value until onDestroy clears it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands over the service through its service field, and the cast expects
            // the bound class to be AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused gets the blinking time at once, since a state that
            // already holds produces no new Paused broadcast here.
            if (audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service receives this playlist with a fresh start position. A service
                // that already plays the same playlist instead gives its instance to this screen,
                // so both share one object from then on.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                } else {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // Switch to the service's playlist because it has the current settings
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // initialLoad is true only for a fresh start with no saved state, so a recreated
                // activity never auto-plays here. refreshPlaylistView makes the same checks, and
                // whichever runs first clears it.
                if (initialLoad) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(currentPlaylist))) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
            updateModeImages();
        }
    };

    /**
     * Connection for AudioCacheService; disconnecting clears the bound flag and the observer.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache file before it is used.
            cacheService.switchCache("Audio215177_cache.dat");
        }
    };

    /**
     * Written by the ShoutcastInfoTask listener and read by isHtmlChanged; volatile so the write
     * is seen across threads. Saved and restored under LAST_BAD_7_HTML.
     */
    volatile String lastBadHtml;

    /**
     * False for a null url and for the url that last reported bad content. Example: after
     * onBadContent("u"), a second request for "u" skips the fetch, while any other url is fetched.
     */
    private boolean isHtmlChanged(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the cache file for it
     * exists; CacheRefreshTask uses it to decide whether a downloaded entry can still be played
     * from the cache.
     */
    private boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Item whose info is being fetched, null when idle; saved as a parcelable in
     * onSaveInstanceState.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata loader, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * Last step for live streams and failed asset opens: clears the loader state and posts the
     * swap from the progress dialog to the info dialog. With real stream info the song title is
     * appended after a blank line, so item "Radio" and song "Tune" give "Radio", an empty line,
     * then "Tune", and the stream section lists status, listeners, peak, maximum and bitrate.
     * Artist, album and year are blanked.
     */
    void showTrackInfo(AudioItem audioItem, Track trackInfo) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem trackItem = audioItem;
            final Track track = trackInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String nl = System.getProperty("line.separator");
                    if ((track != null) && (track != Track.none())) {
                        if (track.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + nl + nl + track.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // A status of 0 is shown as offline and any other value as online.
                        trackInfoShoutcast = ((track.status != 0)
                                ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) +
                        nl + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) +
                        nl + getString(R.string.metadata_peak_listeners, track.peakListeners) +
                        nl + getString(R.string.metadata_max_listeners, track.maxListeners) +
                        nl + getString(R.string.metadata_bitrate, track.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Contents of the info dialog, filled by the loaders and saved in onSaveInstanceState so a
     * recreated dialog shows the same text; trackInfoScrollY restores the scroll of the
     * description.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Looks the seek bar up again on every call because onStop clears it. The bar stays disabled
     * unless the service plays this playlist. Otherwise max, position and total time come from the
     * service with -1 shown as 0:00, the title is taken only when titleView is null, the ticker
     * restarts while playing, and a listener is installed. The play and pause buttons are synced
     * last.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null)  || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    int totalDuration = audioService.getDuration();
                    seekBar.setMax(totalDuration);
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormat.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls from the ticker and broadcasts arrive
                        // with fromUser false and must not be sent back to the service as seeks. A
                        // drag while another playlist plays only moves the time label.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Looks the view up once and keeps it; unlike titleView and seekBar, onStop does not clear it.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Stores the text in statusText before touching the view, so it is kept even when the view
     * cannot be found; a cleared titleView is looked up again.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is only shown while this playlist is the one playing
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText; the blinker toggles the visibility of this same view.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED starts a new expansion, SAVED a load with the one-day
     * maximum age, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio215177_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                loadPlaylist(SHARED_PREFERENCES_EXPIRES_AGE);
            }
        }
    }

    /**
     * Asks Audio215177_PlaylistManager to expand the playlist from the track resource arrays. A
     * playlist carrying only id, modes, advance mode and class name is registered as the manager's
     * current one, the array resource ids and file name go as extras, and the manager is told to
     * save after expanding. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio215177_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = "Audio215177/playlist_683962_619794_215177";
        playlistBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio215177_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        int resId = R.array.Audio215177_track_files;
        intent.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILES_RES_ID", resId);
        resId = R.array.Audio215177_track_titles;
        intent.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.TITLES_RES_ID", resId);
        resId = R.array.Audio215177_track_descriptions;
        intent.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resId);
        resId = R.array.Audio215177_track_types;
        intent.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.TRACK_TYPES_RES_ID", resId);
        String filename = "Audio215177_playlist.json";
        intent.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Asks the manager to load the saved playlist file with a maximum age in milliseconds; the
     * result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.action.LOAD", null,
                this, Audio215177_PlaylistManager.class);
        String playlistFilename = "Audio215177_playlist.json";
        intent.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate restores: the pending item, the last bad url, the dialog flag and
     * contents, the menu and playlist flags, and the title text. The scroll offset is read from
     * the live dialog view only while it is showing; otherwise the key is absent and onCreate uses
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if ((pendingTrackItem != null)) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    protected static final long SHARED_PREFERENCES_EXPIRES_AGE = 86400000L;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Replaces the refresh action with an indeterminate spinner. Before onCreateOptionsMenu has
     * captured the item, it only sets startProgressWhenReady, which that method checks and which
     * survives recreation.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and cancels any deferred request for it.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * One Toast is reused so quick mode toggles replace the message instead of queueing several
     * toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Pairs with onStop. It binds AudioService with a START intent unless bound or binding, and
     * registers the three receivers, each only when not already registered; RECEIVER_NOT_EXPORTED
     * keeps other apps from sending them broadcasts. updateSeekBar runs at once, and until a
     * service reference exists it only disables the bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev619794.app683962.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev619794.app683962.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev619794.app683962.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev619794.app683962.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev619794.app683962.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev619794.app683962.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev619794.app683962.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev619794.app683962.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev619794.app683962.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
        }
        updateSeekBar();
    }

    /**
     * Registers this playlist as the manager's current one and asks it to write the file;
     * loadPlaylist and expandPlaylist use the same file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.action.SAVE", null,
                this, Audio215177_PlaylistManager.class);
        String playlistFilename = "Audio215177_playlist.json";
        intent.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio215177_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The cached title and seek bar views are dropped so the next updateSeekBar looks
     * them up again, and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio215177_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * -1 means there is no swatch: the controls background stays as it is and applyToolbarColors
     * falls back to theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    /**
     * Reacts to AudioService broadcasts only while the service plays this playlist; broadcasts
     * about another playlist are ignored completely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev619794.app683962.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName =
                            intent.getStringExtra("com.mivorio.dev619794.app683962.extra.STATE");
                    AudioService.State state =
                            AudioService.State.valueOf(stateName);
                    switch (state) {
                        // Preparing already shows the pause button and resets the time to 0:00,
                        // ahead of the first Playing broadcast.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        break;
                        case Stopped:
                            // onStop clears seekBar, so it may need looking up again here.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // After a stop the title is cleared unless it already shows the
                            // no-track text.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTitleText("");
                                }
                            }
                        break;
                        case Playing:
                            // Playing goes through updateSeekBar, which resets the maximum and
                            // restarts the one-second ticker.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                        break;
                        case Paused:
                            // Paused starts the blinker so the frozen time flashes; every other
                            // state stops it and makes the time visible again.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                        break;
                    }
                    // Rows are redrawn after every state change so the adapter can show the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev619794.app683962.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.mivorio.dev619794.app683962.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormat.format(newPosition));
                    }
                } else if ("com.mivorio.dev619794.app683962.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track text. A non-empty text that arrives while
                    // the service is stopped is blanked unless the title already shows the
                    // no-track text, so the title stays cleared after a stop.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTitleText(nowPlaying);
                } else if ("com.mivorio.dev619794.app683962.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with the service's message; a null message leaves
                    // the title unchanged.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.ERROR_MESSAGE");
                    if (nowPlaying != null) {
                        setTitleText(nowPlaying);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the manager's results: a loaded or expanded playlist replaces the current one, a
     * missing file triggers expansion, and a failed expansion stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is decided before playlist is replaced, against the old list: false
                // without a service or when the service plays another list, true when the service
                // has no playlist. True also means audioService is not null for the calls below.
                boolean samePlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio215177_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes replace whatever modes the loaded list carries.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeImages();
                    // A loaded list is saved straight back; the expanded case below does not save,
                    // because expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A service paused on this playlist gets the blinking time back.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean samePlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio215177_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeImages();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshButton();
            } else if ("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    // Only a failed expansion matters to this screen, and it stops the spinner;
                    // other error statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                        break;
                        default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Offers playlistToBind to the service. Both callers store it in this.playlist first, so the
     * matches test compares the service's list with the new one. If they do not match and the
     * service plays a different playlist, nothing is handed over. If it is the same playlist in a
     * new instance, the service's current track and player state are carried over.
     */
    private void syncServicePlaylist(Playlist playlistToBind) {
        if ((audioService != null) && (playlistToBind != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.refreshSettings();
                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.isSameAs(playlistToBind)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // Example: the service is on index 3. If item 3 of its list is still the
                    // service's current item, 3 is kept; otherwise the item is searched for in the
                    // new list, then its uri, and if found at 5, index 5 becomes current. An index
                    // of -1 leaves the new list's current index alone.
                    if (trackIndex == -1
                            || !AudioItem.same(currentPlaylist.get(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            trackIndex = playlistToBind.indexOf(currentTrackItem);
                            if (trackIndex == -1) {
                                trackIndex = playlistToBind.indexOf(currentTrackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlistToBind.isValidIndex(trackIndex)) {
                        playlistToBind.setCurrentIndex(trackIndex);
                    }
                }
                // Runs whenever the service had a playlist, including when the two lists match.
                playlistToBind.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply takes this one.
            audioService.setPlaylist(playlistToBind);
            audioService.startPosition = 0;
        }
    }

    /**
     * Created with the activity, so posted runnables run on the main thread; the metadata
     * callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Builds the screen: inflates the music controls into their stub, connects every control
     * button to onClick, sets up the list, restores dialog and flag state, then gets the playlist
     * either through the manager or directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio215177_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of one set
            // here.
            controlsStub.setInflatedId(View.NO_ID);
            View childView = controlsStub.inflate();
            if (childView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton;
        prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton;
        nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorButton;
        indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip measuring its own bounds again when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A pending item or an open info dialog both count as getting track info, which makes
            // the playlist load below use a maximum age of 0.
            gettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        // Only a fresh start may start playback automatically; see refreshPlaylistView and
        // onServiceConnected.
        initialLoad = (savedInstanceState == null);

        // If the manager is idle, the playlist is requested now. If it is already loading or
        // expanding, its broadcast delivers the result, and only the flags are set here: from the
        // arrays on a fresh start, from the bundle otherwise.
        if (!Audio215177_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio215177_track_types,
                    R.array.Audio215177_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long playlistMaxAge = SHARED_PREFERENCES_EXPIRES_AGE;
                if (showingTrackInfo || gettingTrackInfo) {
                    playlistMaxAge = 0;
                }
                loadPlaylist(playlistMaxAge);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays with the stored modes and shown at once.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                String playlistId = "Audio215177/playlist_683962_619794_215177";
                playlistBuilder.id = playlistId;
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio215177_track_files,
                        R.array.Audio215177_track_titles,
                        R.array.Audio215177_track_descriptions,
                        R.array.Audio215177_track_types);
                playlistBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.className = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio215177_track_types,
                        R.array.Audio215177_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio215177_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
        // -1 selects the colours from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Computes activeColor and inactiveColor and tints the controls. With -1 the active colour is
     * the toolbar theme's primary text colour, unchanged if the theme attribute is missing;
     * otherwise it is the swatch. The inactive colour starts as the active one and becomes the
     * theme's secondary text colour when the theme exists. Transport buttons and time texts get
     * the active colour, while both mode indicators get the inactive tint.
     */
    private void applyToolbarColors(int toolbarSwatchColor) {
        if (toolbarSwatchColor == -1) {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getStyledContext(this, themeId));
            }
        } else {
            activeColor = toolbarSwatchColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyledContext(this, themeId), activeColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Reconciles the cache service's per-track entries with connectivity and playback in the
     * background and reports whether the rows need redrawing. It reaches the playlist and services
     * only through its activity field, so that field must be set before execute.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {

        Audio215177 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean needsDisplayRefresh;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Connectivity and download permission are sampled once per run.
                boolean allowLaunch = NetworkUtil.isConnected();
                boolean allowDownload = NetworkUtil.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingActualList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another list, no row is treated as its current track.
                    if (playingActualList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int playlistCount = activity.playlist.size();
                    needsDisplayRefresh = false;
                    // isCancelled is checked on each row so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded entry goes back online unless it can be launched from the cache
                                if (cacheItem.downloaded && !(allowLaunch && activity.isCached(uri))) {
                                    activity.cacheService.setComplete(uri, false);
                                    needsDisplayRefresh = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading only while downloads are
                                // allowed. An entry left in PLAYING or STREAMING that is not the
                                // service's current track on this list is reset to STOPPED.
                                if (allowDownload && (status == CacheItem.Status.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.uri, false, false);
                                    }
                                } else if (((status == CacheItem.Status.PLAYING)
                                        || (status == CacheItem.Status.STREAMING))
                                        && (!playingActualList || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    needsDisplayRefresh = true;
                                }
                            }
                            // The service's current track on this list gets STREAMING, PLAYING or
                            // PAUSED to match the service; a stopped service leaves the entry's
                            // status as it is.
                            if (playingActualList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        needsDisplayRefresh = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        needsDisplayRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    needsDisplayRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-entry check runs.
                    int playlistCount = activity.playlist.size();
                    needsDisplayRefresh = false;
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(allowLaunch && activity.isCached(uri))) {
                                activity.cacheService.setComplete(uri, false);
                                needsDisplayRefresh = true;
                            }
                        }
                    }
                }
            } else {
                needsDisplayRefresh = false;
            }
            return needsDisplayRefresh;
        }

        @Override
        protected void onPostExecute(Boolean needsDisplayRefresh) {
            // Runs on the UI thread, where the adapter may be touched, and redraws only when a
            // status changed.
            if (!isCancelled() && needsDisplayRefresh && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Each blinker tick alternates the current-time label between visible and invisible; the start
     * and stop calls in the service receiver and onServiceConnected make it blink only while
     * paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
}
