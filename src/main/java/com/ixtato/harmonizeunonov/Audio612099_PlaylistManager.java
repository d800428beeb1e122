/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread and reports each outcome through local broadcasts. A load reads the file header first and
 * reads the body only when the stored timestamp is within the allowed age. An expand builds a new
 * playlist from the current playlist plus four string-array resources, and can save the result
 * straight away. The current playlist sits in a static field shared by every call, and every
 * status change is also written to private shared preferences so the static helpers can read it
 * from other components. A cancel request is caught in onStartCommand, which flags the live loader
 * or expander while the worker thread is still busy.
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

public class Audio612099_PlaylistManager extends IntentService {
    // Actions:
    private static final String ACTION_LOAD = "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.action.SAVE";
    // Broadcasts:
    private static final String BROADCAST_LOADED = "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_SAVED = "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Parameters:
    private static final String EXTRA_FILENAME = "com.ixtato.harmonizeunonov.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtato.harmonizeunonov.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixtato.harmonizeunonov.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixtato.harmonizeunonov.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtato.harmonizeunonov.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtato.harmonizeunonov.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtato.harmonizeunonov.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ixtato.harmonizeunonov.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixtato.harmonizeunonov.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the private shared preferences file that holds the status; getPrefix returns it to
     * callers.
     */
    private static final String _PREFIX = "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.";
    private static final String _STATUS = "STATUS";
    /**
     * Static, so it outlives any one service instance and the static helpers can read it. It is
     * replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist _currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the stored status; broadcastError reads it, so setStatus has to run before
     * each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio612099_PlaylistManager() {
        super("Audio612099_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in load, so a playlist from this intent is never
     * reported as STALE.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        return new Intent(ACTION_LOAD, null, context, Audio612099_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader keeps its store mode, so the write is not marked
        // cancelled. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
            if (loader != null && (loader.isPending() || loader.isRunning())) loader.storeMode = Playlist.PlaylistLoader.PlaylistStoreMode.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here, because onHandleIntent only runs the queued
        // intents one after another on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing resets this flag, so any later load or expand handled by this same instance
            // is reported as cancelled.
            cancelled = true;
            if (loader != null) loader.storeMode = Playlist.PlaylistLoader.PlaylistStoreMode.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued through super, and onHandleIntent ignores it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the limit is one day, 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if (filename == null || "".equals(filename)) {
                    // For a null filename the error broadcast has no filename extra, because
                    // broadcastError skips null values.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = load(filename, maxAgeMillisecs);
                    // Cancellation is checked after load returns and wins over a playlist that did
                    // load; that playlist is dropped.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast goes out, so a receiver
                            // calling getCurrentPlaylist gets the new playlist.
                            _currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set inside load tells receivers why nothing was loaded, for
                        // example STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy so that a setCurrentPlaylist call during expansion cannot
                // swap the source playlist.
                final Playlist livePlaylist  = _currentPlaylist;
                if (livePlaylist != null) {
                    final String playlistId = livePlaylist.id;
                    // All four resource ids must be supplied. A missing one defaults to 0, and
                    // getStringArray throws Resources.NotFoundException for an id it cannot
                    // resolve.
                    final int resId_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resId_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resId_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resId_track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set; save then reports
                    // ERROR_SAVING instead of writing.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist playlist;
                    // A cancel that arrives before expansion starts ends the request here with
                    // CANCELLED_EXPANDING and the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, livePlaylist.id);
                        playlist = null;
                        return;
                    }
                    else if (livePlaylist == null) {
                        playlist = null;
                    }
                    else {
                        final Resources r = getResources();
                        if (r != null) {
                            // Stored in the field so onStartCommand or onDestroy can cancel it
                            // while expand is running.
                            expander = new Playlist.PlaylistExpander(livePlaylist.id, livePlaylist.name);
                            if (expander != null) {
                                final String[] files = r.getStringArray(resId_files);
                                final String[] titles = r.getStringArray(resId_titles);
                                final String[] descriptions = r.getStringArray(resId_descriptions);
                                final String[] trackTypes = r.getStringArray(resId_track_types);
                                // Carry the playlist's own details over to the expanded copy.
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.description = livePlaylist.description;
                                playlistExpander.author = livePlaylist.author;
                                playlistExpander.category = livePlaylist.category;
                                playlistExpander.artwork = livePlaylist.artwork;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else playlist = null;
                        }
                        else playlist = null;
                    }
                    // Cancellation is checked after build and wins over a playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the source playlist, not the expanded copy;
                        // the copy becomes current just after.
                        AudioService.onPlaylistExpanded(livePlaylist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            _currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // Saves on this same worker thread. save moves the status on to SAVED
                            // or ERROR_SAVING, so EXPANDED does not stay stored.
                            save(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist the error broadcast carries only the status, with
                    // no filename and no id.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = _currentPlaylist;
                // A null current playlist or an empty filename makes save report ERROR_SAVING.
                save(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist, or null when it is stale, missing, unreadable or cancelled; status
     * records the reason. Age is now minus the header timestamp. With the one-day default, a
     * header written 25 hours ago gives 90,000,000 ms, which is more than 86,400,000, so the
     * result is STALE and null. A timestamp in the future gives a negative age and is also stale.
     */
    private Playlist load(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // Replaces the field so that cancel and onDestroy reach the loader for this request.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) try {
            long now = System.currentTimeMillis();
            loader.readHeader(Audio612099_PlaylistManager.this, filename);
            // A loader that was cancelled but did not fail matches neither branch. Status stays
            // LOADING, and onHandleIntent then reports the cancellation.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long expiration = now - loader.timestamp;
                if (maxAgeMillisecs > 0 && (expiration < 0 || expiration > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = loader.load(Audio612099_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e1) { setStatus(PlaylistStatus.NOT_FOUND); }
        catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new loader built from it and sends BROADCAST_SAVED on success.
     * Bad input or an IOException gives ERROR_SAVING and an error broadcast.
     */
    private void save(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the save loader, and onDestroy leaves it alone while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) try {
                loader.save(Audio612099_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); }
        }
    }

    /**
     * Updates the field and then the shared preferences. commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences(_PREFIX, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name as the reason; filename and playlist id
     * are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getPrefix() {
        return _PREFIX;
    }

    /**
     * May be null before the first successful load or expand.
     */
    static Playlist getCurrentPlaylist() {
        return _currentPlaylist;
    }

    /**
     * True while the manager holds a playlist that it is still loading or expanding; its broadcast
     * will hand that playlist on.
     */
    static boolean hasCurrentPlaylist(final ContextWrapper context) {
        return _currentPlaylist != null && isLoadingOrExpanding(context);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(_PREFIX, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Changes only the shared playlist; the stored status stays as it is.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        _currentPlaylist = playlist;
    }
}
