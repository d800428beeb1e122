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

/**<p>
 * This service handles <i>background</i> operations related to playlists:
 * <ul>
 *     <li>Loading a playlist from a file;</li>
 *     <li>Expanding a playlist with track data taken from resources;</li>
 *     <li>Saving a playlist into a file.</li>
 * </ul>
 * <p>
 *     The current status is kept in memory and in the shared preferences.
 * </p>
 */
public class Audio612100_PlaylistManager extends IntentService {

    /**
     * The status field is volatile because it is written on the worker thread and read in
     * onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested;
    /**
     * This field is static so the playlist is shared between service instances and with the static
     * accessors.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio612100_PlaylistManager() {
        super("Audio612100_PlaylistManager");
    }


    /**<p>
     * Creates an Intent that can be used for loading a playlist.</p>
     *
     * @param context
     * @param filename The source filename
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.ixtato.harmonizeunonov.Audio612100.PlaylistManager.action.LOAD",
                null, context, Audio612100_PlaylistManager.class);
        intent.putExtra("com.ixtato.harmonizeunonov.PlaylistManager.extra.FILENAME", filename);

        // Force playlist loading
        intent.putExtra("com.ixtato.harmonizeunonov.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**<p>
     * Loads a playlist from the given file, unless the stored playlist is older than the given age.
     * </p>
     *
     * @param filename The source filename
     * @param maxAgeMillisecs The maximum accepted age; zero or less forces loading
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try {
                long now = System.currentTimeMillis();
                // Only the header is read first, so the playlist's age can be checked before the
                // full content is read.
                loader.readHeader(this, filename); // Just to know the playlist timestamp...
                // A failed header read sets ERROR_LOADING below. A cancelled one sets no status
                // here; the caller then checks for cancellation.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // This is the age of the stored playlist, taken from its header timestamp. For
                    // example, with the one-day default of 86,400,000 ms, a header written two
                    // hours ago gives an age of 7,200,000 ms, so the playlist is loaded. A
                    // timestamp in the future gives a negative age and is treated as STALE.
                    long age = now - loader.timestamp;
                    // A maxAgeMillisecs of zero or less skips the age check entirely. This is how
                    // createLoadIntent forces a reload.
                    if (maxAgeMillisecs <= 0  // No checks needed: we need to FORCE reloading
                            ||
                            (age >= 0 && age <= maxAgeMillisecs ))  // Load only if the timestamp is reliable and not too old
                    {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }


    /**
     * @param context
     * @return the current status
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The status is read from the shared preferences rather than from memory. This lets
        // callers outside the service query it from any thread or component.
        SharedPreferences preferences = context.getSharedPreferences("com.ixtato.harmonizeunonov.Audio612100.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            playlistStatus = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }


    /** Returns the shared preferences store id followed by a dot
     *
     * @return
     */
    public static String getPrefix() {
        return "com.ixtato.harmonizeunonov.Audio612100.PlaylistManager.";
    }


    /**
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**<p>
     * Writes the provided playlist into the specified file.</p>
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename)  {
        // A null playlist, or a null or empty filename, skips saving and falls through to the
        // ERROR_SAVING broadcast.
        if (playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistSaved = new Intent();
                    playlistSaved.setAction("com.ixtato.harmonizeunonov.Audio612100.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSaved.putExtra("com.ixtato.harmonizeunonov.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(playlistSaved);

                    // Returning here keeps a successful save from reaching the error status and
                    // broadcast below.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // Will set the error status further below
                }
            }
            else
            {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }


    /** Updates the current status (in memory and in preferences)
     *
     * @param status
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.ixtato.harmonizeunonov.Audio612100.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously. When this returns, readStatus in any caller
                // already sees the new value.
                editor.commit();
            }
        }
    }



    /**
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent error = new Intent();
        error.setAction("com.ixtato.harmonizeunonov.Audio612100.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.ixtato.harmonizeunonov.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            error.putExtra("com.ixtato.harmonizeunonov.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            error.putExtra("com.ixtato.harmonizeunonov.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }


    /**<p>
     * Returns a reference to the most recently loaded or expanded {@link Playlist}.</p>
     *
     * @return
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**<p>
     * Tests whether the manager holds a playlist that it is still loading or expanding, whose
     * broadcast will hand it on.</p>
     *
     * @return
     */
    static boolean hasCurrentPlaylist(ContextWrapper contextWrapper)
    {
        return currentPlaylist != null && isLoadingOrExpanding(contextWrapper);
    }

