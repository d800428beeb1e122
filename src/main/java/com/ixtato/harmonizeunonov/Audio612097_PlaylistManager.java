/*
 * Background IntentService that loads, expands and saves playlists one intent at a time and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus in shared
 * preferences through updateStatus, so the static is* helpers can report progress to other
 * components without a reference to the service. Results pass through the static currentPlaylist:
 * a successful load or expand stores the playlist there before broadcasting, EXPAND takes its
 * source from it and SAVE writes it out, so a load or setCurrentPlaylist must come first. CANCEL
 * is acted on in onStartCommand, which flags the running loader or expander instead of waiting in
 * the intent queue.
 */
package com.ixtato.harmonizeunonov;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio612097_PlaylistManager extends IntentService {

	public Audio612097_PlaylistManager() {
		super(TAG_CLASSNAME);
	}

	/**
	 * The preferences file name is the action prefix without its trailing dot, and readStatus and
	 * updateStatus must use the same file.
	 */
	private static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length()-1);

	private static final String ACTION_LOAD = 
			getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = 
			getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = 
			getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = 
			getActionPrefix() + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_MAX_AGE = 
			"com.ixtato.harmonizeunonov.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = 
			"com.ixtato.harmonizeunonov.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.ixtato.harmonizeunonov.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = 
			"com.ixtato.harmonizeunonov.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			"com.ixtato.harmonizeunonov.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.ixtato.harmonizeunonov.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.ixtato.harmonizeunonov.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.ixtato.harmonizeunonov.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Carries the status name on error and not-loaded broadcasts, so receivers can tell STALE,
	 * NOT_FOUND, a failure and a cancel apart.
	 */
	private static final String EXTRA_STATUS = 
			"com.ixtato.harmonizeunonov.PlaylistManager.extra.STATUS";

	private static final String KEY_STATUS = "STATUS";

	private static final String TAG_CLASSNAME =
			Audio612097_PlaylistManager.class.getSimpleName();

	/**
	 * In-memory copy of the last status written to preferences; onDestroy and the broadcast extras
	 * read this copy, not the stored one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance and is shared with callers through the
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy change them on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once a CANCEL sets it, it stays true for this instance. Later loads then end as
	 * CANCELLED_LOADING and later expands as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * A max age of 0 switches off the staleness test in loadPlaylist, so a file of any age is
	 * loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio612097_PlaylistManager.ACTION_LOAD, null, 
				context, Audio612097_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Reads the header first so a stale or missing file is rejected before the rest is loaded. It
	 * returns null when the file is stale, failed, cancelled or not found. A cancelled read sets
	 * no status here, leaving LOADING for onHandleIntent to turn into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long expireTime) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.readHeader(this, filename);
				
				if (!loader.isCancelled() &&
					!loader.hasFailed()) {
					long modified = loader.timestamp;
					// Example: with max age 86400000 ms, a file written 25 hours before startTime
					// has age 90000000 and is STALE. A timestamp after startTime gives a negative
					// age and is also STALE.
					long age = startTime - modified;
					if ((expireTime > 0) && 
						((age < 0)|| (age > expireTime))) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.load(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * This prefix also yields PREFS_NAME, so changing it moves where status is stored.
	 */
	public static String getActionPrefix() {
		return "com.ixtato.harmonizeunonov.Audio612097.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * True while the manager holds a playlist that it is still loading or expanding; its broadcast
	 * will hand that playlist on.
	 */
	static boolean hasCurrentPlaylist(ContextWrapper contextWrapper) {
		return (currentPlaylist != null) && isLoadingOrExpanding(contextWrapper);
	}

	/**
	 * These checks read the stored status, so they see the last updateStatus from any component.
	 * Before anything is stored they see UNKNOWN and return false.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (Audio612097_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio612097_PlaylistManager.readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio612097_PlaylistManager.readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when the key is absent. A stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = 
				contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && 
			(settings.contains(KEY_STATUS))) {
			status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException during the save all fall
	 * through to ERROR_SAVING. The status is set before broadcastError so the broadcast carries
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
			filename != null &&
			!"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// The loader field now wraps this playlist, so a CANCEL during the save reaches it.
			// onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent notifyIntent = new Intent();
				notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notifyIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(notifyIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(KEY_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set status first. A null filename or playlist id
	 * is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(BROADCAST_ERROR);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			notifyIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(notifyIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Work still running or pending is flagged so it can stop after the service goes. A loader
	 * used for SAVING is not marked cancelled.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) && 
			((loader.isRunning() ||
			  loader.isPending()))) {
			loader.storeMode = Playlist.PlaylistLoader.PlaylistStoreMode.CANCELLED;
		}
		if ((expander != null) && 
			(expander.isRunning() ||
			 expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE never
	 * overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max age defaults to 86400000 ms, one day; createLoadIntent passes 0
				// instead.
				final long expireTime = 
						intent.getLongExtra(EXTRA_MAX_AGE, 
								86400000L);

				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, expireTime);

					// This local shadows the field and also counts a cancel flagged on the loader
					// or on an expander left from an earlier expand.
					boolean cancelled = (this.cancelled || 
							 (loader != null && 
							 loader.isCancelled()) || 
							 (expander != null && 
					 	     expander.isCancelled()));

					// Cancellation is tested before the result, so a playlist read just before the
					// cancel is reported as CANCELLED_LOADING and not broadcast.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The status extra tells why, such as STALE, NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				updateStatus(PlaylistStatus.EXPANDING);

				// The source is whatever the last load, expand or setCurrentPlaylist left. Without
				// one the expand fails at once.
				final Playlist sourcePlaylist = Audio612097_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = sourcePlaylist.id;
				
				// Missing ids default to 0, which getStringArray cannot resolve, so callers must
				// supply all four resource ids.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, and savePlaylist then reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = 
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				// The flag is tested once, before expanding. A cancel that arrives during expand
				// is caught below through expander.isCancelled.
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = 
							new Playlist.PlaylistExpander(sourcePlaylist.id, 
												 sourcePlaylist.name);
						if (expander != null) {
							final String[] files = 
								resources.getStringArray(filesId);
							final String[] titles = 
								resources.getStringArray(titlesId);
							final String[] descrs = 
								resources.getStringArray(descriptionsId);
							final String[] types = 
								resources.getStringArray(typesId);
							
							expander.author = sourcePlaylist.author;
							expander.category = sourcePlaylist.category;
							expander.description = sourcePlaylist.description;
							expander.artwork = sourcePlaylist.artwork;

							expandedPlaylist = 
								expander.expand(files, titles, descrs, types)
								    .build();
						}
					}
				}

				if (expander != null &&
					expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// AudioService gets the source playlist and the broadcast announces the
					// expanded one. Saving comes last, so SAVED or ERROR_SAVING replaces EXPANDED.
					updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(sourcePlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				// savePlaylist sets SAVING again, and it turns a null current playlist into
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio612097_PlaylistManager.getCurrentPlaylist(), 
							 intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancel already took effect in onStartCommand; here the queued intent is only
				// consumed.
				;
			}
		}
	}

	/**
	 * The playlist is stored in currentPlaylist before sending, because the intent carries only
	 * the filename and id and receivers fetch it through getCurrentPlaylist.
	 */
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent notifyIntent = new Intent();
			notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			notifyIntent.putExtra(EXTRA_FILENAME, filename);
			notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(notifyIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent notifyIntent = new Intent();
		notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(EXTRA_STATUS, status.name());
		notifyIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(notifyIntent);
	}
	
	/**
	 * Like the loaded broadcast, it stores the playlist first and sends only its id.
	 */
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent notifyIntent = new Intent();
			notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(notifyIntent);
		}
	}
	
	/**
	 * Runs on the main thread when the intent arrives, not behind queued work, so a CANCEL reaches
	 * a load or expand already in progress. The intent still goes to super and is queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.storeMode = Playlist.PlaylistLoader.PlaylistStoreMode.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
