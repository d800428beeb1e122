/*
 * Keeps one audio cache map per cache file, starts helper services (downloader, loader, saver,
 * updater) by intent, and updates entry states, the download notification and listeners from their
 * local broadcasts. A static registry maps cache filenames to maps; the service works on one
 * current map and `currentFilename`, and `savingFilename`, `loadingFilename` and `pendingFilename`
 * keep saves and loads from overlapping. `onCreate` must register the receivers before any helper
 * result can be handled. Each download started by `startDownload` raises `activeDownloads` and
 * puts the service in the foreground, and each matching result lowers it. At zero the map is saved
 * if dirty and the foreground notification is removed. Dirtiness compares the last status change
 * time with the start time of the last confirmed save.
 */
package com.ixtato.harmonizeunonov;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.util.Map;
import java.util.Set;

/**
 * AudioCacheService
 *
 * Manages the state of files cached by the application and handles downloads via FileDownloader.
 */
public class AudioCacheService extends Service implements ArtLoader {
	/**
	 * Static registry of cache maps keyed by cache filename, created on first put and shared by
	 * every instance of the service; `startSaver` puts a map here before starting the saver, so it
	 * can be found by name with `getCache`.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	/**
	 * The four receivers are created and registered only in `onCreate` and set back to null in
	 * `onDestroy`, so a null field means that receiver is not registered.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * When non-null, gets every status change after the STATUS_CHANGE broadcast has gone out.
	 */
	private StatusListener listener;
	/**
	 * Name of the cache file that the current map belongs to; "" means none is selected yet.
	 * Downloads are tagged with it so that results can be matched back to this map.
	 */
	private String currentFilename = "";
	/**
	 * A cache file to load once the running save ends; the saver receiver starts it on SAVED,
	 * CANCELLED or ERROR and then clears it.
	 */
	private String pendingFilename = "";
	/**
	 * Cache file whose load is in flight. `startLoader` skips a repeat request for it, and only
	 * loader results naming it are treated as the answer.
	 */
	private String loadingFilename;
	/**
	 * Cache file whose save is in flight; a second save for the same name is refused, and saver
	 * broadcasts for other names are ignored.
	 */
	private String savingFilename;
	/**
	 * Milliseconds when a status last changed or a load or merge altered the map; `isDirty`
	 * compares it with `lastSaveTime`.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Taken when a save starts and copied into `lastSaveTime` only when that save is confirmed.
	 */
	private long saveStartTime;
	/**
	 * Number of downloads counted since the service went into the foreground; never allowed below
	 * 0.
	 */
	private int activeDownloads;
	/**
	 * Keys with a download in flight; created lazily and set back to null whenever it becomes
	 * empty, so every reader checks for null first.
	 */
	private Set<String> downloadingSet;

	/**
	 * Local broadcast manager set in `onCreate`; every broadcast this service sends or receives
	 * stays inside the app process.
	 */
	android.support.v4.content.LocalBroadcastManager
			broadcastManager;
	/**
	 * Turns the map's own delete results into a DELETED broadcast, or into an error naming the
	 * file it could not remove.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public void onDeleted(String from, String to, boolean success) {
			if (success) {
				broadcastDeleted(from, to);
			} else {
				broadcastErrorFor(from, getString(R.string.unable_to_delete_file, to));
			}
		}
	};
	/**
	 * Initial map; `onCreate` attaches `statusListener` to it, and `selectFile` or a loader result
	 * can replace it.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapListener);

	/**
	 * Shared by every map this service adopts: each state change marks the cache dirty, is
	 * broadcast with the state's enum name and key, and then goes to `listener`.
	 */
	private ArtLoader.StatusListener statusListener = new ArtLoader.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			// Example: a change at 5000 after a save that started at 4000 was confirmed gives 5000
			// > 4000, so `isDirty` returns true.
			lastChangeTime = System.currentTimeMillis();