    /**<p>
     * Tests whether the current playlist (if any) is being expanded in another thread.</p>
     *
     * @return
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**<p>
     * Tests whether the current playlist (if any) is being loaded or expanded in another thread.</p>
     *
     * @return
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }


    /**
     * Reports true while the stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                // Must NOT interrupt the saving process
                && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.storeMode = Playlist.PlaylistLoader.PlaylistStoreMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**<p>
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.</p>
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.ixtato.harmonizeunonov.Audio612100.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ixtato.harmonizeunonov.PlaylistManager.extra.FILENAME");
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms still fits in an int before
                // being widened to long.
                long maxAgeMillisecs = intent.getLongExtra("com.ixtato.harmonizeunonov.PlaylistManager.extra.MAX_AGE_MILLISECS"
                        // Default is one day
                        , 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // This cancellation check comes after loading but before any result broadcast.
                    // A cancelled request therefore produces only an error broadcast, never
                    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                    if (cancelRequested
                            || (loader != null && loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent loaded = new Intent();
                            loaded.setAction("com.ixtato.harmonizeunonov.Audio612100.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is static, so the loaded playlist outlives this
                            // service instance. Later EXPAND and SAVE requests, and
                            // getCurrentPlaylist, use it.
                            currentPlaylist = playlist;
                            loaded.putExtra("com.ixtato.harmonizeunonov.PlaylistManager.extra.FILENAME", filename);
                            loaded.putExtra("com.ixtato.harmonizeunonov.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loaded);
                        }
                    }
                    else
                    {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.ixtato.harmonizeunonov.Audio612100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point the status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, as
                        // set by loadPlaylist. It tells receivers why no playlist was delivered.
                        notLoaded.putExtra("com.ixtato.harmonizeunonov.PlaylistManager.extra.STATUS", status.name());
                        notLoaded.putExtra("com.ixtato.harmonizeunonov.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if ("com.ixtato.harmonizeunonov.Audio612100.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the playlist held in currentPlaylist. If nothing
                // has been loaded or set, it ends with ERROR_EXPANDING.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null)
                {
                    String originalPlaylistId = originalPlaylist.id;
                    // The resource ids default to 0 when the extras are absent. 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    int stringArrayFiles = intent.getIntExtra("com.ixtato.harmonizeunonov.PlaylistManager.extra.FILES_RES_ID", 0);
                    int stringArrayTitles = intent.getIntExtra("com.ixtato.harmonizeunonov.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int stringArrayDescriptions = intent.getIntExtra("com.ixtato.harmonizeunonov.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int stringArrayTypes = intent.getIntExtra("com.ixtato.harmonizeunonov.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String exportToFilename = intent.getStringExtra("com.ixtato.harmonizeunonov.PlaylistManager.extra.FILENAME");
                    boolean saveExpandedPlaylist = false;
                    // A missing FILENAME extra (null) also passes this check. In that case
                    // savePlaylist later rejects the null filename and reports ERROR_SAVING.
                    if (!"".equals(exportToFilename))
                    {
                        saveExpandedPlaylist = intent.getBooleanExtra("com.ixtato.harmonizeunonov.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expandedPlaylist = null;
                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander is stored in a field so that onStartCommand and
                            // onDestroy can cancel it from another thread.
                            this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(stringArrayFiles);
                                String[] titles = resources.getStringArray(stringArrayTitles);
                                String[] descriptions = resources.getStringArray(stringArrayDescriptions);
                                String[] types = resources.getStringArray(stringArrayTypes);
                                // The metadata is copied from the original playlist, so the
                                // expanded playlist keeps the same description, author, category
                                // and tags.
                                this.expander.description = originalPlaylist.description;
                                this.expander.author = originalPlaylist.author;
                                this.expander.category = originalPlaylist.category;
                                this.expander.tags = originalPlaylist.tags;
                                Playlist.PlaylistExpander expanderResults = this.expander.expand(files, titles, descriptions, types);
                                expandedPlaylist = expanderResults.build();
                            }
                        }
                    }
                    // A null expander means expansion never started. In that case expandedPlaylist
                    // is null and ERROR_EXPANDING follows; a cancel flag set before has returned
                    // above with CANCELLED_EXPANDING.
                    if (expander == null || !expander.isCancelled())
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(originalPlaylist);
                            if (expandedPlaylist != null)
                            {
                                Intent expanded = new Intent();
                                expanded.setAction("com.ixtato.harmonizeunonov.Audio612100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expanded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the original as the current one
                                // before the broadcast is sent. Receivers can then fetch it
                                // through getCurrentPlaylist.
                                currentPlaylist = expandedPlaylist;
                                expanded.putExtra("com.ixtato.harmonizeunonov.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expanded);
                            }
                            // Saving happens only after the PLAYLIST_EXPANDED broadcast. Its own
                            // PLAYLIST_SAVED or ERROR broadcast therefore always comes second.
                            if (saveExpandedPlaylist)
                            {
                                savePlaylist(expandedPlaylist, exportToFilename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, originalPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }

            else if ("com.ixtato.harmonizeunonov.Audio612100.PlaylistManager.action.SAVE".equals(action))  {
                // SAVING is set before savePlaylist is called, so isSavingOrExpanding reports true
                // while the save is running.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ixtato.harmonizeunonov.PlaylistManager.extra.FILENAME"));
            }

            else if ("com.ixtato.harmonizeunonov.Audio612100.PlaylistManager.action.CANCEL".equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.ixtato.harmonizeunonov.Audio612100.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // The flag is checked by the worker thread between steps. It is never cleared, so it
            // stays set for the rest of this service instance's life.
            cancelRequested = true;
            if (loader != null)
            {
                loader.storeMode = Playlist.PlaylistLoader.PlaylistStoreMode.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // The intent is still passed to super below, so it is queued and later reaches the
            // empty CANCEL branch in onHandleIntent.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
