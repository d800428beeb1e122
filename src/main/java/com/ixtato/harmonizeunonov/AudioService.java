/*
 * Commands reach the service either as start intents, through onStartCommand, or as calls on the
 * bound instance. play(index) selects the track and checks the shared cache map "audio_cache.dat"
 * for a downloaded file. It then builds a fresh MediaPlayer and prepares it asynchronously.
 * onPrepared resumes a cached track at its saved position, takes audio focus and enters the
 * foreground. Completion moves on through the playlist's next(), and errors go to fail(), which
 * retries remote tracks. A PLAY for a list the service does not hold is parked while a load
 * PendingIntent is sent; the static callbacks reach the live instance through a weak reference.
 */
package com.ixtato.harmonizeunonov;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with a MediaPlayer, in the list's play order and repeat mode,
 * and tells the screens of each change through local broadcasts. While it plays it runs in the
 * foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing covers the time between prepareAsync and onPrepared; only Playing and Paused count
     * as having a usable player.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.ixtato.harmonizeunonov.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixtato.harmonizeunonov.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixtato.harmonizeunonov.audio.action.STOP";
    private static final String ACTION_NEXT = "com.ixtato.harmonizeunonov.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.ixtato.harmonizeunonov.audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = "com.ixtato.harmonizeunonov.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.ixtato.harmonizeunonov.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixtato.harmonizeunonov.extra.PLAYLIST_LOAD_INTENT";
    /**
     * The same id is used by onPrepared and resume, so the notification is replaced each time
     * rather than stacked.
     */
    private static final int NOTIFICATION_ID = 1;
    /** Times a remote track that fails is tried again before the error is reported. */
    private static final int MAX_RETRIES = 2;
    /** The audio cache file that the screens select; a track it holds is played from its file. */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /** The service that runs now, if any; the playlist managers tell it of the lists they load. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /**
     * Set to 0 before a fresh play of a different track, raised by fail, and compared with
     * MAX_RETRIES.
     */
    public int retryCount;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /** The URI of the current track while it plays from its cached file, else null. */
    private String cachedUri;
    /**
     * True only after a transient focus loss paused playback, so that regaining focus resumes it;
     * a pause by the user leaves it false.
     */
    private boolean autoResume;
    /** A PLAY for a list the service does not hold waits for that list to be loaded. */
    private String waitingPlaylistId;
    /**
     * Index to play once the waited list arrives; -1 lets play start at the beginning of the play
     * order.
     */
    private int waitingTrack = -1;
    private PendingIntent waitingLoadIntent;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    /**
     * Bound to the main looper so that the static callbacks, which may be called from any thread,
     * change state on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Called by a playlist manager that loaded a list: a service waiting for it plays it. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Null when no instance has been created or the last one was destroyed; the call then does
        // nothing.
        final AudioService service = running.get();
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Loads of any other list are ignored, so only the list named by the parked
                    // PLAY is taken.
                    if (loaded.id != null && loaded.id.equals(service.waitingPlaylistId)) {
                        // Cleared before play, so a second load of the same list does not start it
                        // again.
                        service.waitingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.retryCount = 0;
                        service.play(service.waitingTrack);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager that expanded a list anew: a service waiting for that list asks
     * for it again, and the load, queued behind the manager's save, reads the expanded list.
     */
    static void onPlaylistExpanded(final Playlist original) {
        final AudioService service = running.get();
        if (service != null && original != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (original.id != null && original.id.equals(service.waitingPlaylistId)) {
                        // Sends the stored load intent again, which reads the list as its manager
                        // now has it.
                        service.sendLoadIntent();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this reference only while it still points here, so a newer instance
        // stays reachable.
        running = new WeakReference<>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // From Android O a notification needs an existing channel, and the "audio_player" channel
        // is created here before any notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Focus is given up here as well, because destroying the service does not go through
        // stop().
        audioManager.abandonAudioFocus(this);
        if (running.get() == this) {
            running.clear();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action and only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without TRACK_INDEX the held list's current index is used, or 0 when no list is
            // held.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String listId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Waits only when both the id and the load intent are given and differ from the held
            // list. Holding "a", a PLAY for "b" waits and loads, while a PLAY for "a" plays at
            // once.
            if (listId != null && loadIntent != null && (playlist == null || !listId.equals(playlist.id))) {
                waitingPlaylistId = listId;
                waitingTrack = index;
                waitingLoadIntent = loadIntent;
                sendLoadIntent();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // The position is read before stop() releases the player, because getPosition returns
            // -1 afterwards.
            keepPosition(getPosition());
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // next returns false when the list cannot advance, and the current track is then left
            // as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                retryCount = 0;
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                retryCount = 0;
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * These getters let bound screens build command intents with the same action strings.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the track that plays comes from the network, not from its cached file. */
    public boolean isStreaming() {
        // A remote track that plays from its cached file does not count as streaming.
        AudioItem item = getCurrentItem();
        return item != null && item.isRemote() && cachedUri == null;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrent() : null;
    }

    public boolean hasCurrentTrack() {
        return getCurrentItem() != null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Milliseconds into the track, or -1 while no track is prepared. */
    public int getPosition() {
        // Asks the player only while it is Playing or Paused; while Preparing or Stopped the
        // result is -1.
        return hasPreparedPlayer() ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, or -1 while no track is prepared. */
    public int getDuration() {
        return hasPreparedPlayer() ? player.getDuration() : -1;
    }

    public void seekTo(int milliseconds) {
        if (hasPreparedPlayer()) {
            // Screens learn of the jump through POSITION_CHANGED, which carries the requested
            // milliseconds.
            player.seekTo(milliseconds);
            Intent broadcast = newBroadcast("com.ixtato.harmonizeunonov.broadcast.POSITION_CHANGED");
            broadcast.putExtra("com.ixtato.harmonizeunonov.extra.SEEK_POSITION", milliseconds);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only a track played from its cached file resumes at its stored position; assets and
        // network tracks start at 0.
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
        if (cachedUri != null && cache != null) {
            mp.seekTo(cache.get(cachedUri).position);
        }
        // Focus is requested before start, so that focus changes reach onAudioFocusChange from
        // then on.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mp.start();
        setState(PlaybackState.Playing);
        // Enters the foreground again for each started track, because pause, stop and fail leave
        // it.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished cached track stores 0, so the next time it plays it starts from the
        // beginning.
        keepPosition(0);
        // TRACK_ENDED lets the playlist apply its repeat mode; when next returns false playback
        // stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            retryCount = 0;
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Pauses only if playing and then marks autoResume, so a track the user paused stays
        // paused after the focus comes back.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (isPlaying()) {
                pause();
                autoResume = true;
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && isPaused()) {
                resume();
            }
            autoResume = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss pauses without auto-resume; the user must start again.
            autoResume = false;
            pause();
        }
    }

    private void play(int index) {
        // With no track chosen yet, next(MANUAL) moves from -1 to the first track of the play
        // order, whether sequential or shuffled.
        if (index == -1 && playlist != null && playlist.getCurrentIndex() == -1) {
            // No track was chosen yet: the list starts at the start of its play order.
            playlist.next(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        // Covers both a missing list and an index the list rejects; only an error is broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // PLAY for the track that is paused continues it instead of preparing it again.
        if (isPaused() && playlist.isCurrentIndex(index)) {
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrent();
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
        // The cached path is looked up only when the cache entry reports a file.
        String file = cache != null && cache.get(item.uri).hasFile ? cache.getPath(item.uri) : "";
        // cachedUri is set only when that path is an existing regular file; it chooses the file as
        // data source and turns on stored positions.
        cachedUri = new File(file).isFile() ? item.uri : null;
        // The old player is released before the new one is made, so at most one player holds
        // resources.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // State changes to Preparing before the track broadcasts, so screens see the new track as
        // preparing.
        setState(PlaybackState.Preparing);
        Intent changed = newBroadcast("com.ixtato.harmonizeunonov.broadcast.TRACK_CHANGED");
        changed.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(changed);
        Intent text = newBroadcast("com.ixtato.harmonizeunonov.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.ixtato.harmonizeunonov.extra.NOW_PLAYING_TEXT", item.title);
        broadcastManager.sendBroadcast(text);
        try {
            if (item.isAsset()) {
                // Asset names are resolved inside the playlist's folder: folder "music" and uri
                // "a.mp3" open "music/a.mp3".
                String path = (playlist.folder == null || playlist.folder.isEmpty()) ? item.uri : playlist.folder + '/' + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(cachedUri != null ? file : item.uri);
            }
            // Preparation finishes in onPrepared or, on failure, in onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** A remote track is tried again a few times; then, or for any other track, the error is told. */
    private void fail() {
        AudioItem item = getCurrentItem();
        // With MAX_RETRIES 2 a remote track is tried three times: the first two failures replay it
        // and the third reports the error.
        if (item != null && item.isRemote() && retryCount < MAX_RETRIES) {
            retryCount++;
            // play releases the failed player and builds a new one for the same index.
            play(playlist.getCurrentIndex());
            return;
        }
        releasePlayer();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.unable_to_play, item != null ? item.title : ""));
    }

    private void pause() {
        if (isPlaying()) {
            // The position is stored before pausing, so a cached track can resume there even after
            // the service ends.
            keepPosition(player.getCurrentPosition());
            player.pause();
            setState(PlaybackState.Paused);
            // The notification is removed while paused; resume shows it again.
            stopForeground(true);
        }
    }

    private void resume() {
        if (isPaused()) {
            player.start();
            setState(PlaybackState.Playing);
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void stop() {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        stopForeground(true);
        setState(PlaybackState.Stopped);
    }

    /** A track played from its cached file keeps where it was left in its cache entry. */
    private void keepPosition(int position) {
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
        // position >= 0 keeps out the -1 that getPosition gives when no player is prepared.
        if (cachedUri != null && cache != null && position >= 0) {
            cache.setPosition(cachedUri, position);
        }
    }

    private boolean hasPreparedPlayer() {
        // Player methods that need a prepared track are called only in these two states.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Set to null so later checks see that there is no player.
            player = null;
        }
    }

    private void sendLoadIntent() {
        try {
            waitingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent drops the parked request and is reported like a missing
            // list.
            waitingPlaylistId = null;
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist's own copy of the state is kept in step, so screens holding the list
            // see it too.
            playlist.playbackState = newState;
        }
        Intent broadcast = newBroadcast("com.ixtato.harmonizeunonov.broadcast.STATE_CHANGED");
        broadcast.putExtra("com.ixtato.harmonizeunonov.extra.STATE", newState.name());
        // Each state broadcast carries the ordinal of PlayerType.STREAM as its player type.
        broadcast.putExtra("com.ixtato.harmonizeunonov.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String message) {
        Intent broadcast = newBroadcast("com.ixtato.harmonizeunonov.broadcast.ERROR");
        broadcast.putExtra("com.ixtato.harmonizeunonov.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Each broadcast of this service carries the default category, as the cache services'
        // broadcasts do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Shows the track that plays; a tap opens the screen of its playlist. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_player")
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOngoing(true)
                .setShowWhen(false);
        // A tap opens a screen only when the playlist names its activity class; the extra marks
        // that it was opened from the notification.
        if (playlist != null && playlist.activityClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.activityClassName).putExtra("fromNotification", true);
            // Request code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent and
            // updates its extras for each new notification.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
