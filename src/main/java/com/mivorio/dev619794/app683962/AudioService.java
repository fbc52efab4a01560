/*
 * Holds at most one MediaPlayer and a small state machine. Play moves the state to Preparing,
 * onPrepared moves it to Playing and pause moves it to Paused. Stop, a failure or the end of the
 * playlist returns it to Stopped. Every state change is copied into the playlist and broadcast
 * with the current item. Control intents arrive in onStartCommand, and PLAY, PREVIOUS and NEXT do
 * nothing until a playlist has been set.
 */
package com.mivorio.dev619794.app683962;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist an activity hands it, on a MediaPlayer. Activities bind it to
 * read its state and start it with the actions below to control playback; it broadcasts every
 * change.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Playing and Paused are the prepared states, the only ones in which the player is queried or
     * seeked.
     */
    enum State { Stopped, Preparing, Playing, Paused }

    /**
     * Action, broadcast and extra names are built from these prefixes; for example, ACTION plus
     * PLAY gives the play action.
     */
    private static final String ACTION = "com.mivorio.dev619794.app683962.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev619794.app683962.broadcast.";
    private static final String EXTRA = "com.mivorio.dev619794.app683962.extra.";

    /** Where the next track starts, in milliseconds, when the service resumes on start. */
    int startPosition;
    /**
     * Read and cleared only in onPrepared, so the start position is applied to at most one
     * prepared track.
     */
    private boolean resumeOnStart;
    private Playlist playlist;
    /**
     * Null while stopped. A new instance is made for each track, and the old one is released
     * first.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    private State state = State.Stopped;

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    void setResumeOnStart(boolean resumeOnStart) {
        this.resumeOnStart = resumeOnStart;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    boolean hasCurrentTrack() {
        return currentItem != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /** -1 while no track is ready to play. */
    int getCurrentPosition() {
        // isPrepared guards the call, so the player is never asked for its position while it is
        // null or still preparing.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** -1 while no track is ready to play. */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        // Outside Playing and Paused the seek is dropped and no POSITION_CHANGED broadcast is
        // sent.
        if (isPrepared()) {
            player.seekTo(position);
            Intent broadcast = broadcast("POSITION_CHANGED");
            broadcast.putExtra(EXTRA + "SEEK_POSITION", position);
            sendBroadcast(broadcast);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without a TRACK_INDEX extra, the playlist's current index is used, or 0 when no
            // playlist is set.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            if (index == -1 && playlist != null) {
                // No current track yet: start where the play order starts.
                index = playlist.next(Playlist.AdvanceTrigger.MANUAL);
            }
            // Playback resumes in place only when paused on the same track. The index must be the
            // current one, and its item must have currentItem's uri and type. Otherwise the track
            // is reloaded from the start.
            if (state == State.Paused && playlist != null && playlist.isCurrentIndex(index)
                    && AudioItem.same(playlist.get(index), currentItem)) {
                player.start();
                setState(State.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE is ignored unless the state is Playing, so pausing while Preparing has no
            // effect.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // -1 means there is no track to move to, and the current playback is left as it
                // is.
                int index = playlist.previous();
                if (index != -1) {
                    play(index);
                }
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                int index = playlist.next(Playlist.AdvanceTrigger.MANUAL);
                if (index != -1) {
                    play(index);
                }
            }
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Starts the track at the index: an asset from the playlist's asset folder, any other type from
     * its uri. Playback begins when the player is prepared.
     */
    private void play(int index) {
        // This check comes before releasePlayer, so an invalid index or a missing playlist leaves
        // current playback untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.get(index);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The state and both broadcasts go out before the source is opened, so listeners hear of
        // the new track even if opening it fails.
        setState(State.Preparing);
        sendBroadcast(broadcast("TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // With folder music, an item uri a.mp3 opens music/a.mp3; a null or empty folder
                // opens a.mp3 from the asset root.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player keeps its own reference to the descriptor, so it can be closed
                    // once setDataSource returns.
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // prepareAsync returns at once. The track continues in onPrepared or onError, which
            // run on the thread that created the player.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open or set the source goes through fail, which stops the service and
            // broadcasts ERROR.
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The saved position is applied only to the first track prepared after
        // setResumeOnStart(true), and only when it is positive.
        if (resumeOnStart && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        // Cleared every time, so every later track starts from 0.
        resumeOnStart = false;
        mp.start();
        setState(State.Playing);
    }

    /** At a track's end the playlist's modes choose the next track; without one playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only the AUTOMATIC advance mode asks the playlist for a next track; in any other mode
        // playback stops when the track ends.
        int next = (playlist != null && playlist.advanceMode == Playlist.AdvanceMode.AUTOMATIC)
                ? playlist.next(Playlist.AdvanceTrigger.AUTOMATIC) : -1;
        if (next != -1) {
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion as well.
        return true;
    }

    /** Reports the current track as unplayable and returns to Stopped. */
    private void fail() {
        // The message is built before stop clears currentItem.
        String message = getString(R.string.unable_to_play_track, currentItem.title);
        stop();
        sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        // stopSelf ends the started service, but a bound client keeps it alive until it unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the player state as well, so code holding only the playlist can
            // read it.
            playlist.playerState = newState;
        }
        Intent broadcast = broadcast("STATE_CHANGED");
        broadcast.putExtra(EXTRA + "STATE", newState.name());
        // In the Stopped broadcast sent by stop, this extra is null, because currentItem is
        // cleared first.
        broadcast.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        sendBroadcast(broadcast);
    }

    private Intent broadcast(String name) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    @Override
    public void onDestroy() {
        // Releases the player if the service is destroyed without going through stop.
        releasePlayer();
        super.onDestroy();
    }
}