			// Broadcast this status change
			Intent broadcast = new Intent();
			broadcast.setAction("com.ixtato.harmonizeunonov.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.ixtato.harmonizeunonov.extra.STATUS", status.name());
			broadcast.putExtra("com.ixtato.harmonizeunonov.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcast);

			// If forwarding this status, do it
			if (listener != null)
				listener.onStatusChanged(key, status);
		}
	};

	/**
	 * A null or empty filename is ignored, and a null map removes that filename's entry instead of
	 * storing it.
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0)
			return;
		if (cacheRegistry == null)
			cacheRegistry = new java.util.concurrent.ConcurrentHashMap<>();
		if (cacheRegistry == null)
			return;
		if (cache != null)
			cacheRegistry.put(filename, cache);
		else
			cacheRegistry.remove(filename);
	}

	/**
	 * Returns null for an empty name, when nothing has been registered yet, or when the name has
	 * no map.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() <= 0 || cacheRegistry == null)
			return null;
		return cacheRegistry.get(filename);
	}

	/**
	 * Called from `onDestroy` and whenever the download count reaches zero; it saves the current
	 * map under `currentFilename` only when there is an unsaved change.
	 */
	private void saveIfChanged() {
		if (isDirty()) {
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Sets the flag "notfound_"+filename in the private "AudioCacheService" preferences;
	 * `mergeCache` reads it to skip cache files already known to be missing or already merged.
	 * `apply` writes in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0)
			return;
		android.content.SharedPreferences prefs = context.getSharedPreferences
				("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putBoolean("notfound_" + filename, true);
				ed.apply();
			}
		}
	}

	/**
	 * Refuses while the same file is still being saved. Otherwise it registers the map under the
	 * name, records the name and start time, and starts `AudioCacheSaver` as a foreground service;
	 * the saver receiver handles the result.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0 || cache == null)
			return;

		// Make sure we don't still have a file pending save
		if (filename.equals(savingFilename))
			return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCache(filename, cache);

		// Save the name of the file for which we were saved
		intent.putExtra("com.ixtato.harmonizeunonov.extra.FILENAME", filename);

		savingFilename = filename;
		// The time is taken before the saver runs, so a change made during the save stays newer
		// than `lastSaveTime`. Example: the save starts at 1000 and a change comes at 1500; SAVED
		// sets `lastSaveTime` to 1000, and 1500 > 1000 keeps the map dirty.
		saveStartTime = System.currentTimeMillis();

		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * With no registered map for the key, it creates an empty map, registers it and starts a load
	 * whose LOADED result calls this method again with copy set. With a registered map, it adopts
	 * that map and points its listeners at this service.
	 */
	private void setCurrentCache(String key, boolean copy) {
		AudioCacheMap newMap = getCache(key);

		if (newMap == null) {
			// No cache registered for this file yet, create one and load it
			this.cache = new AudioCacheMap(this.mapListener);
			this.cache.statusListener = this.statusListener;
			putCache(key, this.cache);

			// Begin loading a cache for this file
			startLoader(key);
		} else {
			newMap.mapListener = this.mapListener;
			newMap.statusListener = this.statusListener;
			// With copy set, the outgoing map's entries are merged into the adopted map, unless
			// both are the same object.
			if (copy && this.cache != null && newMap != this.cache)
				newMap.mergeFrom(this.cache);
			this.cache = newMap;
		}

		// Set in both branches, after the map has been swapped.
		currentFilename = key;
	}

	/**
	 * A change is pending while the last change time is later than the start of the last confirmed
	 * save; both start at 0, so a fresh service is not dirty.
	 */
	private boolean isDirty() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Built once on the "audio_cache" channel and reused, so the start and progress updates change
	 * one ongoing notification; `setOnlyAlertOnce` keeps those updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder
					(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Pairs the given name with whatever map is current at the time of the call.
	 */
	private void saveFile(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Adding a key that is already present changes nothing, so each key is held at most once.
	 */
	private void trackDownloading(String key) {
		if (downloadingSet == null)
			downloadingSet = new android.support.v4.util.ArraySet<>();
		downloadingSet.add(key);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new `ServiceBinder` that wraps this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager =
				android.support.v4.content
						.LocalBroadcastManager
						.getInstance(this);

		// Stored for the progress updates in `FileDownloaderReceiver`.
		notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// In Android O, create a notification channel
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// On API 26 and up, notifications on "audio_cache" need this channel to exist. It is
			// low importance, hidden on the lock screen, with no badge, lights or vibration.
			NotificationChannel
					channel =
					new NotificationChannel("audio_cache",
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map, or the shared EMPTY map, with a fresh one before attaching
		// `statusListener`, so status changes are never wired to that shared instance.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(mapListener);
		cache.statusListener = statusListener;

		// Each receiver is registered only if it does not exist yet. Its filter lists every action
		// that its `onReceive` handles.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixtato.harmonizeunonov.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixtato.harmonizeunonov.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixtato.harmonizeunonov.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixtato.harmonizeunonov.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixtato.harmonizeunonov.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixtato.harmonizeunonov.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ixtato.harmonizeunonov.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ixtato.harmonizeunonov.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clears any save guard when the saver receiver is registered, so no earlier save
				// name can block `startSaver`.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixtato.harmonizeunonov.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ixtato.harmonizeunonov.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ixtato.harmonizeunonov.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ixtato.harmonizeunonov.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixtato.harmonizeunonov.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ixtato.harmonizeunonov.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ixtato.harmonizeunonov.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are removed first, so no helper result changes the map or the counter
		// during teardown.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing the save guard here also means the `saveIfChanged` below cannot be skipped
			// as a duplicate of a save that was still running.
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Persist any unsaved changes
		saveIfChanged();
		// The map can stay in the static registry after this service is gone, so its listeners are
		// detached to stop callbacks into it.
		if (cache != null) {
			cache.statusListener = null;
			cache.mapListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call `onRebind` on a later bind instead of `onBind`.
		return true;
	}

	/**
	 * Dispatches on the intent's action string. START_NOT_STICKY means the system does not
	 * recreate the service after killing it. START and SET_ITEM do nothing here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.ixtato.harmonizeunonov.AudioCache.action.START")) {
		} else if (action.equals("com.ixtato.harmonizeunonov.AudioCache.action.SAVE_CACHE")) {
			// Save the current cache on disk
			String filename = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.FILENAME");
			// An empty FILENAME extra falls back to the current cache file. If both are empty,
			// `startSaver` returns without saving.
			if ((filename == null || filename.length() <= 0) && currentFilename != null &&
					currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged =
					intent.getBooleanExtra("com.ixtato.harmonizeunonov.extra.ONLY_IF_CHANGED",
							false);
			// With ONLY_IF_CHANGED set, a clean cache is not saved; without it, the current map is
			// saved unconditionally.
			if (!onlyIfChanged || isDirty()) {
				saveFile(filename);
			}
		} else if (action.equals("com.ixtato.harmonizeunonov.AudioCache.action.LOAD_CACHE")) {
			// Load the cache from disk for the requested filename, or the current filename if not
			// set
			String filename = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.FILENAME");
			if ((filename == null || filename.length() <= 0) && currentFilename != null &&
					currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// Goes through `startLoader`, so a load already running for this name is not started
			// twice.
			startLoader(filename);
		} else if (action.equals("com.ixtato.harmonizeunonov.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.ixtato.harmonizeunonov.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.FROM_URI");
			boolean overwrite =
					intent.getBooleanExtra("com.ixtato.harmonizeunonov.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ixtato.harmonizeunonov.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixtato.harmonizeunonov.extra.AUTOPLAY_INTENT");
			// Passes OVERWRITE, AUTOPLAY and the optional AUTOPLAY_INTENT through to
			// `startDownload`.
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.ixtato.harmonizeunonov.AudioCache.action.DELETE")) {
			// The boolean result is dropped; outcomes reach listeners through the DELETED or ERROR
			// broadcasts.
			deleteCached(intent.getStringExtra("com.ixtato.harmonizeunonov.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public final void selectFile(String filename) {
		if (filename.length() > 0) {
			// If we currently have a cache, save the current cache for the current filename
			if (this.cache != null) {
				if (filename.equals(currentFilename)) {
					return;
				} else if (currentFilename != null && currentFilename.length() > 0) {
					// Save the current cache
					putCache(currentFilename, this.cache);
					saveFile(currentFilename);
				} else {
					setCurrentCache(filename, true);
					return;
				}
			}
		} else
			return;

		setCurrentCache(filename, false);
	}

	/**
	 * False for a null key or while nothing is tracked.
	 */
	final boolean isDownloading(String key) {
		return (downloadingSet != null && key != null && downloadingSet.contains(key));
	}

	@Override
	public final boolean download(String key) {
		// A plain download, with no overwrite and no autoplay.
		return startDownload(key, false, false, null);
	}

	@Override
	public final void cancelDownload(String key) {
		if (cache != null && key != null && key.length() > 0) {
			final CacheItem.CacheState status = cache.getState(key);
			if (status == CacheItem.CacheState.QUEUED ||
					status == CacheItem.CacheState.DOWNLOADING) {
				Context context = getApplicationContext();
				Intent intent =
						new Intent("com.ixtato.harmonizeunonov.FileDownloader.action.CANCEL",
								/* Uri */ null, context, FileDownloader.class);
				intent.putExtra("com.ixtato.harmonizeunonov.extra.FROM_URI", key);
				intent.putExtra("com.ixtato.harmonizeunonov.extra.TIMESTAMP",
						System.currentTimeMillis());
				intent.putExtra("com.ixtato.harmonizeunonov.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	@Override
	public final boolean deleteCached(String key) {
		// Returns false when caching is disabled, no map is current, the key is empty, or the key
		// has no entry. Otherwise it returns true before any asynchronous delete has finished.
		if (cache != null && key != null && key.length() > 0 &&
				CachePrefs.isEnabled() && cache.hasEntry(key)) {
			final String fileName = cache.getPath(key);
			if (fileName != null && fileName.length() > 0) {
				// If the file is gone, just reset the entry
				java.io.File file = new java.io.File(fileName);
				// An existing file is deleted by a `FileDeleteTask`. Only its callback resets the
				// entry to absent and READY and sends DELETED, or reports the failure with the
				// path.
				if (file.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleted(boolean success) {
							if (success) {
								cache.setPresent(key, false);
								cache.setState(key, CacheItem.CacheState.READY);
								broadcastDeleted(key, fileName);
							} else {
								broadcastErrorFor(key, getString(R.string.unable_to_delete_file, fileName));
							}
						}
					}).execute(fileName);
					return true;
				}
				// A file already missing is reset at once, with no broadcast. An entry with an
				// empty path is left unchanged but still returns true.
				cache.setPresent(key, false);
				cache.setState(key, CacheItem.CacheState.READY);
			}
			return true;
		}
		return false;
	}

	@Override
	public final CacheItem getItem(String key) {
		// With no current map, callers get `CacheItem.empty()` rather than null.
		if (cache != null)
			return cache.get(key);
		return CacheItem.empty();
	}

	@Override
	public final void setState(String filename, CacheItem.CacheState state) {
		// These setters and queries write to or read only the current map. With none, they do
		// nothing or return false or "".
		if (cache != null)
			cache.setState(filename, state);
	}

	@Override
	public final void setPresent(String filename, boolean present) {
		if (cache != null)
			cache.setPresent(filename, present);
	}

	/**
	 * Keeps where playback of the track was left, with its cache entry.
	 */
	public final void setPosition(String filename, int position) {
		if (cache != null)
			cache.setPosition(filename, position);
	}

	@Override
	public final void setProgress(String filename, int progress) {
		if (cache != null)
			cache.setProgress(filename, progress);
	}

	@Override
	public final boolean isTracked(String filename) {
		if (cache != null)
			return cache.contains(filename);
		return false;
	}

	@Override
	public final boolean hasEntry(String filename) {
		if (cache != null)
			return cache.hasEntry(filename);
		return false;
	}

	@Override
	public final String getPath(String filename) {
		if (cache != null)
			return cache.getPath(filename);
		return "";
	}

	@Override
	public final void mergeCache(String from) {
		if (from.length() <= 0)
			return;

		boolean has = false;
		if (from.length() > 0) {
			android.content.SharedPreferences prefs = getSharedPreferences
					("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
				has = prefs.getBoolean("notfound_" + from, false);
		}

		// Skip caches already known to be missing, and the current cache
		if (has || from.equals(currentFilename))
			return;

		// Otherwise, start the cache loader to load the cache into this filename, so we can merge
		// it into the current cache
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.ixtato.harmonizeunonov.extra.FILENAME", from);
		intent.putExtra("com.ixtato.harmonizeunonov.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}

	/**
	 * Returns true when the URL is already downloading, is already cached, or a download was
	 * started. Returns false for a null or empty URL, a missing map, or caching that is disabled.
	 */
	public final boolean startDownload(String url,
	                              boolean overwrite,
	                              boolean autoplay,
	                              PendingIntent autoplayAction) {
		if (isDownloading(url)) {
			// Don't download a file that we're already downloading, return true since the
			// file is downloading
			return true;
		}

		// Get a notification running, too
		Notification notification =
				getNotificationBuilder()
						.setContentText("").build();

		if (cache != null && url != null && url.length() > 0) {
			if (!overwrite) {
				if (cache.hasEntry(url)) {
					// If the file is already in the cache, don't cache it again
					final String
							path = cache.getPath(url);
					// Without overwrite, a recorded entry whose file still exists is marked READY
					// and announced as ALREADY_IN_CACHE. The download count does not change.
					if (new java.io.File(path).exists()) {
						cache.setState(url, CacheItem.CacheState.READY);
						// Notify that we are ready
						Intent intent = new Intent();
						intent.setAction("com.ixtato.harmonizeunonov.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.ixtato.harmonizeunonov.extra.FROM_URI", url);
						intent.putExtra("com.ixtato.harmonizeunonov.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(intent);
						return true;
					}
				}
			}

			// Checked after the already-cached case, so cached files are still served while
			// caching is disabled.
			if (!CachePrefs.isEnabled())
				return false;

			cache.setState(url, CacheItem.CacheState.QUEUED);

			java.io.File dir = new java.io.File(cache.getDirectory());
			// Makes sure the cache directory exists; the result of `mkdirs` is not checked.
			dir.mkdirs();

			String accept = "audio/*";

			// A new target path is recorded in the map before the downloader starts, and the
			// intent carries that recorded path.
			String newPath = cache.newPath(url);
			cache.putPath(url, newPath);

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.ixtato.harmonizeunonov.extra.FROM_URI", url);
			intent.putExtra("com.ixtato.harmonizeunonov.extra.TO_PATH", cache.getPath(url));
			intent.putExtra("com.ixtato.harmonizeunonov.extra.ACCEPT_HEADER", accept);
			intent.putExtra("com.ixtato.harmonizeunonov.extra.AUTOPLAY", autoplay);
			// Filename of the cache the download belongs to
			intent.putExtra("com.ixtato.harmonizeunonov.extra.AUDIO_CACHE_FILENAME", currentFilename);
			intent.putExtra("com.ixtato.harmonizeunonov.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayAction != null)
				intent.putExtra("com.ixtato.harmonizeunonov.extra.AUTOPLAY_INTENT", autoplayAction);

			intent.putExtra("com.ixtato.harmonizeunonov.extra.OVERWRITE", false);

			// Content types that must not be accepted as audio
			java.util.ArrayList<String>
					mime = new java.util.ArrayList<>();
			// A text/html response is listed as unacceptable, so it is not saved as audio.
			mime.add("text/html");
			intent.putStringArrayListExtra("com.ixtato.harmonizeunonov.extra.UNACCEPTABLE_MIME_TYPES",
					mime);

			// The foreground notification is started only here, for a download whose result
			// counts it down again.
			activeDownloads++;
			startForeground(R.id.audio_download_notification,
					notification);

			startService(intent);

			// Tracked only once the download has started, so later calls for the same URL return
			// true early.
			trackDownloading(url);
			return true;
		}

		return false;
	}

	/**
	 * Handles FileDownloader broadcasts. A result counts when it is tagged with the current cache
	 * file or its key is in the current map; results that match neither are mostly dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();

			// Check whether the message belongs to the current cache file
			String filename = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.AUDIO_CACHE_FILENAME");
			boolean forCurrent = false;
			if (filename != null && filename.equals(currentFilename)) {
				forCurrent = true;
			}

			// DOWNLOADING also tracks the key, which covers downloads that were not started by
			// `startDownload`, and repeats the event as the service's own DOWNLOADING broadcast.
			if ("com.ixtato.harmonizeunonov.FileDownloader.broadcast.DOWNLOADING".equals(act)) {
				final String from = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.FROM_URI");
				if (from != null && from.length() > 0 && (forCurrent || cache.contains(from))) {
					final String to = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.TO_PATH");
					cache.setState(from, CacheItem.CacheState.DOWNLOADING);

					trackDownloading(from);

					Intent broadcast = new Intent();
					broadcast.setAction("com.ixtato.harmonizeunonov.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.ixtato.harmonizeunonov.extra.FROM_URI", from);
					broadcast.putExtra("com.ixtato.harmonizeunonov.extra.TO_PATH", to);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				return;
			}

			if ("com.ixtato.harmonizeunonov.FileDownloader.broadcast.DOWNLOADED".equals(act)) {
				final String from = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (forCurrent || cache.contains(from)) {
						final String to = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.TO_PATH");
						cache.setPresent(from, true);
						cache.setState(from, CacheItem.CacheState.DOWNLOADED);

						// Now that the file is fully downloaded,
						// check for the autoplay target
						boolean isAutoplayTarget =
								intent.getBooleanExtra("com.ixtato.harmonizeunonov.extra.AUTOPLAY",
										false);
						// Worked out before the key is removed from `downloadingSet` below; after
						// the removal, `isDownloading` would return false.
						boolean reclaim = forCurrent || isDownloading(from);

						// The autoplay target fires only once the file is complete. A cancelled
						// PendingIntent is ignored.
						if (isAutoplayTarget) {
							PendingIntent action = intent.getParcelableExtra("com.ixtato.harmonizeunonov.extra.AUTOPLAY_INTENT");
							if (action != null) {
								try {
									action.send();
								} catch (PendingIntent.CanceledException ignore) {
								}
							}
						}

						// Stop tracking the download and announce that the file
						// is now available
						if (downloadingSet != null) {
							downloadingSet.remove(from);
							if (downloadingSet.isEmpty())
								downloadingSet = null;
						}

						broadcastDownloaded(from, to);

						// Each counted download lowers the count once. At zero, a dirty map is
						// saved and the service leaves the foreground, removing the notification.
						if (reclaim) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A result tagged with another cache file is passed to `AudioCacheUpdater` as
					// a foreground service, with the original extras plus the cache name, key and
					// path. This happens whether or not the current map was updated above.
					if (!forCurrent) {
						// The download belongs to a cache other than the current one,
						// so mark it as downloaded in that cache file
						String file = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.TO_PATH");
						if (filename != null && filename.length() > 0 &&
								from != null && from.length() > 0 &&
								file != null && file.length() > 0) {
							// Ask AudioCacheUpdater to update the file's status for
							// the cache registered under "filename"
							Context appContext = getApplicationContext();
							Intent cacheIntent =
									new
											Intent("com.ixtato.harmonizeunonov.AudioCacheUpdater.action.SET_DOWNLOADED",
											/* Uri */ null, appContext,
											AudioCacheUpdater.class);
							if (intent != null)
								cacheIntent.putExtras(intent.getExtras());
							cacheIntent.putExtra("com.ixtato.harmonizeunonov.extra.AUDIO_CACHE_FILENAME", filename);
							cacheIntent.putExtra("com.ixtato.harmonizeunonov.extra.KEY", from);
							cacheIntent.putExtra("com.ixtato.harmonizeunonov.extra.PATH", file);
							ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
						}
					}

					return;
				}
				return;
			}

			// PROGRESS updates the notification only. Its text is the last path segment, split on
			// '/' or otherwise on '\\'; for example, "/music/a/song.mp3" gives "song.mp3".
			if ("com.ixtato.harmonizeunonov.FileDownloader.broadcast.PROGRESS".equals(act)) {
				final String from = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (forCurrent || cache.contains(from)) {
						long downloaded =
								intent.getLongExtra("com.ixtato.harmonizeunonov.extra.PROGRESS_BYTES", 0);

						long total = intent.getLongExtra("com.ixtato.harmonizeunonov.extra.TOTAL_BYTES", 0);

						String target = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.TO_PATH");
						String fname = "";
						if (target != null) {
							fname = target;
							int p = fname.lastIndexOf('/');
							if (p < 0) {
								p = fname.lastIndexOf('\\');
							}
							if (p >= 0)
								fname = fname.substring(p + 1);
						}

						// Byte counts come as longs and are narrowed to int for the notification's
						// progress bar.
						Notification notification =
								getNotificationBuilder().setContentText(fname).setProgress
										((int) total, (int) downloaded, false).build();

						// Uses the same id as `startForeground`, so it updates the foreground
						// notification instead of adding another one.
						notificationManager.notify(R.id.audio_download_notification, notification);
						return;
					}
				}
				return;
			}

			// CANCELLED marks the entry. The count drops only for the current cache file or a
			// tracked key, the same rule DOWNLOADED uses.
			if ("com.ixtato.harmonizeunonov.FileDownloader.broadcast.CANCELLED".equals(act)) {
				final String from = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (forCurrent || cache.contains(from)) {
						cache.setState(from, CacheItem.CacheState.CANCELLED);

						if (forCurrent || isDownloading(from)) {
							if (downloadingSet != null) {
								downloadingSet.remove(from);
								if (downloadingSet.isEmpty())
									downloadingSet = null;
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}

			// ERROR marks the entry and forwards the downloader's message when there is one;
			// otherwise it sends the generic error with an empty FILE.
			if ("com.ixtato.harmonizeunonov.FileDownloader.broadcast.ERROR".equals(act)) {
				final String from = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (forCurrent || cache.contains(from)) {
						cache.setState(from, CacheItem.CacheState.ERROR);

						final String exceptionLocalized =
								intent.getStringExtra("com.ixtato.harmonizeunonov.extra.ERROR_MESSAGE");
						if (exceptionLocalized != null && exceptionLocalized.length() > 0) {
							// Broadcast that we got an error
							Intent broadcast = new Intent();
							broadcast.setAction("com.ixtato.harmonizeunonov.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.ixtato.harmonizeunonov.extra.ERROR_MESSAGE", exceptionLocalized);
							broadcast.putExtra("com.ixtato.harmonizeunonov.extra.FILE", from);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							broadcastError();
						}

						if (forCurrent || isDownloading(from)) {
							if (downloadingSet != null) {
								downloadingSet.remove(from);
								if (downloadingSet.isEmpty())
									downloadingSet = null;
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results from `AudioCacheUpdater` for downloads tagged with another cache file,
	 * identified by KEY and PATH. Only keys that are still tracked lower the count, so a key
	 * already untracked by `FileDownloaderReceiver` is not counted twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();

			if ("com.ixtato.harmonizeunonov.AudioCacheUpdater.broadcast.SAVED".equals(act)) {
				final String from = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.KEY");
				if (from != null && from.length() > 0) {
					final String to = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.PATH");

					// Now that the file is fully downloaded,
					// check for the autoplay target
					boolean isAutoplayTarget =
							intent.getBooleanExtra("com.ixtato.harmonizeunonov.extra.AUTOPLAY",
									false);
					// As with a direct download, autoplay waits until the other cache has recorded
					// the file.
					if (isAutoplayTarget) {
						PendingIntent
								action =
								intent.getParcelableExtra("com.ixtato.harmonizeunonov.extra.AUTOPLAY_INTENT");
						if (action != null) {
							try {
								action.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}

					if (isDownloading(from)) {
						// Stop tracking the download and announce that the file
						// is now available
						if (downloadingSet != null) {
							downloadingSet.remove(from);
							if (downloadingSet.isEmpty())
								downloadingSet = null;
						}

						broadcastDownloaded(from, to);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
						return;
					}

					// An untracked key is still announced as downloaded, without touching the
					// counter.
					broadcastDownloaded(from, to);
					return;
				}
				return;
			}

			// CANCELLED and ERROR from the updater only untrack the key and lower the count;
			// nothing is broadcast.
			if ("com.ixtato.harmonizeunonov.AudioCacheUpdater.broadcast.CANCELLED".equals(act)) {
				final String from = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.KEY");
				if (from != null && from.length() > 0) {
					if (isDownloading(from)) {
						if (downloadingSet != null) {
							downloadingSet.remove(from);
							if (downloadingSet.isEmpty())
								downloadingSet = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}

			if ("com.ixtato.harmonizeunonov.AudioCacheUpdater.broadcast.ERROR".equals(act)) {
				final String from = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.KEY");
				if (from != null && from.length() > 0) {
					if (isDownloading(from)) {
						if (downloadingSet != null) {
							downloadingSet.remove(from);
							if (downloadingSet.isEmpty())
								downloadingSet = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles `AudioCacheLoader` results, both for loads of the current cache file and for merges
	 * requested by `mergeCache`.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();

			if ("com.ixtato.harmonizeunonov.AudioCacheLoader.broadcast.LOADED".equals(act)) {
				final String filename = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete =
							intent.getBooleanExtra("com.ixtato.harmonizeunonov.extra.MERGE_AND_DELETE",
									false);
					// A merge acts only for another cache file whose map has been registered. The
					// current entries are merged into the loaded map, which becomes current under
					// `currentFilename`. The source file in the app's private files is then
					// deleted, flagged as not found, and dropped from the registry.
					if (mergeAndDelete) {
						boolean changed = false;
						// Merge the loaded cache map with the current one,
						// then delete the loaded file
						AudioCacheMap newCache = getCache(filename);
						if (filename != null && filename
								.length() > 0 && !filename.equals(currentFilename)) {
							// Only merge and delete if the cache was loaded
							if (newCache != null) {
								newCache.mapListener = mapListener;
								newCache.statusListener = statusListener;

								// Merge our existing cache into the loaded
								// cache
								if (newCache != cache && cache != null)
									newCache.mergeFrom(cache);

								cache = newCache;
								putCache(currentFilename, cache);

								java.io.File file = getFileStreamPath(filename);

								// Delete the file we just loaded and merged
								final String path = file.getAbsolutePath();

								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleted(boolean success) {
											// Nothing to do after deletion
										}
									}).execute(path);
								}

								// Flagging the merged file makes a later `mergeCache` for it
								// return early. Example: after "old" is merged into "main",
								// `mergeCache("old")` finds "notfound_old" set.
								markNotFound(AudioCacheService.this, filename);

								if (filename != null && filename.length() > 0 && cacheRegistry != null)
									cacheRegistry.remove(filename);
								changed = true;
							}
						}

						// A completed merge bumps the change time, so the merged map counts as
						// dirty, and LOADED is sent with the source file's name.
						if (changed) {
							lastChangeTime = System.currentTimeMillis();
							// Note that the cache has been loaded for
							// "filename" in case anyone is waiting
							broadcastLoaded(filename);
						}
						return;
					} else if (filename.equals(currentFilename)) {
						// If the loaded cache is for the current filename,
						// make it the current cache
						setCurrentCache(filename, /* copy */ true);

						if (filename.equals(pendingFilename))
							pendingFilename = "";

						lastChangeTime = System.currentTimeMillis();

						// Note that the cache has been loaded for "filename",
						// in case anyone is waiting
						broadcastLoaded(filename);
					}
					// The load guard is cleared only when the result names the file being loaded.
					if (filename.equals(loadingFilename))
						loadingFilename = "";
				}
				return;
			}

			// Only a cancelled load of the file being loaded is forwarded.
			if ("com.ixtato.harmonizeunonov.AudioCacheLoader.broadcast.CANCELLED".equals(act)) {
				final String filename = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}

			// A missing merge source is flagged so it is not requested again. A missing normal
			// load sends the generic error.
			if ("com.ixtato.harmonizeunonov.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(act)) {
				final String filename = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.FILENAME");
				boolean mergeAndDelete =
						intent.getBooleanExtra("com.ixtato.harmonizeunonov.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
					return;
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
				return;
			}

			if ("com.ixtato.harmonizeunonov.AudioCacheLoader.broadcast.ERROR".equals(act)) {
				// Notify the app that the cache could not be loaded
				final String filename = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.FILENAME");
				boolean mergeAndDelete =
						intent.getBooleanExtra("com.ixtato.harmonizeunonov.extra.MERGE_AND_DELETE", false);
				// Merge errors are dropped without flagging the file, so a later `mergeCache` call
				// tries that file again.
				if (mergeAndDelete) {
					return;
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
				return;
			}
		}
	}

	/**
	 * Handles `AudioCacheSaver` results only for the file named in `savingFilename`. Each of
	 * SAVED, CANCELLED and ERROR clears the guard and then starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();

			if ("com.ixtato.harmonizeunonov.AudioCacheSaver.broadcast.SAVED".equals(act)) {
				final String filename = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) {
					return;
				}

				// The save holds the changes made before it started; later ones stay dirty
				lastSaveTime = saveStartTime;

				// Forward the sent message
				Intent broadcast = new Intent();
				broadcast.setAction("com.ixtato.harmonizeunonov.AudioCache.broadcast.SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.ixtato.harmonizeunonov.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);

				// Saving is finished
				savingFilename = "";

				// If we've got a filename to load, now that we're done saving
				// the current file, load the requested cache
				if (pendingFilename != null && pendingFilename.length() > 0) {
					// The pending load starts only after the save guard is cleared, so a file is
					// not read while its own save is still running.
					startLoader(pendingFilename);
					pendingFilename = "";
				}
				return;
			}

			if ("com.ixtato.harmonizeunonov.AudioCacheSaver.broadcast.CANCELLED".equals(act)) {
				final String filename = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) {
					return;
				}

				// Forward
				broadcastCancelled(filename);

				savingFilename = "";
				// If we've got a filename to load, now that we're done saving
				// the current file, load the requested cache
				if (pendingFilename != null && pendingFilename.length() > 0) {
					startLoader(pendingFilename);
					pendingFilename = "";
				}
				return;
			}

			if ("com.ixtato.harmonizeunonov.AudioCacheSaver.broadcast.ERROR".equals(act)) {
				final String filename = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) {
					return;
				}

				// Notify that we got an error
				broadcastError();

				savingFilename = "";
				// If we've got a filename to load, now that we're done saving
				// the current file, load the requested cache
				if (pendingFilename != null && pendingFilename.length() > 0) {
					startLoader(pendingFilename);
					pendingFilename = "";
				}
			}
		}
	}

	final void broadcastLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixtato.harmonizeunonov.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixtato.harmonizeunonov.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Announces a finished file with its source URL and local path, whether it was found by the
	 * downloader or by the updater.
	 */
	final void broadcastDownloaded(final String from, final String to) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixtato.harmonizeunonov.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixtato.harmonizeunonov.extra.FROM_URI", from);
		broadcast.putExtra("com.ixtato.harmonizeunonov.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sends a generic error with an empty FILE and no message, for failures that cannot be tied to
	 * a single entry.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixtato.harmonizeunonov.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixtato.harmonizeunonov.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sends an error with a readable message for one entry, used for failed deletes.
	 */
	final void broadcastErrorFor(final String item, final String error) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixtato.harmonizeunonov.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixtato.harmonizeunonov.extra.ERROR_MESSAGE", error);
		broadcast.putExtra("com.ixtato.harmonizeunonov.extra.FILE", item);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Reports a cancelled load or save, named by its cache file.
	 */
	final void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixtato.harmonizeunonov.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixtato.harmonizeunonov.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(final String from, final String to) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixtato.harmonizeunonov.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixtato.harmonizeunonov.extra.FROM_URI", from);
		broadcast.putExtra("com.ixtato.harmonizeunonov.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Empty names and a repeat of the load in flight are ignored. The guard is set before the
	 * loader starts, and a matching pending request is cleared because it is now running.
	 */
	final void startLoader(String filename) {
		if (filename == null || filename.length() <= 0)
			return;

		// Don't start a duplicate filename load while it's in progress
		if (filename.equals(loadingFilename))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.ixtato.harmonizeunonov.extra.FILENAME", filename);

		loadingFilename = filename;

		startService(intent);
		if (filename.equals(pendingFilename))
			pendingFilename = "";
	}
}
