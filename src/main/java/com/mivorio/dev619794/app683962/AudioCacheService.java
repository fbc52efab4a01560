/*
 * Keeps an in-memory map of audio cache entries and exposes it through the CacheStore interface,
 * while driving other services that download files and that save or load the map under a file
 * name. Each background job is started with startService and reports back by broadcast to one of
 * three inner receivers. Those receivers match the reply's file name against savingFileName or
 * loadingFileName, update the map and send AudioCache broadcasts of their own. Switching caches
 * takes two steps: the loaded cache is saved first, and the pending file is loaded only once the
 * saver replies. Receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.mivorio.dev619794.app683962;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev619794.app683962.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService
extends Service implements CacheStore {

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Set while a save started by startSave awaits its reply; savingFileName holds the name that
	 * reply must carry to be accepted.
	 */
	private boolean saving;
	private String savingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean loading;
	/**
	 * Empty means no cache file has been loaded yet, which makes switchCache load at once instead
	 * of saving first.
	 */
	private String loadedFileName = "";
	private String loadingFileName;
	/**
	 * Name of the cache file to load once the current save finishes; empty means nothing is
	 * queued.
	 */
	private String pendingFileName = "";

	/**
	 * Starts as a fresh map and is replaced by the map a loader returns; onDestroy sets it to
	 * null, which is why the delegating methods check for null.
	 */
	private CacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler();

	/**
	 * Outside listener that gets every status change after the broadcast; it is kept here rather
	 * than on the map, so it survives when the map is replaced.
	 */
	private StatusListener listener;


	/**
	 * Handles the AudioCacheLoader replies; a reply is acted on only if its file name equals
	 * loadingFileName, so stale or unrelated replies are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			
			if ("com.mivorio.dev619794.app683962.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				
				filename = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.FILENAME");
				
				// The equals check also rejects every reply once loadingFileName has been reset to
				// empty after a finished load.
				if (filename != null && filename.equals(loadingFileName)) {
					
					loadedFileName = filename;
					// The loaded map replaces the current one outright, so entries added since the
					// last save and not in the loaded file are dropped.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev619794.app683962.extra.AUDIO_CACHE");

					// A load of the pending file counts as done, so the saver receiver must not
					// start it a second time.
					if (filename.equals(pendingFileName))
						pendingFileName = "";

					// The new map has no listener of its own, so status forwarding to broadcasts
					// and the outside listener must be set up again here, exactly as in onCreate.
					cache.setListener(new StatusListener() {
						@Override
						public void onStatusChanged(String filename, Status status) {
							broadcastStatus(filename, status);
							if (listener != null)
								listener.onStatusChanged(filename, status);
						}
					});

					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev619794.app683962.AudioCache.broadcast.LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev619794.app683962.extra.FILENAME", filename);
					sendBroadcast(broadcast);

					// Clearing loadingFileName lets a later startLoad of the same name go ahead;
					// while it is set, startLoad ignores a repeat request.
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev619794.app683962.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				filename = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.FILENAME");

				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);

					loading = false;
					loadingFileName = "";
				}

			} else if ("com.mivorio.dev619794.app683962.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				filename = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.FILENAME");

				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();

					loading = false;
					loadingFileName = "";
				}

			}
		}
	}

	/**
	 * Hands a copy of the current map to AudioCacheSaver through the intent; the save is skipped
	 * for empty names, a null map, or a name that is already being saved.
	 */
	private void startSave(String filename) {
		Intent toCacheSave;

		if (filename != null
				&& filename.length() > 0
				&& cache != null
				&& !filename.equals(savingFileName)) {
				
			toCacheSave = new Intent(this, AudioCacheSaver.class);
			toCacheSave.putExtra("com.mivorio.dev619794.app683962.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			toCacheSave.putExtra("com.mivorio.dev619794.app683962.extra.FILENAME", filename);
			
			saving = true;
			savingFileName = filename;
			startService(toCacheSave);
		}
	}
	
	/**
	 * Handles AudioCacheSaver replies; each of saved, cancelled and error ends the save and then
	 * starts loading pendingFileName, so a cache switch proceeds even when the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;

			if ("com.mivorio.dev619794.app683962.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				
				filename = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.FILENAME");
		
				if (filename != null && filename.equals(savingFileName)) {
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev619794.app683962.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev619794.app683962.extra.FILENAME", filename);
					sendBroadcast(broadcast);
		
					saving = false;
					savingFileName = "";
		
					// If there's a pending file, start loading it
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}

			} else if ("com.mivorio.dev619794.app683962.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				filename = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.FILENAME");

				if (filename != null && filename.equals(savingFileName)) {

					broadcastCancelled(filename);

					saving = false;
					savingFileName = "";

					// If there's a pending file, start loading it
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}

			} else if ("com.mivorio.dev619794.app683962.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				filename = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.FILENAME");

				if (filename != null && filename.equals(savingFileName)) {

					broadcastError();

					saving = false;
					savingFileName = "";

					// If there's a pending file, start loading it
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}

			}
		}
	}

	/**
	 * Each CacheStore method below passes through to the map and gives a neutral value such as
	 * empty, false or NONE once onDestroy has cleared it.
	 */
	@Override
	public final CacheItem getItem(String filename) {
		if (cache != null)
			return cache.getItem(filename);

		return CacheItem.empty();
	}

	@Override
	public final String getCachePath() {
		if (cache != null)
			return cache.getCachePath();

		return "";
	}

	/**
	 * Only this field is set; the map's own listener stays the forwarding one installed in
	 * onCreate or after a load.
	 */
	@Override
	public final void setListener(StatusListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void setProgress(String filename, int progress) {
		if (cache != null)
			cache.setProgress(filename, progress);
	}
	
	@Override
	public final void setProgressStatus(String filename, int progress, Status status) {
		if (cache != null)
			cache.setProgressStatus(filename, progress, status);
	}

	@Override
	public final void setStatus(String filename, Status status) {
		if (cache != null)
			cache.setStatus(filename, status);
	}

	@Override
	public final void setPath(String filename, String filePath) {
		if (cache != null)
			cache.setPath(filename, filePath);
	}

	@Override
	public final void setComplete(String filename, boolean complete) {
		if (cache != null)
			cache.setComplete(filename, complete);
	}

	/**
	 * Returns true when the file is already usable or a download was started, and false for an
	 * empty name, a null map or no network.
	 */
	public final boolean startDownload(String filename, boolean overwrite, boolean autoPlay) {
		if (cache != null && filename != null && filename.length() > 0) {
		
			// Don't make user wait if we already have it
			if (!overwrite && cache.isCached(filename)) {
				
				// A cached entry whose file has gone from disk falls through to a fresh download
				// instead of being reported as ready.
				String filepath = cache.getFilePath(filename);
				if (new File(filepath).exists()) {
				
					cache.setStatus(filename, Status.READY);
				
					// Broadcast result
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev619794.app683962.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev619794.app683962.extra.FROM_URI", filename);
					broadcast.putExtra("com.mivorio.dev619794.app683962.extra.TO_PATH", filepath);				
					broadcast.putExtra("com.mivorio.dev619794.app683962.extra.AUTOPLAY", autoPlay);
					sendBroadcast(broadcast);

					return true;
				}
			}
			
			// Without a network the entry's status is left untouched and false is returned.
			if (NetworkUtil.isNetworkAvailable()) {
				Intent download;
				ArrayList<String> mimes;
		
				cache.setStatus(filename, Status.QUEUED);
		
				// The cache directory is created before any path in it is generated or written.
				new File(cache.getCachePath()).mkdirs();	// Make sure directory exists
		
				// The generated path is stored on the entry first, so getFilePath on the next
				// lines gives the downloader its destination.
				String path = cache.generatePath(filename);	// Generate a path for the file
				cache.setPath(filename, path);
		
				download = new Intent(this, FileDownloader.class);
				download.putExtra("com.mivorio.dev619794.app683962.extra.FROM_URI", filename);
				download.putExtra("com.mivorio.dev619794.app683962.extra.TO_PATH", cache.getFilePath(filename));
				download.putExtra("com.mivorio.dev619794.app683962.extra.ACCEPT_HEADER", "audio/*");
				download.putExtra("com.mivorio.dev619794.app683962.extra.AUTOPLAY", autoPlay);
				download.putExtra("com.mivorio.dev619794.app683962.extra.OVERWRITE", false);
				// Responses of type text/html are listed as unacceptable, so the downloader can
				// reject them when it gets an HTML page in place of audio.
				mimes = new ArrayList<String>();
				mimes.add("text/html");
				download.putStringArrayListExtra("com.mivorio.dev619794.app683962.extra.UNACCEPTABLE_MIME_TYPES", mimes);
				startService(download);
				return true;
			}
		}

		return false;
	}

	/**
	 * Sends a cancel to FileDownloader only when the entry's status is DOWNLOADING; queued or
	 * finished entries are left alone.
	 */
	public final void cancelDownload(String filename) {
		if (cache != null && filename != null && filename.length() > 0) { 

			Status status = cache.getStatus(filename);

			// Only a running download is cancelled
			if (status != Status.QUEUED && status == Status.DOWNLOADING) {
				Intent cancel = new Intent("com.mivorio.dev619794.app683962.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancel.putExtra("com.mivorio.dev619794.app683962.extra.FROM_URI", filename);
				startService(cancel);
			}
		}
	}

	/**
	 * Returns true whenever the entry is cached, before any deletion has finished; the real result
	 * comes later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(final String filename) {
		final String path;
		DeleteTask deleter;
		
		if (cache != null 
				&& filename != null 
				&& filename.length() > 0) {
			
			if (cache.isCached(filename)) {
			
				path = cache.getFilePath(filename);
	
				if (path != null && path.length() > 0) {				
					if (new File(path).exists()) {
						
						// The callback runs once the delete task has finished with the file at
						// path.
						deleter = new DeleteTask(new DeleteTask.DeleteCallback() {

							@Override
							public void onResult(boolean success) {
																
								// After a successful delete the entry stays in the map but is
								// marked incomplete and READY, so a later startDownload fetches it
								// again.
								if (success) {
									cache.setComplete(filename, false);
									cache.setStatus(filename, Status.READY);
									
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.mivorio.dev619794.app683962.AudioCache.broadcast.DELETED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									broadcastIntent.putExtra("com.mivorio.dev619794.app683962.extra.FROM_URI", filename);
									broadcastIntent.putExtra("com.mivorio.dev619794.app683962.extra.TO_PATH", path);
									sendBroadcast(broadcastIntent);
									
								} else {

									// The error message includes the path that could not be
									// deleted, taken from the unable_to_delete_file string
									// resource.
									String error = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.mivorio.dev619794.app683962.AudioCache.broadcast.ERROR");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									broadcastIntent.putExtra("com.mivorio.dev619794.app683962.extra.ERROR_MESSAGE", error);
									broadcastIntent.putExtra("com.mivorio.dev619794.app683962.extra.FILE", filename);
									sendBroadcast(broadcastIntent);
								}
							}						
						});
		   
						deleter.execute(path);
						
					} else {
						
						// File no longer exists
						cache.setComplete(filename, false);
						// A file already missing from disk is treated as deleted, but no DELETED
						// broadcast is sent for it.
						cache.setStatus(filename, Status.READY);
					}
				}

				return true;
			}
		}
		
		return false;
	}

	@Override
	public final boolean contains(String filename) {
		if (cache != null)
			return cache.contains(filename);

		return false;
	}

	@Override
	public final boolean isCached(String filename) {
		if (cache != null)
			return cache.isCached(filename);

		return false;
	}
	
	@Override
	public final Status getStatus(String filename) {
		if (cache != null)
			return cache.getStatus(filename);

		return Status.NONE;
	}

	@Override
	public final String getFilePath(String filename) {
		if (cache != null)
			return cache.getFilePath(filename);

		return "";
	}

	@Override
	public final String getFileName(String filename) {
		if (cache != null)
			return cache.getFileName(filename);

		return "";
	}

	@Override
	public final String generatePath(String filename) {
		if (cache != null)
			return cache.generatePath(filename);

		return "";
	}

	/**
	 * Turns FileDownloader replies into entry status changes and AudioCache broadcasts; replies
	 * for names the map does not contain are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
	
			String action = intent.getAction();
			String filename;

			if ("com.mivorio.dev619794.app683962.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				filename = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.FROM_URI");

				if (filename != null && filename.length() > 0 && cache.contains(filename)) {
					String destination = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.TO_PATH");

					cache.setStatus(filename, Status.DOWNLOADING);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev619794.app683962.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev619794.app683962.extra.FROM_URI", filename);
					broadcastIntent.putExtra("com.mivorio.dev619794.app683962.extra.TO_PATH", destination);
					sendBroadcast(broadcastIntent);

				}

			} else if ("com.mivorio.dev619794.app683962.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				filename = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.FROM_URI");

				if (filename != null && filename.length() > 0 && cache.contains(filename)) {
					String destination = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.TO_PATH");

					// Completion is set before the status, so a listener that reacts to DOWNLOADED
					// already sees the entry as complete.
					cache.setComplete(filename, true);
					cache.setStatus(filename, Status.DOWNLOADED);

					// The autoplay flag set by startDownload comes back from the downloader and is
					// passed on, so the receiver of the AudioCache broadcast can decide whether to
					// play.
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev619794.app683962.extra.AUTOPLAY", false);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev619794.app683962.AudioCache.broadcast.DOWNLOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev619794.app683962.extra.FROM_URI", filename);
					broadcastIntent.putExtra("com.mivorio.dev619794.app683962.extra.TO_PATH", destination);
					broadcastIntent.putExtra("com.mivorio.dev619794.app683962.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcastIntent);

				}

			} else if ("com.mivorio.dev619794.app683962.FileDownloader.broadcast.CANCELLED".equals(action)) {

				filename = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.FROM_URI");

				if (filename != null && filename.length() > 0 && cache.contains(filename)) {
					// Only the status changes here; the broadcast that follows comes from the
					// map's status listener.
					cache.setStatus(filename, Status.CANCELLED);
				}

			} else if ("com.mivorio.dev619794.app683962.FileDownloader.broadcast.ERROR".equals(action)) {

				filename = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.FROM_URI");

				if (filename != null && filename.length() > 0 && cache.contains(filename)) {
					cache.setStatus(filename, Status.ERROR);

					// A message from the downloader is forwarded with the file name; without one
					// the generic error broadcast, which has an empty file name, is sent.
					String error = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev619794.app683962.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev619794.app683962.extra.ERROR_MESSAGE", error);
						broadcast.putExtra("com.mivorio.dev619794.app683962.extra.FILE", filename);
						sendBroadcast(broadcast);
					} else
						broadcastError();

				}

			}

		}

	}

	/**
	 * Starts AudioCacheLoader for the given cache file and records it as loadingFileName; a repeat
	 * request for the name already loading is ignored.
	 */
	final void startLoad(String filename) {
		Intent load;

		if (filename != null
				&& filename.length() > 0
				&& cache != null
				&& !filename.equals(loadingFileName)) {

			load = new Intent(this, AudioCacheLoader.class);
			load.putExtra("com.mivorio.dev619794.app683962.extra.FILENAME", filename);

			loading = true;
			loadingFileName = filename;
			startService(load);

			// The pending file is being loaded now
			if (filename.equals(pendingFileName))
				pendingFileName = "";
		}
	}

	/**
	 * Makes the named cache file the loaded one, loading at once when nothing is loaded, or saving
	 * the loaded cache first and queuing the new name as pending.
	 */
	public final void switchCache(final String filename) {

		if (filename.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0)
				startLoad(filename);
			else {
				if (!filename.equals(loadedFileName)) { // Current cache not what we're looking for
					pendingFileName = filename;
					startSave(loadedFileName);
				} else {
					// Asking for the file that is already loaded cancels any earlier queued
					// switch.
					pendingFileName = "";	// Don't load any pending file because we already have it
				}
			}
		}
	}


	/**
	 * Each bind returns a new binder that wraps this service, so clients call its methods
	 * directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Returning true asks Android to call onRebind when clients bind again after all have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onCreate() {
		// The EMPTY check makes sure a shared empty placeholder is never used as the live map.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();

		// Every status change on the map becomes a STATUS_CHANGE broadcast and is then passed to
		// the outside listener, if one is set.
		cache.setListener(new StatusListener() {
			@Override
			public void onStatusChanged(String filename, Status status) {
				broadcastStatus(filename, status);
				if (listener != null)
					listener.onStatusChanged(filename, status);
			}
		});

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev619794.app683962.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev619794.app683962.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev619794.app683962.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev619794.app683962.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from these
				// receivers.
				registerReceiver(downloaderReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev619794.app683962.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev619794.app683962.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev619794.app683962.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerReceiver(saverReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev619794.app683962.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev619794.app683962.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev619794.app683962.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			
			if (loaderReceiver != null) {
				registerReceiver(loaderReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// The loaded cache is saved on shutdown; startSave does nothing if no cache was ever
		// loaded, since loadedFileName is then empty.
		startSave(loadedFileName);

		if (cache != null)
			cache.setListener(null);

		// From here on the delegating methods give their fallback values.
		cache = null;
	}

	/**
	 * Carries out cache, download and delete requests sent as start intents; START and SET_ITEM
	 * only make sure the service is running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		String filename;

		if (action.equals("com.mivorio.dev619794.app683962.AudioCache.action.START")) {
			;	// Nothing to do for this action

		} else if (action.equals("com.mivorio.dev619794.app683962.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty file name falls back to the default cache file name, and the
			// LOAD_CACHE case below does the same.
			filename = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev619794.app683962_cache.dat";

			startSave(filename);

		} else if (action.equals("com.mivorio.dev619794.app683962.AudioCache.action.LOAD_CACHE")) {

			filename = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev619794.app683962_cache.dat";

			startLoad(filename);

		} else if (action.equals("com.mivorio.dev619794.app683962.AudioCache.action.SET_ITEM")) {
			;	// Nothing to do for this action

		} else if (action.equals("com.mivorio.dev619794.app683962.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev619794.app683962.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev619794.app683962.extra.AUTOPLAY", false);
			startDownload(from, overwrite, autoPlay);

		} else if (action.equals("com.mivorio.dev619794.app683962.AudioCache.action.DELETE")) {
			filename = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.FROM_URI");
			deleteCachedFile(filename);

		}

		// START_NOT_STICKY means Android does not restart the service on its own after killing it.
		return START_NOT_STICKY;	// Don't restart the service if it is killed
	}
	
	/**
	 * Sends an error with an empty file name, for failures whose reply gives no message.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();

		broadcast.setAction("com.mivorio.dev619794.app683962.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev619794.app683962.extra.FILE", "");
		sendBroadcast(broadcast);
	}

	/**
	 * Tells listeners that a save or load of the named cache file was cancelled.
	 */
	final void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();

		broadcast.setAction("com.mivorio.dev619794.app683962.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev619794.app683962.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}

	final void broadcastStatus(final String filename, final Status status) {
	
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev619794.app683962.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status goes out as its enum constant name, so receivers must turn it back with
		// Status.valueOf.
		broadcastIntent.putExtra("com.mivorio.dev619794.app683962.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.mivorio.dev619794.app683962.extra.FILE", filename);
		
		sendBroadcast(broadcastIntent);
	}

}
