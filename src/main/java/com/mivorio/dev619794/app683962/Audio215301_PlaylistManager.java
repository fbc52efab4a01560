/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE then read, so a LOAD or setCurrentPlaylist must come
 * first. Each step records a PlaylistStatus both in the status field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers. A
 * CANCEL intent is acted on in onStartCommand on the main thread, setting flags that the worker
 * checks after loading or expanding.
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

public class Audio215301_PlaylistManager extends IntentService {
	
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED message send its name as the reason, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and read by the worker, hence volatile; it is
	 * never cleared within one service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save so onDestroy and onStartCommand can flag whichever storage
	 * task is current.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives the service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist; 

	public Audio215301_PlaylistManager() {
		super("Audio215301_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when it loaded and is fresh enough; otherwise returns null after
	 * recording STALE, ERROR_LOADING or NOT_FOUND. On a cancelled load no status is set here, and
	 * the caller detects the cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistStorage();
		if (storage != null) {
			try {
				// Taken before loading so the time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if ((!storage.isCancelled()) && (!storage.hasFailed())) {
					long age = now - storage.timestamp;
					// A maxAge of zero or less turns off the age check. A negative age means
					// the save time is later than now, which also counts as stale. For example,
					// with maxAge 86400000 (24 hours), a file modified 25 hours ago has an age of
					// 90000000, so it is STALE and null is returned.
					if ((maxAge > 0) && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus from the same preferences file, so it works from any
	 * component; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev619794.app683962.Audio215301.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves only a non-null playlist with a non-empty filename; invalid input or an IOException
	 * falls through to ERROR_SAVING and an error broadcast, while success returns early after the
	 * PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStorage(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.mivorio.dev619794.app683962.Audio215301.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(i);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a caller of readStatus sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pr = getSharedPreferences("com.mivorio.dev619794.app683962.Audio215301.PlaylistManager", Context.MODE_PRIVATE);
		if (pr != null) {
			SharedPreferences.Editor editor = pr.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The reason sent is the current status field, so callers set the failure status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev619794.app683962.Audio215301.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);		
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

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish rather than flagged as cancelled, while a running
		// or pending load is flagged.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isRunning() || storage.isPending())) {
				storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev619794.app683962.Audio215301.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILENAME");
				// Without the extra, a playlist older than 24 hours is treated as stale; pass zero
				// or less to skip the age check.
				long maxAge = intent.getLongExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// cancelled covers a CANCEL intent, while the storage and expander flags also
					// catch a cancel from onDestroy; any one of them turns the result into
					// CANCELLED_LOADING.
					if (cancelled || ((storage != null && storage.isCancelled())) || ((expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// send message
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction("com.mivorio.dev619794.app683962.Audio215301.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(i);
							}
						} else {
							// The status sent here is whatever loadPlaylist recorded, for example
							// STALE or NOT_FOUND, so receivers can tell why no playlist arrived.
							Intent i = new Intent();
							i.setAction("com.mivorio.dev619794.app683962.Audio215301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					}
				}
			} else if ("com.mivorio.dev619794.app683962.Audio215301.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier LOAD or setCurrentPlaylist;
				// with none set the request ends in ERROR_EXPANDING with no id.
				Playlist rawPlaylist = currentPlaylist;
				if (rawPlaylist != null) {
					String playlistId = rawPlaylist.id;
					// Each resource id must name a string array; the default 0 names no resource,
					// and getStringArray throws for it.
					int filesResId = intent.getIntExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving; a null one still passes this test and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
					} else if (rawPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field before expanding so a cancel arriving during
							// expand can reach it.
							expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);					
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander builder = expander;
								// The header fields are copied from the raw playlist so the
								// expanded one keeps them, while expand fills in tracks from the
								// four arrays.
								builder.creator = rawPlaylist.creator;
								builder.info = rawPlaylist.info;
								builder.annotation = rawPlaylist.annotation;
								builder.image = rawPlaylist.image;
								expandedPlaylist = builder
										.expand(files, titles, descriptions, trackTypes)
										.toPlaylist();
							}
						}
					}
					// Checked after expand returns, so a cancel during expansion discards the
					// result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								// send message
								Intent i = new Intent();
								i.setAction("com.mivorio.dev619794.app683962.Audio215301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								i.putExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								sendBroadcast(i);
							}
							// Saving happens after the EXPANDED broadcast, so the final stored
							// status becomes SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev619794.app683962.Audio215301.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev619794.app683962.Audio215301.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL reaches work already
		// running on the worker thread instead of waiting behind it.
		if (intent != null) {
			if ("com.mivorio.dev619794.app683962.Audio215301.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (storage != null) {
					storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy; the CANCEL intent is still passed to
				// super and queued, and onHandleIntent does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
