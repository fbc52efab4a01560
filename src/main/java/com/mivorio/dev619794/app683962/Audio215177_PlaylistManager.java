/*
 * Runs playlist work on the IntentService worker thread, choosing load, expand or save by the
 * intent action and reporting each outcome by broadcast. The working playlist lives in a static
 * field, so LOAD or EXPAND replaces it and SAVE writes whatever it holds; EXPAND therefore needs a
 * playlist loaded or set first. Every status change is committed to private SharedPreferences,
 * letting the static query helpers read progress from any context. CANCEL is caught in
 * onStartCommand on the calling thread before it is queued, so it can flag and stop work that
 * onHandleIntent is still running.
 */
package com.mivorio.dev619794.app683962;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio215177_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a single service instance and is shared with any code in the process
	 * through the getter and setter.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These four fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistStorage storage = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and checked after a load and before an expansion.
	 */
	private volatile boolean cancelRequested = false;
	
	public Audio215177_PlaylistManager() {
		super("Audio215177_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loads and is young enough; every other path returns
	 * null with the reason left in status. Example with maxAge 1000: a timestamp 500 ms old gives
	 * FRESH, 1500 ms old gives STALE, and one in the future gives a negative age and STALE; a
	 * maxAge of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist result = null;
		storage = new Playlist.PlaylistStorage();
		if (storage == null) return result;
		try {
			// Taken before load so the time spent reading doesn't count toward the file's age.
			long currTime = System.currentTimeMillis();
			storage.load(this, filename);
			if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			// A cancelled load returns null without changing status; onHandleIntent then reports
			// the cancellation.
			if (storage.isCancelled() || storage.hasFailed()) return result;
			
			long age = currTime - storage.timestamp;
			if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				result = storage.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			
		} catch (FileNotFoundException e) {
			// A missing file gets its own status so receivers can tell it apart from a read error.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that is no enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cxt) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cxt.getSharedPreferences("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Null or empty input fails at once with ERROR_SAVING; otherwise status goes SAVING, then
	 * SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an ERROR broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistStorage(p);
		if (storage == null) return;
		
		try {
			storage.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVED);
		
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Commits synchronously rather than applying, so readStatus in another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so setStatus must run before each call.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.STATUS", this.status.name());
		
		if (filename != null) {
			intent.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Runs on the main thread, so it can flag work that the worker thread may still be doing.
	 */
	public void onDestroy() {
		
		// Cancel unfinished storage work unless it is saving
		if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
			this.storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
		}
		
		// Cancel unfinished expanding
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		
		// Cancellation is only flagged above; the worker checks the flags itself after the storage
		// or expander returns.
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		if ("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILENAME");
			// Falls back to 86400000 ms when the intent carries no max age.
			final long maxAgeInMillisecs = intent.getLongExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);

			if (filename != null && !"".equals(filename)) {
				final Playlist loaded = loadPlaylist(filename, maxAgeInMillisecs);
				
				// A cancellation during the load wins over any result, so a playlist loaded just
				// before CANCEL is dropped and never becomes current.
				if (this.cancelRequested || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (loaded != null) {
					if (loaded != null) {
						Intent newIntent = new Intent();
						newIntent.setAction("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.broadcast.PLAYLIST_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers calling getCurrentPlaylist
						// see the new playlist.
						setCurrentPlaylist(loaded);
						newIntent.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(newIntent);
					}

				} else {
					Intent newIntent = new Intent();
					newIntent.setAction("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
					newIntent.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.STATUS", this.status.name());
					newIntent.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(newIntent);
				}
				
			} else {
				// A missing or empty filename fails without touching storage.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist p = getCurrentPlaylist();
			Playlist result = null;
			// Captured from the playlist being expanded so error broadcasts can name it.
			final String plId = (p != null ? p.id : null);
			
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// All four ids default to 0, so the caller must supply each one as a string-array
			// resource for getStringArray to read.
			final int filesResId = intent.getIntExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descsResId = intent.getIntExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILENAME");
			// A null filename passes this check; savePlaylist then rejects it and broadcasts
			// ERROR_SAVING after the EXPANDED broadcast.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			if (this.cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plId);
				
			} else {
				Resources r = getResources();
				if (p != null && r != null) {
					this.expander = new Playlist.PlaylistExpander(p.id, p.title);
					if (this.expander != null) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descs = r.getStringArray(descsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						// Carries the current playlist's metadata onto the expander so the
						// expanded playlist keeps it.
						Playlist.PlaylistExpander exp = this.expander;
						exp.creator = p.creator;
						exp.info = p.info;
						exp.annotation = p.annotation;
						exp.image = p.image;
						result = exp
									.expand(files,
										titles,
										descs,
										trackTypes)
									.toPlaylist();
					}
				}
			}

			// A cancellation during expand outranks both failure and success, so a finished result
			// is discarded.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plId);
				
			} else if (result == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, plId);
				
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				
				if (result != null) {
					Intent newIntent = new Intent();
					newIntent.setAction("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Installed as current before broadcasting, as in the load path.
					setCurrentPlaylist(result);
					newIntent.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.PLAYLIST_ID", result.id);
					sendBroadcast(newIntent);
				}
				
				// Saving runs after the EXPANDED broadcast, so status moves on to SAVING and then
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(result, filename);
				}
			}
			
		} else if ("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets its own status again; this line marks the state before the null
			// and empty checks run.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILENAME");
			savePlaylist(getCurrentPlaylist(), filename);
			
		} else if ("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			// Handled before super queues the intent, so cancelling need not wait behind the
			// running job on the worker thread.
			if ("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelRequested = true;
				
				if (this.storage != null) {
					// Unlike onDestroy, this also cancels storage during a save.
					this.storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
				}
				
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				// Stops the service once queued intents finish; onDestroy then runs its cancel
				// checks too.
				stopSelf();
			}
		}
		
		// CANCEL is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
