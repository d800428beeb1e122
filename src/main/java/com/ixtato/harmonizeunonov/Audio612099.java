/*
 * Drives one playlist screen. onStart binds AudioService for playback and AudioCacheService for
 * downloads and onStop unbinds them, while local broadcasts from the player and from
 * Audio612099_PlaylistManager keep the list, seek bar, buttons and title in step. The playlist
 * field is shared with the player: isPlayingThisPlaylist decides whether an event concerns this
 * screen. The list is either built from resource arrays or, when expandable, loaded from or
 * expanded into a saved file by the manager service. Shuffle and repeat modes persist in the
 * player preferences, and context menus cover caching, ringtones, sharing and the track-info
 * dialogs.
 */
package com.ixtato.harmonizeunonov;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Serves as the click listener of the control buttons and as the row click and row context-menu
 * listener that PlaylistAdapter calls back.
 */
public class Audio612099 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Mirrors the player's broadcasts in the on-screen controls for as long as the receiver is
     * registered, that is from onStart to onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context , Intent intent )
        {
            String action = intent.getAction();

            // isPlayingThisPlaylist is also false while the service is unbound or the list is
            // null, so broadcasts that arrive before the bind completes, or that concern a list
            // played from another screen, leave these controls untouched.
            if ( !isPlayingThisPlaylist() )
            {
                return;
            }

            if( "com.ixtato.harmonizeunonov.broadcast.STATE_CHANGED".equals( action ) )
            {
                // The state is sent as the name of an AudioService.PlaybackState; valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                String state = intent.getStringExtra( "com.ixtato.harmonizeunonov.extra.STATE" );

                switch( AudioService.PlaybackState.valueOf( state ) )
                {
                    // A track is starting: its title is shown, the pause button replaces play, the
                    // position goes back to 0:00 and any blinking from an earlier pause ends.
                    case Preparing:
                    {
                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayButtons( true );
                        stopBlinking();
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00");
                        break;
                    }
                    case Playing:
                    {
                        // refreshControls reads the duration and position from the service and
                        // restarts the once-a-second progress loop while the service plays.
                        refreshControls();
                        updatePlayButtons( true );
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayButtons( false );
                        // While paused, the current time blinks; stopBlinking in the Preparing,
                        // Playing and Stopped cases ends it and leaves the view visible.
                        if ( blinkTimer != null )
                        {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped:
                    {
                        // onStop clears seekBar, so it is looked up again here before the reset.
                        if ( seekBar == null )
                        {
                            seekBar = ( SeekBar ) findViewById( R.id.seekbar );
                        }
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        updatePlayButtons( false );
                        stopBlinking();
                        // The title is blanked only when it shows something other than the
                        // no-track text, so that placeholder survives a stop.
                        if ( ( statusText != null )
                             && !( statusText.equals( getString( R.string.no_track ) ) ) )
                        {
                            setTrackTitle( "");
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // Every state change redraws all rows, so anything the adapter draws from the
                // playback state follows the service; recyclerView is set in onCreate and used
                // here unchecked.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if( "com.ixtato.harmonizeunonov.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if ( seekBar != null )
                {
                    // A missing extra gives position 0; the same value drives the seek bar and,
                    // formatted by TimeFormat, the current-time label.
                    int position = intent.getIntExtra( "com.ixtato.harmonizeunonov.extra.SEEK_POSITION" , 0 );
                    seekBar.setProgress( position );
                    String time = TimeFormat.format( position );
                    setCurrentTime( time );
                }
            }
            else if( "com.ixtato.harmonizeunonov.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String text = intent.getStringExtra( "com.ixtato.harmonizeunonov.extra.NOW_PLAYING_TEXT" );
                // An empty or absent text is replaced by the no-track string.
                if ( text == null || text.length() == 0 )
                {
                    text = getString( R.string.no_track );
                }
                else if ( ( audioService != null ) && ( audioService.getState() == AudioService.PlaybackState.Stopped ) )
                {
                    // Keep a stopped player from showing a leftover message.
                    if ( ( statusText != null )
                         && !( statusText.equals( getString( R.string.no_track ) ) ) )
                    {
                        // As in the Stopped state above, the leftover text is only blanked when
                        // the title is not already the no-track string.
                        text = "";
                    }
                }

                setTrackTitle( text );
            }
            else if( "com.ixtato.harmonizeunonov.broadcast.ERROR".equals( action ) )
            {
                // Without an error message the current title is kept.
                String errorMessage = intent.getStringExtra( "com.ixtato.harmonizeunonov.extra.ERROR_MESSAGE" );
                if ( errorMessage != null )
                {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context , Intent intent )
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context , Intent intent )
        {
            String action = intent.getAction();
            if( !"com.ixtato.harmonizeunonov.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                "com.ixtato.harmonizeunonov.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Handles the results of the playlist manager service: a loaded or expanded list replaces the
     * screen's list, a list that could not be loaded starts an expansion, and an expansion error
     * ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context , Intent intent )
        {
            String action = intent.getAction();

            if( "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Worked out before playlist is replaced: the service gets the new list only when
                // it holds none or is playing the old list, so a list from another screen keeps
                // playing.
                boolean servicePlaylistUpdateNeeded = ( audioService != null ) && ( ( audioService.getPlaylist() == null ) || audioService.getPlaylist().isSameList( playlist ) );
                // The modes come from the player preferences and are written onto the loaded list,
                // so the user's current choice overrides the modes the list arrived with.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The list itself is fetched from the manager's static current playlist; the
                // broadcast carries none of it.
                Playlist loaded = Audio612099_PlaylistManager.getCurrentPlaylist();
                if ( loaded != null )
                {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // With the service bound, updateServicePlaylist may move the loaded list's
                    // current index to the track the service is playing before the adapter draws
                    // it.
                    updateServicePlaylist( playlist );

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is handed back to the manager, which makes it the manager's
                    // current playlist and starts a SAVE request with the playlist file name.
                    savePlaylistFile();

                    if ( servicePlaylistUpdateNeeded )
                    {
                        audioService.setPlaylist( playlist );
                        // retryCount goes back to 0 whenever a list is handed to the service from
                        // this screen.
                        audioService.retryCount = 0;
                    }

                    // refreshControls never starts the blink timer, so a paused player on this
                    // list restarts it here.
                    refreshControls();
                    if ((audioService != null)
                    && isPlayingThisPlaylist()
                    && ( audioService.getState() == AudioService.PlaybackState.Paused ) )
                    {
                        if ( blinkTimer != null )
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if( "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No usable saved list: the list is built by expanding the resource arrays
                // instead, which ends in a PLAYLIST_EXPANDED or ERROR broadcast.
                expandPlaylist();
            }
            else if( "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
                // Do nothing
            }
            else if( "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Same handling as a loaded list, except nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding, and the
                // refresh progress ends even when no list was delivered.
                boolean servicePlaylistUpdateNeeded = ( audioService != null ) && ( ( audioService.getPlaylist() == null ) || audioService.getPlaylist().isSameList( playlist ) );
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loaded = Audio612099_PlaylistManager.getCurrentPlaylist();
                if ( loaded != null )
                {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    updateServicePlaylist( playlist );

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if ( servicePlaylistUpdateNeeded )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshAction();
            }
            else if( "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String status = intent.getStringExtra( "com.ixtato.harmonizeunonov.PlaylistManager.extra.STATUS" );
                if ( status != null )
                {
                    // Only an expansion failure needs work on screen: ending the refresh progress.
                    // Load and save errors are ignored, and a status name that is not a
                    // PlaylistStatus makes valueOf throw.
                    switch ( PlaylistStatus.valueOf( status ))
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every track in the list with the files on storage
     * and with the player's state, off the main thread; onPostExecute redraws the list when any
     * record changed. cacheConnection creates and starts it on each cache bind, and onStop cancels
     * it.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean>
    {
        /**
         * Must be set before execute; every read of the list and the two services goes through it.
         */
        Audio612099 activity;

        @Override
        protected Boolean doInBackground ( Void... params )
        {
            boolean changed = false;

            // Without a list or a bound cache service nothing is checked and the result is false,
            // so no redraw follows.
            if ( ( activity.playlist != null ) && ( activity.cacheService != null ) )
            {
                // With caching turned off no file path is built below, so every record that claims
                // a file is marked absent and every downloaded record is reset.
                boolean cacheEnabled = CachePrefs.isEnabled();
                boolean autoCache = CachePrefs.isAutoCacheEnabled();

                // Two passes: with the player bound, records are also matched to the track it
                // plays; without it only the file checks run.
                if ( activity.audioService != null )
                {
                    // With another list playing, now_playing is AudioItem.empty(); every check
                    // below that uses match also tests playingThisList.
                    boolean playingThisList = activity.playlist.isSameList( activity.audioService.getPlaylist() );
                    AudioItem now_playing;
                    if( playingThisList )
                    {
                        now_playing = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        now_playing = AudioItem.empty();
                    }
                    // The count is read once; the loop also stops as soon as the task is
                    // cancelled.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        AudioItem ai = activity.playlist.get( i );
                        if ( ai != null )
                        {
                            String url = ai.uri;
                            boolean match = ai.matches( now_playing );
                            // Sync the cache database with what's in storage
                            if ( activity.cacheService.isTracked( url ) )
                            {
                                CacheItem ci = activity.cacheService.getItem( url );
                                // A record that claims a file is marked absent when caching is
                                // off, its file name is null or empty, or the file does not exist.
                                if ( ci.hasFile )
                                {
                                    File f = (
                                             cacheEnabled
                                             && ( activity.cacheService != null )
                                             && ( ci.fileName != null )
                                             && ( ci.fileName.length() > 0 )
                                             ? new File( activity.cacheService.getPath( ci.fileName ) )
                                             : null
                                    );
                                    boolean fileExists = ( f != null ) && f.exists();
                                    if ( !fileExists )
                                    {
                                        activity.cacheService.setPresent( url , false );
                                        changed = true;
                                    }
                                }
                                else if ( ci.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    // Downloaded but not marked as present: the file decides
                                    // between marking it present and resetting the record to NONE,
                                    // and either way the record counts as changed.
                                    File f = (
                                             cacheEnabled
                                             && ( activity.cacheService != null )
                                             && ( ci.fileName != null )
                                             && ( ci.fileName.length() > 0 )
                                             ? new File( activity.cacheService.getPath( ci.fileName ) )
                                             : null
                                    );

                                    if ( ( f != null ) && f.exists() )
                                    {
                                        activity.cacheService.setPresent( url , true );
                                    }
                                    else // Mark missing file as not downloaded
                                    {
                                        activity.cacheService.setState( url , CacheItem.CacheState.NONE );
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = ci.state;
                                // With auto-caching on, a queued track is downloaded unless it
                                // cannot be downloaded or is a live stream.
                                if ( autoCache && ( cacheState == CacheItem.CacheState.QUEUED ) )
                                {
                                    if ( ai.isDownloadable() && !ai.type.isLiveStream() )
                                    {
                                        activity.cacheService.download( ai.uri );
                                    }
                                }
                                else if ( ( ( cacheState == CacheItem.CacheState.PLAYING ) || ( cacheState == CacheItem.CacheState.STREAMING ) )
                                         && ( !playingThisList || !match ))
                                {
                                    activity.cacheService.setState( url , CacheItem.CacheState.STOPPED );
                                    changed = true;
                                }
                            }
                            // The track the player holds in this list takes its state from the
                            // service: STREAMING or PLAYING while it plays, PAUSED while paused;
                            // in any other state continue skips the update and changed stays as it
                            // was.
                            if ( playingThisList && match )
                            {
                                CacheItem.CacheState state;
                                // isStreaming picks STREAMING over PLAYING, so the row can tell
                                // playback from the network and from storage apart.
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }
                                activity.cacheService.setState( url , state );
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player only file presence is reconciled; the two continue
                    // statements skip the changed flag for files that are still present and for
                    // records in any other state.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        AudioItem ai = activity.playlist.get( i );
                        if ( ai != null )
                        {
                            String url = ai.uri;
                            // Sync the cache database with what's in storage
                            if ( activity.cacheService.isTracked( url ) )
                            {
                                CacheItem ci = activity.cacheService.getItem( url );
                                if ( ci.hasFile )
                                {
                                    File f = (
                                             cacheEnabled
                                             && ( activity.cacheService != null )
                                             && ( ci.fileName != null )
                                             && ( ci.fileName.length() > 0 )
                                             ? new File( activity.cacheService.getPath( ci.fileName ) )
                                             : null
                                    );
                                    boolean fileExists = ( f != null ) && f.exists();
                                    if ( fileExists )
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setPresent( url , false );
                                }
                                else if ( ci.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    File f = (
                                             cacheEnabled
                                             && ( activity.cacheService != null )
                                             && ( ci.fileName != null )
                                             && ( ci.fileName.length() > 0 )
                                             ? new File( activity.cacheService.getPath( ci.fileName ) )
                                             : null
                                    );
                                    boolean fileExists = ( f != null ) && f.exists();
                                    if ( fileExists )
                                    {
                                        activity.cacheService.setPresent( url , true );
                                    }
                                    else
                                    {
                                        // Mark missing file as not downloaded
                                        activity.cacheService.setState( url , CacheItem.CacheState.NONE );
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // True when at least one record was written during the pass.
            return changed;
        }

        @Override
        protected void onCancelled ()
        {
        }

        @Override
        protected void onPostExecute ( Boolean changed )
        {
            // A cancelled task skips the redraw, so a screen already stopped is not touched.
            if ( !isCancelled() && changed )
            {
                if ( activity.recyclerView != null )
                {
                    RecyclerView.Adapter rvAdapter = activity.recyclerView.getAdapter();
                    if ( rvAdapter != null )
                    {
                        rvAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Label resource id for AppInfo.getAppName; onCreate replaces -1 with getAppNameId's result,
     * where 0 makes getAppName fall back to the label text.
     */
    int fallbackId = -1;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ArtLoader artLoader;
    /**
     * The screen's list; setPlaylist hands the same object to the service, and onServiceConnected
     * swaps in the service's object when both hold the same list, so both then share one current
     * index.
     */
    private Playlist playlist;
    /**
     * Row that a ringtone, notification or alarm request is waiting for permission on, paired with
     * pendingRequestCode; both are -1 when no request is pending.
     */
    private int pendingTrackIndex = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Colour from applyColors, painted on the controls' background.
     */
    private int accentColor;
    /**
     * Tints for the controls in the active and inactive state; applyTheme replaces both from the
     * toolbar theme or from the colour it is given.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set by onServiceConnected; bindPending is set as soon as bindService is
     * called, so a second onStart does not bind again before the connection arrives, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    /**
     * When set, track 0 starts once both the list and the service are ready; refreshList and
     * onServiceConnected clear it after use, and onCreate starts it false.
     */
    private boolean startPlaybackOnLoad;
    /**
     * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu then shows the
     * progress. It is saved across recreation.
     */
    private boolean startProgressOnReady;
    /**
     * True when the resource arrays describe a list the manager must expand; it chooses the save
     * in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * With these false, the ringtone, notification, alarm and share items are not added to the row
     * context menu and their actions in onContextItemSelected do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * With this false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean showShareAction = false;
    private boolean blinkState = false;
    /**
     * Connection to the player: on connect it shares one list object with the service where
     * possible and runs any pending autoplay, and on disconnect it only clears the bound flag.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            // The service object is taken from the ServiceBinder's serviceRef; the null checks
            // below cover a null result.
            audioService = ( AudioService ) ( ( ServiceBinder ) service ).serviceRef.get();

            serviceBound = true;

            // The controls are rebuilt now that the service can be read, and a player paused on
            // this list gets the blinking time.
            refreshControls();

            if ( ( audioService != null )
                 && isPlayingThisPlaylist()
                 && ( audioService.getState() == AudioService.PlaybackState.Paused ) )
            {
                if ( blinkTimer != null )
                {
                    blinkTimer.start();
                }
            }

            // See if the service can take over its existing playlist
            if ( playlist != null )
            {
                if ( audioService != null )
                {
                    // If the service already holds this list, the screen adopts the service's
                    // object and hands it to the adapter; if it holds no tracks, it gets this
                    // screen's list; a different non-empty list is left playing.
                    Playlist audioListCopy = audioService.getPlaylist();
                    if ( ( audioListCopy != null ) && ( audioListCopy.size() != 0) )
                    {
                        if ( playlist.isSameList( audioListCopy ))
                        {
                            playlist = audioListCopy;
                            audioService.retryCount = 0;
                            audioService.setAutoResume( false );
                            RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                            if ( rvAdapter != null )
                            {
                                ( ( PlaylistAdapter ) rvAdapter ).setPlaylist( audioListCopy );
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                        audioService.setAutoResume( false );
                    }

                    // The AutoPlayTrack row from the starting intent wins over
                    // startPlaybackOnLoad; each is cleared after use, so a later reconnect does
                    // not play again.
                    if ( autoPlayTrack >= 0 )
                    {
                        playTrackAt( autoPlayTrack );
                        autoPlayTrack = -1;
                        startPlaybackOnLoad = false;
                    }
                    else if ( startPlaybackOnLoad )
                    {
                        playTrackAt( 0 );
                        startPlaybackOnLoad = false;
                    }
                }
            }

            // The icons follow the saved modes, which may differ from those of the list the
            // service was holding.
            updateShuffleIcon( getShuffleMode() );
            updateRepeatIcon( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 )
        {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };
    private int displayRotation = -1;
    private int pendingRequestCode = -1;
    private int autoPlayTrack = -1;
    private String statusText;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    AudioItem pendingTrack;
    TrackInfoTask infoTask;
    volatile String lastBadHtml;
    private final Handler handler = new Handler();
    /**
     * Connection to the cache service: on connect it selects the cache data file, merges the
     * records of Audio612099_cache.dat into it, and starts a CacheSyncTask for this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            cacheService = ( AudioCacheService ) ( ( ServiceBinder ) service ).serviceRef.get();

            cacheBound = true;

            // The file is selected before the merge and before the sync task reads any record.
            cacheService.selectFile( "audio_cache.dat" );
            cacheService.mergeCache( "Audio612099_cache.dat" );

            // A new task is made on each connect, because an AsyncTask can be executed only once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio612099.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 )
        {
            cacheBound = false;
            artLoader = null;
        }
    };

    /**
     * Toggles the current-time view on each tick to make it blink. The view's final visibility
     * depends on how many ticks ran, so stopBlinking forces it visible when blinking stops.
     */
    private BlinkController blinkTimer = new BlinkController( new Runnable()
    {
        @Override
        public void run()
        {
            if ( currentTimeView != null )
            {
                // blinkState holds the next tick's visibility: true shows the view and false hides
                // it.
                if ( blinkState )
                {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else
                {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second while it plays; it reposts itself only while isPlaying is
     * true, so a pause or stop ends the loop and refreshControls starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
       @Override
       public void run()
       {
           if ( audioService != null )
           {
               if ( seekBar != null )
               {
                   int milliseconds = audioService.getPosition();
                   // A position of -1 means none is known; the label then shows 0:00.
                   if ( milliseconds != -1 )
                   {
                       seekBar.setProgress( milliseconds );
                       String time = TimeFormat.format( milliseconds );
                       setCurrentTime( time );
                   }
                   else
                   {
                       seekBar.setProgress( milliseconds );
                       setCurrentTime( "0:00" );
                   }
                   if ( audioService.isPlaying() )
                   {
                       seekBar.postDelayed( progressRunnable , 1000L );
                   }
               }
           }
       }
    };

    private static boolean sFirstLaunch = true;
    /**
     * With the ad type "none", shouldShowAds returns false, so areAdsEnabled is false and
     * AndromoActivity.onCreate skips reloadAds.
     */
    private static AndromoActivity.AdChecker adChecker = new AndromoActivity.AdChecker();

    /**
     * AndromoActivity.onPostCreate calls this with the primary colour and -1; a color of -1 leaves
     * the background alone, and a dsColor of -1 makes applyTheme use the toolbar theme's text
     * colour.
     */
    @Override
    protected final void applyColors( int color , int dsColor )
    {
        if ( color != -1 )
        {
            accentColor = color;

            // The inflated controls are found by the stub's id, because onCreate inflates them
            // with setInflatedId(NO_ID).
            LinearLayout controlsLayout = ( LinearLayout ) findViewById( R.id.music_controls );
            if ( controlsLayout != null )
            {
                controlsLayout.setBackgroundColor( accentColor );
            }
        }

        applyTheme( dsColor );
    }

    /**
     * Builds the context menu for a row. Each item's group is the action number
     * onContextItemSelected switches on and its id is the row index; an invalid row gets no items.
     */
    @Override
    public final void onCreateTrackContextMenu( ContextMenu menu , int selection )
    {
        boolean validSelection = ( playlist != null ) && ( playlist.isValidIndex( selection ) );
        if ( validSelection )
        {
            AudioItem ai = playlist.get( selection );

            if ( ai != null )
            {
                menu.setHeaderTitle( ai.title );
                // Group 6 opens the track-info dialog; it is offered whenever the row has an item.
                menu.add( 6 , selection , 0 , R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // The ringtone item also needs a phone radio, as setAsRingtone does for TYPE_RINGTONE.
            if ( ringtoneAllowed && hasCellularRadio() )
            {
                menu.add( 1 , selection , 0 , R.string.audio_context_menu_ringtone );
            }
            if ( notificationAllowed )
            {
                menu.add( 2 , selection , 0 , R.string.audio_context_menu_notification_sound );
            }
            if ( alarmAllowed )
            {
                menu.add( 3 , selection , 0 , R.string.audio_context_menu_alarm_sound );
            }
            if ( shareAllowed )
            {
                menu.add( 4 , selection , 0 , R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Screens listed in the options menu by AndromoActivity.createOptionsMenu, from
        // R.array.activity_000_classes.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    public final void onTrackClick( int selection )
    {
        // A negative selection, such as no row at all, is ignored.
        if ( selection < 0 ) return;

        playTrackAt( selection );
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString( R.string.Audio612099_activity_title );
    }

    @Override
    protected final boolean areAdsEnabled()
    {
        return adChecker.shouldShowAds( this , "none" );
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();
        // Old ads are dropped by the superclass before new ones are loaded into contentAdLayout.
        AdManager.loadAds(
                this ,
                ( LinearLayout ) findViewById( R.id.contentAdLayout )
        );
    }

    /**
     * Handles the control buttons. Play hands this screen's list to the service and starts it at
     * the list's current index; prev and next move the service's track when it plays this list,
     * otherwise only the list's own current index and the rows.
     */
    @Override
    public void onClick( View view )
    {
        if ( view != null )
        {
            int id = view.getId();
            if ( id == R.id.play )
            {
                if ( audioService == null ) return;
                audioService.setPlaylist( playlist );
                audioService.retryCount = 0;
                Intent intent = new Intent( audioService.getPlayAction() , null , this , audioService.getClass() );
                // A null playlist sends index 0.
                intent.putExtra( "com.ixtato.harmonizeunonov.extra.TRACK_INDEX" , ( playlist != null ? playlist.getCurrentIndex() : 0) );
                intent.putExtra( "com.ixtato.harmonizeunonov.extra.PLAYER_TYPE" , 0 );
                startService( intent );
            }
            else if ( id == R.id.pause )
            {
                if ( audioService == null ) return;

                startService( new Intent( audioService.getPauseAction() , null , this , audioService.getClass() ) );
            }
            else if ( id == R.id.stop )
            {
                if ( audioService == null ) return;

                startService( new Intent( audioService.getStopAction() , null , this , audioService.getClass() ) );
            }
            else if ( id == R.id.prev )
            {
                // isPlayingThisPlaylist is false without a service, so audioService is known to be
                // non-null inside this branch.
                if ( isPlayingThisPlaylist() )
                {
                    startService( new Intent( audioService.getPreviousAction() , null , this , audioService.getClass() ) );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.previous();
                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if ( rvAdapter != null )
                        {
                            rvAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( id == R.id.next )
            {
                if ( isPlayingThisPlaylist() )
                {
                    startService( new Intent( audioService.getNextAction() , null , this , audioService.getClass() ) );
                }
                else
                {
                    if ( playlist != null )
                    {
                        // MANUAL marks the step as the user's own choice, as opposed to the player
                        // advancing at the end of a track.
                        playlist.next( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if ( rvAdapter != null )
                        {
                            rvAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( id == R.id.indicator_shuffle )
            {
                // Shuffle toggles between its two modes and shows a toast naming the new one.
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setShuffleMode(
                                          Playlist.ShuffleMode.SHUFFLE ,
                                          getString( R.string.audio_shuffle_is_on )
                    );
                }
                else
                {
                    setShuffleMode(
                                          Playlist.ShuffleMode.SEQUENTIAL ,
                                          getString( R.string.audio_shuffle_is_off )
                    );
                }
            }
            else if ( id == R.id.indicator_repeat )
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each
                // time.
                Playlist.RepeatMode curMode = getRepeatMode();
                switch ( curMode )
                {
                    case OFF:
                    {
                        setRepeatMode(
                                             Playlist.RepeatMode.ONE_TRACK ,
                                             getString( R.string.repeating_current_song )
                        );
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(
                                             Playlist.RepeatMode.ALL_TRACKS ,
                                             getString( R.string.repeating_all_songs )
                        );
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(
                                             Playlist.RepeatMode.OFF ,
                                             getString( R.string.repeat_is_off )
                        );
                        break;
                    }
                }
            }
        }
    }

    /**
     * The group picks the action and the item id carries the row index. Known groups return true
     * even when their action does nothing; unknown groups, and an item id of -1, go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int index = item.getItemId();

        if ( index != -1 )
        {
            switch( item.getGroupId() )
            {
                case 1: // ringtone
                {
                    if ( ringtoneAllowed )
                    {
                        // On Android M and later the settings-write permission is asked for first;
                        // on older versions canWriteSettings is always true and the storage
                        // permission is asked for directly.
                        if ( canWriteSettings() )
                        {
                            requestRingtonePermission( 1 , index );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 1 , index );
                        }
                    }
                    return true;
                }
                case 2: // notification sound
                {
                    if ( notificationAllowed )
                    {
                        if ( canWriteSettings() )
                        {
                            requestRingtonePermission( 2 , index );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 2 , index );
                        }
                    }
                    return true;
                }
                case 3: // alarm sound
                {
                    if ( alarmAllowed )
                    {
                        if ( canWriteSettings() )
                        {
                            requestRingtonePermission( 3 , index );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 3 , index );
                        }
                    }
                    return true;
                }
                case 4: // sharing
                {
                    if ( shareAllowed )
                    {
                        Intent shareIntent = null;
                        if ( playlist != null )
                        {
                            // The text is built by buildTrackLabel; the app name is used when it
                            // comes out empty.
                            AudioItem ai = playlist.get( index );
                            if ( ai != null )
                            {
                                String shareText = buildTrackLabel( ai );
                                if ( shareText.length() == 0 )
                                {
                                    shareText = getString(
                                            R.string.listening_to ,
                                            AppInfo.getAppName( this , fallbackId )
                                    );
                                }

                                shareIntent = new Intent( Intent.ACTION_SEND );
                                shareIntent.setType( "text/plain" );
                                shareIntent.putExtra( Intent.EXTRA_TEXT , shareText );
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }

                        if ( shareIntent != null )
                        {
                            startActivity( shareIntent );

                            return true;
                        }
                    }
                    break;
                }
                case 6: // metadata
                {
                    if ( playlist != null )
                    {
                        AudioItem ai = playlist.get( index );
                        if ( ai != null )
                        {
                            // The track is kept in pendingTrack and dialog 3, the progress dialog,
                            // is shown; onPrepareDialog then starts the task that reads its info.
                            pendingTrack = ai;
                            showDialog( 3 );
                        }
                    }
                    return true;
                }
                // Builds a PLAY intent for the service with the row, the playlist id, the manager
                // prefix, the title and a pending intent that reloads the saved list, and passes
                // it as a PendingIntent to the cache download with the autoplay flag set.
                case 11: // cache and start playback
                {
                    if ( playlist != null )
                    {
                        AudioItem ai = playlist.get( index );
                        if ( ( ai != null )
                             && ai.isDownloadable()
                             && !( ai.type.isLiveStream() ) )
                        {
                            // Each pending intent gets its own request code from IdGenerator.next,
                            // so PendingIntent.getService with flags 0 does not return an earlier
                            // intent that still carries old extras.
                            int code = IdGenerator.next();
                            Playlist list = playlist;
                            String ai_title = ai.title;
                            Intent playIntent = new Intent( "com.ixtato.harmonizeunonov.audio.action.PLAY" , null , this , AudioService.class );
                            playIntent.putExtra( "com.ixtato.harmonizeunonov.extra.TRACK_INDEX" , index );
                            playIntent.putExtra( "com.ixtato.harmonizeunonov.extra.PLAYER_TYPE" , 0 );
                            if ( list != null )
                            {
                                playIntent.putExtra( "com.ixtato.harmonizeunonov.extra.PLAYLIST_ID" , list.id );
                            }
                            playIntent.putExtra(
                                    "com.ixtato.harmonizeunonov.extra.PLAYLIST_MANAGER_PREFIX" ,
                                    Audio612099_PlaylistManager.getPrefix()
                            );
                            if (( ai_title != null ) && !ai_title.isEmpty() )
                            {
                                playIntent.putExtra( "com.ixtato.harmonizeunonov.extra.TITLE" , ai_title );
                            }
                            Intent listLoadIntent = Audio612099_PlaylistManager.createLoadIntent( this , "Audio612099_playlist.json" );
                            PendingIntent listLoadPending =
                                    PendingIntent.getService(this, IdGenerator.next(), listLoadIntent, 0);
                            playIntent.putExtra( "com.ixtato.harmonizeunonov.extra.PLAYLIST_LOAD_INTENT" , listLoadPending );

                            PendingIntent autoPlayIntent = PendingIntent.getService( this , code , playIntent , 0 );

                            if ( autoPlayIntent != null )
                            {
                                // With the cache service bound the download is started directly;
                                // otherwise a DOWNLOAD intent starts the service with the same URI
                                // and autoplay data.
                                if ( cacheService != null )
                                {
                                    cacheService.startDownload( ai.uri , false, true, autoPlayIntent );
                                }
                                else
                                {
                                    Intent dlIntent = new Intent( "com.ixtato.harmonizeunonov.AudioCache.action.DOWNLOAD" , null , getApplicationContext() , AudioCacheService.class );
                                    dlIntent.putExtra( "com.ixtato.harmonizeunonov.extra.FROM_URI" , ai.uri );
                                    dlIntent.putExtra( "com.ixtato.harmonizeunonov.extra.AUTOPLAY" , true );
                                    dlIntent.putExtra( "com.ixtato.harmonizeunonov.extra.AUTOPLAY_INTENT" , autoPlayIntent );
                                    startService( dlIntent );
                                }
                                return true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 12: // cache only
                {
                    if ( playlist != null )
                    {
                        AudioItem ai = playlist.get( index );
                        if ( ( ai != null )
                             && ai.isDownloadable()
                             && !( ai.type.isLiveStream() ) )
                        {
                            // As above, but the download is queued without autoplay.
                            if ( cacheService != null )
                            {
                                cacheService.download( ai.uri );
                            }
                            else
                            {
                                Intent intent = new Intent( "com.ixtato.harmonizeunonov.AudioCache.action.DOWNLOAD" , null , getApplicationContext() , AudioCacheService.class );
                                intent.putExtra( "com.ixtato.harmonizeunonov.extra.FROM_URI" , ai.uri );
                                intent.putExtra( "com.ixtato.harmonizeunonov.extra.AUTOPLAY" , false );
                                startService( intent );
                            }
                            return true;
                        }
                    }
                    break;
                }
                case 13: // cancel the download
                {
                    if ( ( playlist != null ) && ( cacheService != null ) )
                    {
                        AudioItem ai = playlist.get( index );
                        if ( ai != null )
                        {
                            cacheService.cancelDownload( ai.uri );
                            return true;
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                {
                    playTrackAt( index );
                    return true;
                }
                case 16: // pause
                {
                    if ( audioService != null )
                    {
                        if ( playlist != null )
                        {
                            // Pause and stop act only when the row is the current track of the
                            // list the service is playing; otherwise the group breaks out and
                            // still returns true.
                            if ( playlist.isSameList( audioService.getPlaylist() ) )
                            {
                                if ( playlist.isCurrentIndex( index ))
                                {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume( false );
                                    startService( new Intent( audioService.getPauseAction() , null , this , audioService.getClass() ) );
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                case 17: // stop
                {
                    if ( audioService != null )
                    {
                        if ( playlist != null )
                        {
                            if ( playlist.isSameList( audioService.getPlaylist() ) )
                            {
                                if ( playlist.isCurrentIndex( index ))
                                {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume( false );
                                    startService( new Intent( audioService.getStopAction() , null , this , audioService.getClass() ) );
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                case 18: // rewind
                {
                    if ( ( audioService != null ) && ( playlist != null ) )
                    {
                        boolean changed = false;

                        // When the row is the one playing, the player seeks to 0; in either case
                        // the cached position is reset when the cache service is bound, and the
                        // rows are redrawn only if one of these happened.
                        if ( playlist.isSameList( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume( false );
                            audioService.seekTo( 0 );

                            if ( cacheService != null )
                            {
                                cacheService.setPosition( playlist.uriAt( index ) , 0 );
                            }
                            changed = true;
                        }
                        else if ( cacheService != null )
                        {
                            cacheService.setPosition( playlist.uriAt( index ) , 0 );
                            changed = true;
                        }
                        if ( changed )
                        {
                            RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                            if ( rvAdapter != null )
                            {
                                rvAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: // remove from cache
                {
                    if ( playlist != null )
                    {
                        AudioItem ai = playlist.get( index );
                        if ( ai != null )
                        {
                            if ( cacheService != null )
                            {
                                // With the cache service bound the record is deleted directly;
                                // otherwise a DELETE intent starts the service with the URI.
                                cacheService.deleteCached( ai.uri );
                            }
                            else
                            {
                                Intent intent = new Intent( "com.ixtato.harmonizeunonov.AudioCache.action.DELETE" , null , getApplicationContext() , AudioCacheService.class );
                                intent.putExtra( "com.ixtato.harmonizeunonov.extra.FROM_URI" , ai.uri );
                                startService( intent );
                            }
                            return true;
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected( item );
                }
            }
            return true;
        }

        return super.onContextItemSelected( item );
    }

    @Override
    protected void onActivityResult( int requestCode , int resultCode , Intent data )
    {
        // Request code 50 comes from requestWriteSettingsPermission, which opens the system
        // write-settings screen.
        switch ( requestCode )
        {
            case ( 50 ): // Settings write permission
            {
                // With the grant, the stored request goes on to the storage permission; without it
                // the pending request is dropped.
                if ( canWriteSettings() )
                {
                    if ( ( pendingRequestCode != -1 ) && ( pendingTrackIndex != -1 ) )
                    {
                        requestRingtonePermission( pendingRequestCode , pendingTrackIndex );
                    }
                }
                else
                {
                    pendingTrackIndex = -1;
                    pendingRequestCode = -1;
                }
                break;
            }
        }

        super.onActivityResult( requestCode , resultCode , data ) ;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * super.onCreate sets the layout and title. The rest wires the controls, restores saved state,
     * then builds the list from resources, asks the manager to load or expand it, or, when the
     * manager already holds a list, only sets the refresh state.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        broadcastManager = LocalBroadcastManager.getInstance( this );

        setTitleResource( R.string.Audio612099_activity_title );

        // The controls are inflated into the music_controls stub; setInflatedId(NO_ID) keeps the
        // stub's id on the inflated layout, and a failed inflate hides the stub.
        ViewStub controlsStub = ( ViewStub ) findViewById( R.id.music_controls );
        if ( controlsStub != null )
        {
            controlsStub.setLayoutResource( R.layout.music_controls );
            controlsStub.setInflatedId( View.NO_ID );

            if ( controlsStub.inflate() == null )
            {
                controlsStub.setVisibility( View.GONE );
            }
        }
        // The buttons are cached in fields for updatePlayButtons; the other buttons only need
        // their click listener.
        if ( playButton == null )
        {
            playButton = ( ImageButton ) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null )
        {
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }
        ImageButton button = ( ImageButton ) findViewById( R.id.prev );
        if ( button != null )
        {
            button.setOnClickListener( this );
        }
        button = ( ImageButton ) findViewById( R.id.next );
        if ( button != null )
        {
            button.setOnClickListener( this );
        }

        button = ( ImageButton ) findViewById( R.id.indicator_shuffle );
        if ( button != null )
        {
            button.setOnClickListener( this );
        }

        button = ( ImageButton ) findViewById( R.id.indicator_repeat );
        if ( button != null )
        {
            button.setOnClickListener( this );
        }

        // The layout must contain R.id.recycler; recyclerView is used unchecked in many methods.
        recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( fallbackId == -1 )
        {
            fallbackId = AppInfo.getAppNameId( this );
        }

        // True when the track-info dialog was open or its info was being fetched; it decides the
        // age limit of the load below.
        boolean restoringTrackInfo;
        if ( savedInstanceState != null )
        {
            restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = restoringTrackInfo;
            // The keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingTrack = ( AudioItem ) savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingTrack != null )
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY" , 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
            {
                // The title is restored before the service connects; refreshControls later keeps
                // it unless it is the no-track text.
                setTrackTitle( statusText );
            }
            startProgressOnReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent startingIntent = getIntent();
        if ( startingIntent != null )
        {
            // A row to play once the list and service are ready; -1 means none.
            autoPlayTrack = startingIntent.getIntExtra( "AutoPlayTrack" , -1 );
        }

        startPlaybackOnLoad = false;

        // Three paths: no list held by the manager and an expandable list, no list and a fixed
        // list, or a list already held by the manager.
        if ( !Audio612099_PlaylistManager.hasCurrentPlaylist( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio612099_track_types, R.array.Audio612099_track_files );
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                // 86400000 ms is one day: a fresh start accepts a saved list up to a day old,
                // while a recreation with the info dialog open or loading passes 0.
                long maxAge = !showingTrackInfo && !restoringTrackInfo
                              ? 86400000L : 0L ;
                loadPlaylistFromFile( maxAge );
            }
            else
            {
                // A fixed list is built directly from the resource arrays with the saved modes and
                // this class's name, then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.namePrefix = "Audio612099/playlist_1054475_612866_612099";

                Playlist.PlaylistExpander mgr = expander.load(
                        this,
                        R.array.Audio612099_track_files,
                        R.array.Audio612099_track_titles,
                        R.array.Audio612099_track_descriptions,
                        R.array.Audio612099_track_types );
                mgr.type = Playlist.PlaylistType.AUTOMATIC;
                mgr.shuffleMode = getShuffleMode();
                mgr.repeatMode = getRepeatMode();
                mgr.activityClassName = getClass().getName();
                playlist = mgr.build();
                refreshList();
            }
        }
        else
        {
            // On first creation the expandable flag is worked out here; after recreation it came
            // from the saved state.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio612099_track_types, R.array.Audio612099_track_files );
                needRefreshAction = playlistExpandable;
            }

            // The manager may still be expanding for an earlier instance, so its progress is shown
            // again.
            if ( Audio612099_PlaylistManager.isExpanding( this ) )
            {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Ads are loaded here on every creation, whatever areAdsEnabled returns.
        AdManager.loadAds(
                this ,
                ( LinearLayout ) findViewById( R.id.contentAdLayout )
        );

        Display activityDisplay = ( ( WindowManager ) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay() ;
        if ( activityDisplay != null )
        {
            displayRotation = activityDisplay.getRotation();
        }

        // The controls are tinted from the toolbar theme now; applyColors does the same again in
        // onPostCreate.
        applyTheme( -1 );
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields and dialog 3 is the indeterminate
     * progress while it loads; onPrepareDialog fills both.
     */
    @Override
    protected Dialog onCreateDialog( final int id )
    {
        switch( id )
        {
            case ( 2 ): // track info
            {
                LayoutInflater li = LayoutInflater.from( Audio612099.this );
                trackInfoView = li.inflate( R.layout.audio_track_info , null );
                return new android.app.AlertDialog.Builder( this )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog , int which )
                            {
                                // Closing the info dialog by OK or cancel clears showingTrackInfo,
                                // so it is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case ( 3 ): // progress while getting track info
            {
                ProgressDialog pd = new ProgressDialog( this );
                pd.setMessage( getString( R.string.getting_track_info ) );
                pd.setIndeterminate( true );
                pd.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                   @Override
                   public void onCancel( DialogInterface dialog )
                   {
                       // Cancelling the progress stops the info task and removes dialog 3 so the
                       // next request builds a fresh one; with no task running nothing happens.
                       if ( infoTask != null )
                       {
                           infoTask.cancel( true );
                           infoTask = null;
                           pendingTrack = null;
                           removeDialog( 3 );
                       }
                   }
                });
                return pd;
            }
        }
        return super.onCreateDialog( id );
    }

    /**
     * Keeps the share item only when showShareAction is set and the refresh item only when
     * needRefreshAction is set; the refresh item is kept in refreshMenuItem so its action view can
     * be expanded and collapsed. createOptionsMenu then appends the other screens.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu , menu );

        if ( showShareAction )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            // A progress that was requested before the menu existed is shown now.
            if ( startProgressOnReady )
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        // The superclass adds one entry per other screen and returns true, so the menu is shown.
        return super.createOptionsMenu( inflater , menu );
    }

    @Override
    protected void onDestroy()
    {
        if ( infoTask != null )
        {
            // The info task is cancelled so its result is not delivered to a destroyed screen.
            infoTask.cancel( true );
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items set the mode but leave handled false, so the superclass sees them too; repeat
     * items count as handled only with a list.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;

        switch ( item.getItemId() )
        {
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL , null );
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE , null );
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF , null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK , null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS , null );
                    handled = true;
                }
                break;
            case R.id.share:
            {
                String shareText = "";
                // With a current track in the service, the text is its now-playing text plus the
                // URI for remote items; otherwise the list's current row goes through
                // buildTrackLabel; an empty result falls back to the app's name.
                if ( ( audioService != null ) && audioService.hasCurrentTrack() )
                {
                    String text = audioService.getNowPlayingText();
                    if ( ( text != null ) && ( text.length() > 0 ) && !text.equals( getString( R.string.no_track ) ) )
                    {
                        shareText = getString(
                                R.string.listening_to ,
                                text
                        );
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if ( ( ai != null ) && ( ai.isRemote() ) )
                    {
                        if ( shareText.length() > 0 )
                        {
                            shareText += " ";
                        }
                        shareText += ai.uri;
                    }
                }
                else if ( ( playlist != null ) && ( playlist.getCurrentIndex() != -1 ) )
                {
                    AudioItem ai = playlist.getCurrent();
                    shareText = buildTrackLabel( ai );
                }

                if ( shareText.length() == 0 )
                {
                    shareText = getString(
                            R.string.listening_to ,
                            AppInfo.getAppName( this , fallbackId )
                    );
                }

                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT , shareText );

                startActivity( shareIntent );

                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the list is expanded again, so refreshList
                // can scroll back to it.
                saveListPosition();

                expandPlaylist();

                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                // This item only shows a message.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if ( audioService != null )
                {
                    startService( new Intent( audioService.getStopAction() , null , this , audioService.getClass() ) );
                }
                handled = true;
                break;
            }
        }

        if (!handled)
        {
            return super.onOptionsItemSelected( item );
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position, the list's playback state and its current track in this
        // activity's own preferences.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2 each field is shown with its heading and divider only when it is not empty, and
     * the title falls back to the no-title string; for dialog 3 the task that fetches the pending
     * track's info is started.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog d )
    {
        super.onPrepareDialog( id , d );
        switch ( id )
        {
            case ( 2 ):
            {
                if ( showingTrackInfo && ( trackInfoView != null ) )
                {
                    TextView tv = ( TextView ) trackInfoView.findViewById( R.id.title_text );
                    if ( tv != null )
                    {
                        boolean hasTitle = ( trackInfoTitle != null ) && ( trackInfoTitle.length() > 0 );
                        tv.setText( hasTitle ? trackInfoTitle : getString( R.string.track_has_no_title ) );
                    }
                    View heading = trackInfoView.findViewById( R.id.artist_heading );
                    View line = trackInfoView.findViewById( R.id.artist_line );
                    tv = ( TextView ) trackInfoView.findViewById( R.id.artist_text );
                    if ( ( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ) )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE );
                        }
                        if ( tv != null )
                        {
                            tv.setText( trackInfoArtist );
                            tv.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.GONE );
                        }
                        if ( tv != null )
                        {
                            tv.setVisibility( View.GONE );
                        }
                    }
                    heading = trackInfoView.findViewById( R.id.album_heading );
                    line = trackInfoView.findViewById( R.id.album_line );
                    tv = ( TextView ) trackInfoView.findViewById( R.id.album_text );
                    if ( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ) )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE );
                        }
                        if ( tv != null )
                        {
                            tv.setText( trackInfoAlbum );
                            tv.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.GONE );
                        }
                        if ( tv != null )
                        {
                            tv.setVisibility( View.GONE );
                        }
                    }
                    heading = trackInfoView.findViewById( R.id.year_heading );
                    line = trackInfoView.findViewById( R.id.year_line );
                    tv = ( TextView ) trackInfoView.findViewById( R.id.year_text );
                    if ( ( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ) )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE );
                        }
                        if ( tv != null )
                        {
                            tv.setText( trackInfoYear );
                            tv.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.GONE );
                        }
                        if ( tv != null )
                        {
                            tv.setVisibility( View.GONE );
                        }
                    }
                    heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    line = trackInfoView.findViewById( R.id.shoutcast_line );
                    tv = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE );
                        }
                        if ( tv != null )
                        {
                            tv.setText( trackInfoShoutcast );
                            tv.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.GONE);
                        }
                        if ( tv != null )
                        {
                            tv.setVisibility( View.GONE );
                        }
                    }
                    heading = trackInfoView.findViewById( R.id.description_heading );
                    line = trackInfoView.findViewById( R.id.description_line );
                    tv = ( TextView ) trackInfoView.findViewById( R.id.description_text );
                    if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE);
                        }
                        if ( tv != null )
                        {
                            tv.setText( trackInfoDescription );
                            tv.setVisibility( View.VISIBLE );

                            // Restore the saved scroll position of the description
                            final ScrollView sv = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
                            if ( sv != null )
                            {
                                // The scroll is posted to the view, so it runs later on the main
                                // thread instead of during this preparation.
                                sv.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        sv.scrollTo( 0 , trackInfoScrollY );
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.GONE );
                        }
                        if ( tv != null )
                        {
                            tv.setVisibility( View.GONE );
                        }
                    }
                }
                break;
            }
            case ( 3 ):
            {
                AudioItem pt = pendingTrack;
                if ( pt != null )
                {
                    // For a live stream whose URL is not the one in lastBadHtml, LoadListener
                    // fetches its info; for that stored URL showTrackInfo runs at once with the
                    // empty result.
                    if ( pt.type.isLiveStream() )
                    {
                        if ( isNewHtml( pt.uri ) )
                        {
                            pendingTrack = pt;
                            Audio612099LoadCallback listener = new Audio612099LoadCallback( this , pt );
                            LoadListener loadTask = new LoadListener( listener );
                            infoTask = loadTask;
                            loadTask.execute( new String[]{ pt.uri } );
                        }
                        else
                        {
                            showTrackInfo( pt , PlaylistResult.empty() );
                        }
                    }
                    else
                    {
                        pendingTrack = pt;
                        Audio612099InfoListener listener = new Audio612099InfoListener( this , pt );
                        // Asset tracks are read from the app's assets, under playlist.folder when
                        // it is set; any other track is read by FileMetadataTask from its URI.
                        if ( pt.isAsset() )
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask( listener );
                            infoTask = assetInfoTask;
                            try
                            {
                                String rawFile = pt.uri;
                                String afolder = playlist.folder;
                                String actualPath;
                                if ( ( afolder == null ) || ( "".equals( afolder ) ))
                                {
                                    actualPath = rawFile;
                                }
                                else
                                {
                                    // For example, folder "music" and file "a.mp3" give the asset
                                    // path "music/a.mp3".
                                    actualPath = afolder + '/' + rawFile;
                                }
                                assetInfoTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( actualPath ) } );
                            }
                            catch ( IOException e )
                            {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                if ( handler != null )
                                {
                                    handler.post( new Audio612099FallbackRunnable( this , pt ) );
                                }
                            }
                        }
                        else
                        {
                            FileMetadataTask fileMetadataTask = new FileMetadataTask( listener );
                            infoTask = fileMetadataTask;
                            fileMetadataTask.execute( new String[]{ pt.uri } );
                        }
                    }
                }
                else
                {
                    // With no pending track, Audio612099ErrorRunnable is posted instead.
                    if ( handler != null )
                    {
                        handler.post( new Audio612099ErrorRunnable( this ) );
                    }
                }
                break;
            }
        }
    }

    /**
     * Each time the menu opens, the submenu items matching the saved shuffle and repeat modes are
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem mode = menu.findItem( R.id.shuffle_mode );
        if ( mode != null )
        {
            SubMenu sub = mode.getSubMenu();
            if ( sub != null )
            {
                MenuItem modeItem = null;

                // SEQUENTIAL checks the off item and any other mode the on item.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on;
                modeItem = sub.findItem( id );

                if ( modeItem != null )
                {
                    modeItem.setChecked( true );
                }
            }
        }

        mode = menu.findItem( R.id.repeat_mode );
        if ( mode != null )
        {
            SubMenu sub = mode.getSubMenu();
            if ( sub != null )
            {
                MenuItem modeItem = null;
                // OFF, like any mode not listed below, checks the off item.
                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode )
                {
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                modeItem = sub.findItem( id );

                if ( modeItem != null )
                {
                    modeItem.setChecked( true );
                }

            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * The request codes are the ringtone type codes stored by requestRingtonePermission: 1
     * ringtone, 2 notification, 3 alarm. A grant sets the stored row; the pending request is
     * cleared whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode , String[] permissions , int[] grantResults )
    {
        switch ( requestCode )
        {
            case 1: // ringtone
            {
                if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
                {
                    setAsRingtone( pendingTrackIndex , RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }
            case 2: // notification sounds
            {
                if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
                {
                    setAsRingtone( pendingTrackIndex , RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }
            case 3: // alarms
            {
                if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
                {
                    setAsRingtone( pendingTrackIndex , RingtoneManager.TYPE_ALARM );
                }
                break;
            }
            default:
                super.onRequestPermissionsResult( requestCode , permissions , grantResults );
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            // For an expandable list the ads are reset and the manager's last status decides:
            // after an expansion the list is expanded again, after a save it is reloaded with a
            // one-day age limit.
            AdManager.reset();

            PlaylistStatus status = Audio612099_PlaylistManager.readStatus( this );

            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylistFromFile( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is kept for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the info-dialog fields, its scroll offset, the refresh flags and the title under the
     * keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        if ( pendingTrack != null )
        {
            outState.putParcelable( "GettingTrackInfo" , pendingTrack );
        }

        outState.putString( "LastBad7Html" , lastBadHtml );

        outState.putBoolean( "ShowingTrackInfo" , showingTrackInfo );
        // The scroll offset is saved only while the dialog is shown; otherwise onCreate reads the
        // default of 0.
        if ( showingTrackInfo && ( trackInfoView != null ) )
        {
            View sv = trackInfoView.findViewById( R.id.scrollview );
            if ( sv != null )
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt( "TrackInfoScrollY" , trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle" , trackInfoTitle );
        outState.putString( "TrackInfoAlbum" , trackInfoAlbum );
        outState.putString( "TrackInfoArtist" , trackInfoArtist );
        outState.putString( "TrackInfoYear" , trackInfoYear );
        outState.putString( "TrackInfoShoutcast" , trackInfoShoutcast );
        outState.putString( "TrackInfoDescription" , trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady" , startProgressOnReady );
        outState.putBoolean( "NeedRefreshAction" , needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable" , playlistExpandable );
        outState.putString( "StatusText" , statusText );
    }

    /**
     * Binds the player and cache services and registers the three local receivers, each guarded so
     * a repeated onStart does not do it twice, then refreshes the controls, which show the
     * no-track state until the player connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        if ( !serviceBound && !bindPending )
        {
            bindPending = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service when it is not running.
            Intent intent = new Intent( "com.ixtato.harmonizeunonov.audio.action.START" , null , Audio612099.this , AudioService.class );
            intent.putExtra( "com.ixtato.harmonizeunonov.extra.PLAYER_TYPE" , 0 );
            bindService( intent , playerConnection , Context.BIND_AUTO_CREATE );
        }

        if ( !cacheBound )
        {
            // The cache service binds with a plain intent; cacheConnection starts the sync task
            // once it connects.
            bindService( new Intent( this , AudioCacheService.class ) , cacheConnection , Context.BIND_AUTO_CREATE );
        }

        if ( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.ixtato.harmonizeunonov.broadcast.STATE_CHANGED" );
            filter.addAction( "com.ixtato.harmonizeunonov.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.ixtato.harmonizeunonov.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.ixtato.harmonizeunonov.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.ixtato.harmonizeunonov.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.ixtato.harmonizeunonov.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.ixtato.harmonizeunonov.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if ( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshControls();
    }

    /**
     * Saves an expandable list, cancels the cache sync, unbinds both services and unregisters the
     * receivers, mirroring onStart; trackTitleView and seekBar are cleared so their next use looks
     * them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if ( playlistExpandable )
        {
            // An expandable list is written out before the activity stops, unless the manager is
            // saving or expanding it.
            if ( !Audio612099_PlaylistManager.isSavingOrExpanding( this ) )
            {
                savePlaylistFile();
            }
        }

        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // bindPending also covers a bind whose connection has not arrived yet, which still has to
        // be unbound.
        if ( serviceBound || bindPending )
        {
            unbindService( playerConnection );
            serviceBound = false;
            bindPending = false;
        }

        if ( cacheBound )
        {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        if ( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // The refresh progress is collapsed; onRestart or the next broadcast decides whether it
        // comes back.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds the share text: the title with album, artist and year in parentheses, then the URI
     * for remote items, or the URI alone when there is no title. For example, title "Song", artist
     * "Band" and year "1999" give "Song (Band, 1999)"; the result is always wrapped in the
     * listening-to string.
     */
    private String buildTrackLabel( AudioItem ai )
    {
        String label = "";

        if ( ai != null )
        {
            String title = ai.title;
            if ( ( title != null ) && ( title.length() > 0 ) )
            {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;

                boolean hasAlbum = ( album != null ) && ( album.length() > 0 );
                boolean hasArtist = ( artist != null ) && ( artist.length() > 0 );
                boolean hasYear = ( year != null ) && ( year.length() > 0 );

                // Album/Artist/Year in parentheses
                if ( hasAlbum || hasArtist || hasYear  )
                {
                    String details = title + " (";
                    if ( hasAlbum )
                    {
                        details += album;
                        if ( hasArtist )
                        {
                            details += ", " + artist;
                        }
                        if ( hasYear )
                        {
                            details += ", " + year;
                        }
                    }
                    else if ( !hasArtist )
                    {
                        if ( hasYear )
                        {
                            details += year;
                        }
                    }
                    else
                    {
                        details += artist;
                        if ( hasYear )
                        {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }

                if ( ai.isRemote() )
                {
                    // A remote track's URI follows its title after a space.
                    label = ( title.length() > 0 ? title + " " : title ) + ai.uri;
                }
                else
                {
                    label = title;
                }
            }
            else
            {
                String uri = ai.uri;
                if ( ( uri != null ) && ( uri.length() > 0 ) )
                {
                    label = ai.uri;
                }
            }
        }

        return getString( R.string.listening_to , label );
    }

    /**
     * Android M added a run-time grant for writing system settings; older versions always allow
     * it.
     */
    private boolean canWriteSettings()
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            return Settings.System.canWrite( this );
        }

        return true;
    }

    /**
     * With dsColor -1, the active tint is the toolbar theme's text colour when that theme is set;
     * otherwise dsColor is used. The inactive tint comes from the theme's secondary text colour
     * and the active tint, or equals the active tint without a theme; it tints shuffle and repeat,
     * and the active tint the rest.
     */
    private void applyTheme( int dsColor )
    {
        if ( dsColor == -1 )
        {
            int toolbarResId = ThemeUtils.resolveResourceId( this , R.attr.toolbar_theme );
            if ( toolbarResId != 0 )
            {
                dsColor = ThemeUtils.getTextColor( ThemeUtils.obtainTheme( this , toolbarResId ) );
                activeColor = dsColor;
            }
        }
        else
        {
            activeColor = dsColor;
        }
        inactiveColor = activeColor;

        int toolbarResId = ThemeUtils.resolveResourceId( this , R.attr.toolbar_theme );
        if ( toolbarResId != 0 )
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.obtainTheme( this , toolbarResId ) , activeColor );
        }

        ImageView iv = ( ImageView ) findViewById( R.id.play );
        if ( iv != null )
        {
            iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        iv = ( ImageView ) findViewById( R.id.pause );
        if ( iv != null )
        {
            iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        TextView tv = ( TextView ) findViewById( R.id.track_title );
        if ( tv != null )
        {
            tv.setTextColor( activeColor );
        }

        tv = ( TextView ) findViewById( R.id.time_current );
        if ( tv != null )
        {
            tv.setTextColor( activeColor );
        }

        iv = ( ImageView ) findViewById( R.id.prev );
        if ( iv != null )
        {
            iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        iv = ( ImageView ) findViewById( R.id.next );
        if ( iv != null )
        {
            iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        iv = ( ImageView ) findViewById( R.id.indicator_shuffle );
        if ( iv != null )
        {
            iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        iv = ( ImageView ) findViewById( R.id.indicator_repeat );
        if ( iv != null )
        {
            iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        tv = ( TextView ) findViewById( R.id.time_total );
        if ( tv != null )
        {
            tv.setTextColor( activeColor );
        }

    }

    private void updatePlayButtons( boolean isActive )
    {
        // The pause button shows only while playback is active and the service plays this list; in
        // every other case play is shown.
        isActive = isActive && isPlayingThisPlaylist();

        if ( playButton == null )
        {
            playButton = ( ImageButton ) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            if ( isActive )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null )
        {
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            if ( isActive )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * The list is handed over through setCurrentPlaylist before the SAVE intent starts the
     * manager, with Audio612099_playlist.json as its file name.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent( "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.action.SAVE" , null , this , Audio612099_PlaylistManager.class );
        intent.putExtra( "com.ixtato.harmonizeunonov.PlaylistManager.extra.FILENAME" , "Audio612099_playlist.json" );
        Audio612099_PlaylistManager.setCurrentPlaylist( playlist );
        this.startService( intent );
    }

    private SharedPreferences getPlayerPrefs()
    {
        // Player preferences shared by every screen that uses this preference name; the shuffle
        // and repeat modes are kept here.
        return getSharedPreferences( "com.ixtato.harmonizeunonov.AudioActivity" , MODE_PRIVATE );
    }

    /**
     * Collapses the refresh item's action view and drops any pending request to show it.
     */
    private void hideRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            refreshMenuItem.collapseActionView();
        }
        startProgressOnReady = false;
    }

    /**
     * Sets the mode on this list and on the service's list, shuffling each on SHUFFLE; the
     * service's list is reshuffled only when its order differs from this list's or this list is
     * null, so one shared object is not shuffled twice. The mode is saved as PLAYLIST_MODE and a
     * non-empty message is toasted.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode , String message )
    {
        Playlist servicePlaylist = null;
        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }
        if ( audioService != null )
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                if ( playlist != null ? !servicePlaylist.hasSameOrder( playlist ) : true )
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon( mode );
        SharedPreferences prefs = getPlayerPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE" , mode.name() );
                editor.commit();
            }
        }

        if ( ( message != null ) && ( message.length() > 0 ))
        {
            showToast( message );
        }
    }

    /**
     * SHUFFLE tints the icon with the active colour; any other mode puts back the shuffle drawable
     * with the inactive tint.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode mode )
    {
        ImageButton iconView = ( ImageButton ) findViewById( R.id.indicator_shuffle );
        if ( iconView != null )
        {
            switch ( mode )
            {
                case SHUFFLE:
                {
                    iconView.setColorFilter(
                                                    activeColor,
                                                    PorterDuff.Mode.SRC_IN
                    );
                    break;
                }
                case SEQUENTIAL:
                default:
                {
                    iconView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    iconView.setColorFilter(
                                                    inactiveColor,
                                                    PorterDuff.Mode.SRC_IN
                    );
                    break;
                }
            }
        }
    }

    /**
     * The mode goes to the service and to this list, is saved as REPEAT_MODE and a non-empty
     * message is toasted.
     */
    private void setRepeatMode( Playlist.RepeatMode mode , String message )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( mode );
        }
        if ( playlist != null )
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon( mode );
        SharedPreferences prefs = getPlayerPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE" , mode.name() );
                editor.commit();
            }
        }

        if ( ( message != null ) && ( message.length() > 0 ))
        {
            showToast( message );
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both in the
     * active tint; OFF and any other mode show the repeat drawable in the inactive tint.
     */
    private void updateRepeatIcon( Playlist.RepeatMode mode )
    {
        ImageView iconView = ( ImageView ) findViewById( R.id.indicator_repeat );
        if ( iconView != null )
        {
            switch ( mode )
            {
                case ONE_TRACK:
                {
                    int drawableId = R.drawable.ic_repeat_one_black_24dp;
                    iconView.setImageDrawable(getResources().getDrawable( drawableId ) );
                    iconView.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
                }
                case ALL_TRACKS:
                {
                    int drawableId = R.drawable.ic_repeat_black_24dp;
                    iconView.setImageDrawable(getResources().getDrawable( drawableId ) );

                    iconView.setColorFilter(
                            ThemeUtils.resolveColor( this , R.attr.colorPrimary )
                    );
                    iconView.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
                }
                case OFF:
                default:
                {
                    int drawableId = R.drawable.ic_repeat_black_24dp;
                    iconView.setImageDrawable(getResources().getDrawable( drawableId ) );
                    iconView.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio612099_playlist.json with the age limit in milliseconds;
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylistFromFile( long ageThreshold )
    {
        Intent intent = new Intent( "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.action.LOAD" , null , this , Audio612099_PlaylistManager.class );
        intent.putExtra( "com.ixtato.harmonizeunonov.PlaylistManager.extra.FILENAME" , "Audio612099_playlist.json" );
        intent.putExtra( "com.ixtato.harmonizeunonov.PlaylistManager.extra.MAX_AGE_MILLISECS" , ageThreshold );
        this.startService( intent );
    }

    private void setCurrentTime( String time )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = ( TextView ) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText( time );
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; before that it sets
     * startProgressOnReady so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            refreshMenuItem.expandActionView();
            startProgressOnReady = false;
        }
        else
        {
            startProgressOnReady = true;
        }
    }

    /**
     * One listener gets both OK and Cancel and tells them apart by its which argument;
     * cancelListener covers dismissal by back or by a touch outside.
     */
    private void showConfirmDialog(
            String message ,
            DialogInterface.OnClickListener listener ,
            DialogInterface.OnCancelListener cancelListener
    )
    {
        Dialog ad = new android.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create();
        ad.show();
    }

    /**
     * Clears the task at once, then on the main thread removes the progress dialog, fills the info
     * fields and shows dialog 2. A real result adds the song title under the track title and a
     * block of status, listeners and bitrate; otherwise only the title and description are shown.
     */
    void showTrackInfo( final AudioItem ai , final PlaylistResult info )
    {
        infoTask = null;
        pendingTrack = null;

        if ( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( 3 );
                    String infoText;
                    // The result is compared with != against PlaylistResult.empty(), so only an
                    // object identical to what empty() returns counts as no info.
                    if ( ( info != null ) && ( info != PlaylistResult.empty() ) )
                    {
                        String separator = System.getProperty( "line.separator" );
                        // For a track "Radio" playing the song "Tune", the title becomes "Radio",
                        // two line separators, then "Tune".
                        trackInfoTitle = ( info.getSongTitle().length() > 0
                                           ? ( ai.title + separator + separator + info.getSongTitle() )
                                           : ai.title );

                        // A non-zero status shows as online and zero as offline.
                        int statusId = ( info.status != 0 )
                                       ? R.string.metadata_status_online
                                       : R.string.metadata_status_offline;

                        infoText = getString( statusId ) + separator + getString(
                                R.string.metadata_current_listeners ,
                                info.currentListeners ,
                                info.uniqueListeners
                        ) + separator + getString(
                                R.string.metadata_peak_listeners ,
                                info.peakListeners
                        ) + separator + getString(
                                R.string.metadata_max_listeners ,
                                info.maxListeners
                        ) + separator + getString(
                                R.string.metadata_bitrate ,
                                info.bitrate
                        );
                    }
                    else
                    {
                        trackInfoTitle = ai.title;
                        infoText = "";
                    }
                    // Artist, album and year are emptied so the dialog hides their rows, and the
                    // scroll starts at the top.
                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog( 2 );

                    isNewHtml( ai.uri );
                }
            });
        }
    }

    /**
     * Dialog 2 is removed, so that its next show builds it afresh for the new track.
     */
    void removeTrackInfoDialog()
    {
        removeDialog( 2 );
    }

    /**
     * The new track's info is shown from its top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The player preferences get the current shuffle and repeat modes where they hold none.
     */
    void buildPlaylistPrefsIfNeeded()
    {
        SharedPreferences prefs = getPlayerPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        if ( !prefs.contains( "PLAYLIST_MODE" ) )
        {
            editor.putString( "PLAYLIST_MODE" , getShuffleMode().name() );
        }
        if ( !prefs.contains( "REPEAT_MODE" ) )
        {
            editor.putString( "REPEAT_MODE" , getRepeatMode().name() );
        }
        editor.commit();
    }

    /**
     * One Toast object is reused for every message, with its text replaced before each show.
     */
    private void showToast( String message )
    {
        if ( ( message != null ) && ( message.length() > 0 ) )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this , "" , Toast.LENGTH_SHORT );
            }

            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Nothing happens until setCurrentTime or the blinker has found currentTimeView; then the
     * timer stops and the view is forced visible.
     */
    private void stopBlinking()
    {
        if ( blinkTimer != null )
        {
            if ( currentTimeView != null )
            {
                blinkTimer.stop();
                currentTimeView.setVisibility( View.VISIBLE );
            }
        }
    }

    /**
     * Gives the manager a list built by a fresh expander with this screen's name prefix, modes and
     * class name, then sends the resource array ids and asks it to save to
     * Audio612099_playlist.json after expanding; the refresh progress shows until a
     * PLAYLIST_EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "com.ixtato.harmonizeunonov.Audio612099.PlaylistManager.action.EXPAND" , null , getApplicationContext() , Audio612099_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.namePrefix = "Audio612099/playlist_1054475_612866_612099";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio612099_PlaylistManager.setCurrentPlaylist( expander.build() );
        intent.putExtra( "com.ixtato.harmonizeunonov.PlaylistManager.extra.FILES_RES_ID" , R.array.Audio612099_track_files );
        intent.putExtra( "com.ixtato.harmonizeunonov.PlaylistManager.extra.TITLES_RES_ID" , R.array.Audio612099_track_titles );
        intent.putExtra( "com.ixtato.harmonizeunonov.PlaylistManager.extra.DESCRIPTIONS_RES_ID" , R.array.Audio612099_track_descriptions );
        intent.putExtra( "com.ixtato.harmonizeunonov.PlaylistManager.extra.TRACK_TYPES_RES_ID" , R.array.Audio612099_track_types );
        intent.putExtra( "com.ixtato.harmonizeunonov.PlaylistManager.extra.FILENAME" , "Audio612099_playlist.json" );
        intent.putExtra( "com.ixtato.harmonizeunonov.PlaylistManager.extra.SAVE_AFTER_EXPANDING" , true );

        startService( intent );
        showRefreshAction();
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track.
    private void updateServicePlaylist( Playlist loaded )
    {
        if ( ( audioService != null ) && ( loaded != null ) )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.sync();
                // When the service's list differs from this screen's, the loaded list must still
                // be the same list, or nothing is handed over; the service's current track is then
                // looked up in it.
                if ( !servicePlaylist.isEqualTo( playlist ) )
                {
                    if ( !servicePlaylist.isSameList( loaded ) )
                    {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // If the service's index no longer points at the item it plays, that item is
                    // searched in the loaded list, first as an item and then by URI. For example,
                    // an item played at index 4 but found at index 2 makes 2 current; a miss
                    // leaves the index unchanged.
                    if ( ( currentTrack == -1 ) || !AudioItem.isSameTrack( servicePlaylist.get( currentTrack ) , audioService.getCurrentItem() ) )
                    {
                        AudioItem now_playing = audioService.getCurrentItem();
                        if ( now_playing != null )
                        {
                            currentTrack = loaded.indexOf( now_playing );
                            if ( currentTrack == -1 ) // Try to match on url
                            {
                                currentTrack = loaded.indexOfUri( now_playing.uri );
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    if ( loaded.isValidIndex( currentTrack ))
                    {
                        loaded.setCurrentIndex( currentTrack );
                    }
                }
                // The loaded list takes the service's playback state, even when the two lists are
                // equal.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist( loaded );
            audioService.retryCount = 0;
        }
    }

    /**
     * Creates the adapter on first use or gives it the new list, scrolls to the saved listIndex,
     * then handles autoplay.
     */
    private void refreshList()
    {
        if ( recyclerView == null ) return;

        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter( new PlaylistAdapter(
                                                                 this ,
                                                                 this,
                                                                 this,
                                                                 playlist ,
                                                                 R.layout.audio_list_row_audio612099
                                             )
            );
        }
        else
        {
            RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
            if ( rvAdapter != null )
            {
                ( ( PlaylistAdapter ) rvAdapter ).setPlaylist( playlist );
            }
        }

        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            int listIndex = prefs.getInt( "listIndex" , 0 );

            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( listIndex );
            }
        }

        if ( ( playlist != null ) && ( audioService != null ) )
        {
            // AutoPlayTrack plays when the service is stopped or paused on another list, and is
            // cleared either way; otherwise startPlaybackOnLoad plays track 0 under the same
            // conditions.
            if ( autoPlayTrack >= 0 )
            {
                boolean playingThisList = playlist.isSameList( audioService.getPlaylist() );
                // Autoplay never interrupts playback: a list that is playing, or this list paused,
                // is left alone.
                if (  audioService.isStopped()
                      || ( audioService.isPaused() && !playingThisList ) )
                {
                    playTrackAt( autoPlayTrack );
                }
                autoPlayTrack = -1;
            }
            else
            {
                if ( !startPlaybackOnLoad )
                {
                    return;
                }
                boolean playingThisList = playlist.isSameList( audioService.getPlaylist() );
                if (  audioService.isStopped()
                      || ( audioService.isPaused() && !playingThisList ) )
                {
                    playTrackAt( 0 );
                }
            }

            startPlaybackOnLoad = false;
        }
    }

    /**
     * Stores the request and row, then asks for storage write access, with a rationale dialog
     * first when Android says one is due; with access already granted it sets the sound at once
     * and clears the pending request. The ringtone type is the request code, which
     * onRequestPermissionsResult switches on.
     */
    private void requestRingtonePermission( int ringtoneType , int selection )
    {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = selection;

        if ( ContextCompat.checkSelfPermission( this , Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this , Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showConfirmDialog(
                        getString( R.string.file_save_permission_request ) ,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog , int which )
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(
                                                Audio612099.this ,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE} ,
                                                pendingRequestCode
                                        );
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        } ,
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions( this , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE} , pendingRequestCode );
            }
        }
        else
        {
            switch ( pendingRequestCode )
            {
                case 1: // ringtone
                {
                    setAsRingtone( pendingTrackIndex , RingtoneManager.TYPE_RINGTONE );
                    break;
                }
                case 2: // notification sounds
                {
                    setAsRingtone( pendingTrackIndex , RingtoneManager.TYPE_NOTIFICATION );
                    break;
                }
                case 3: // alarms
                {
                    setAsRingtone( pendingTrackIndex , RingtoneManager.TYPE_ALARM );
                    break;
                }
                default:
                {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK opens the system screen for this package's write-settings access with request code 50,
     * answered in onActivityResult; Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission( int ringtoneType , int selection )
    {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = selection;

        showConfirmDialog(
                getString( R.string.write_settings_permission_request ) ,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog , int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData( Uri.parse( "package:com.ixtato.harmonizeunonov" ) );
                                startActivityForResult( intent , 50 );
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                } ,
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Names a RingtoneManager type for messages; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName( int ringtoneType )
    {
        int id;
        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                id = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
            }
        }
        return getString( id );
    }

    /**
     * Needs mounted external storage, a valid row, a track that is not a live stream and, for
     * TYPE_RINGTONE only, a phone radio; SetRingtoneService then gets the item, the list's folder
     * and the type. Each failure shows a toast.
     */
    private void setAsRingtone( int selection , int ringtoneType )
    {
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            if ( playlist != null )
            {
                AudioItem ai = null;
                if ( playlist.isValidIndex( selection ) )
                {
                    ai = playlist.get( selection );
                }
                if ( ai != null )
                {
                    if ( ai.type.isLiveStream() )
                    {
                        Toast.makeText(
                                this,
                                getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else
                    {
                        boolean canRing = hasCellularRadio();
                        if ( canRing || ( ringtoneType != RingtoneManager.TYPE_RINGTONE ) )
                        {
                            Intent intent = new Intent( this , SetRingtoneService.class );
                            intent.putExtra( "com.ixtato.harmonizeunonov.SetRingtoneService.AUDIO_ITEM" , ai );
                            intent.putExtra( "com.ixtato.harmonizeunonov.SetRingtoneService.AUDIO_FOLDER" , playlist.folder );
                            intent.putExtra( "com.ixtato.harmonizeunonov.SetRingtoneService.RINGTONE_TYPE" , ringtoneType );
                            startService( intent );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Makes the row current; then, if the adapter has an item there and the service is bound,
     * hands the list to the service and starts it at that index.
     */
    private void playTrackAt( int position )
    {
        if ( playlist != null )
        {
            playlist.setCurrentIndex( position );
        }

        AudioItem ai = null;
        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
        if ( rvAdapter != null )
        {
            ai = ( AudioItem ) ( ( PlaylistAdapter ) rvAdapter ).getItem( position );
        }

        if ( ai != null )
        {
            if ( audioService == null ) return;

            audioService.setPlaylist( playlist );
            audioService.retryCount = 0;
            audioService.setAutoResume( false );
            Intent intent = new Intent( audioService.getPlayAction() , null , this , audioService.getClass() );
            intent.putExtra( "com.ixtato.harmonizeunonov.extra.TRACK_INDEX" , position );
            startService( intent );

            // Clearing the view makes refreshControls write the new now-playing text over the old
            // title.
            trackTitleView = null;

            // If the connection was lost, the play intent is also used to bind again, and
            // onServiceConnected refreshes the controls.
            if ( !serviceBound )
            {
                bindPending = true;
                bindService( intent, playerConnection , BIND_AUTO_CREATE );
            }
            else
            {
                refreshControls();
            }
        }
    }

    /**
     * statusText keeps the text even when the view is missing, so onSaveInstanceState can save it.
     */
    private void setTrackTitle( String track )
    {
        statusText = track;
        if ( trackTitleView == null )
        {
            trackTitleView = ( TextView ) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null )
        {
            trackTitleView.setText( track );
        }
    }

    private void setTotalTime( String totalTime )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = ( TextView ) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText( totalTime );
        }
    }

    /**
     * Rebuilds the seek bar, times, title and buttons: with no service or another list playing
     * everything resets to 0:00 and the no-track title; otherwise the bar range and position come
     * from the service, the progress loop runs while it plays, and touches seek.
     */
    private void refreshControls()
    {
        // seekBar is looked up on every call, since onStop clears it.
        seekBar = ( SeekBar ) findViewById( R.id.seekbar );
        if ( seekBar != null )
        {
            if ( audioService != null )
            {
                if ( !isPlayingThisPlaylist() )
                {
                    seekBar.setEnabled(false);
                    seekBar.setProgress( 0 );
                    updatePlayButtons( false );
                    setCurrentTime( "0:00" );
                    setTotalTime( "0:00" );
                    setTrackTitle( getString( R.string.no_track ) );
                    stopBlinking();

                    RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                    if ( rvAdapter != null )
                    {
                        rvAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    seekBar.setEnabled(true);
                    if ( audioService.hasCurrentTrack() )
                    {
                        seekBar.setMax( audioService.getDuration() );

                        // The now-playing text replaces the title only when none is shown or it is
                        // the no-track text, so an error or status message stays.
                        if ( ( trackTitleView == null )
                             || ( statusText == null )
                             || ( statusText.equals( getString( R.string.no_track ) ) )
                        )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }

                        int position = audioService.getPosition();
                        if ( position != -1 )
                        {
                            seekBar.setProgress( position );
                            String time = TimeFormat.format( position );
                            setCurrentTime( time );
                        }
                        else
                        {
                            seekBar.setProgress( 0 );
                            String time = "0:00";
                            setCurrentTime( time );
                        }

                        int duration = audioService.getDuration();
                        if ( duration != -1 )
                        {
                            String time = TimeFormat.format( duration );
                            setTotalTime( time );
                        }
                        else
                        {
                            String time = "0:00";
                            setTotalTime( time );
                        }

                        if ( audioService.isPlaying() )
                        {
                            seekBar.postDelayed( progressRunnable , 1000L );
                        }
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                    }

                    // Touch moves seek the service only while it plays this list, but the time
                    // label follows the drag in either case.
                    seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged( SeekBar bar , int arg1 , boolean isTouchEvent )
                        {
                            if ( isTouchEvent && ( audioService != null ) )
                            {
                                if ( isPlayingThisPlaylist() )
                                {
                                    audioService.seekTo( arg1 );
                                }
                                String time = TimeFormat.format( arg1 );
                                setCurrentTime( time );
                            }
                        }

                        @Override
                        public void onStartTrackingTouch( SeekBar bar )
                        {
                        }

                        @Override
                        public void onStopTrackingTouch( SeekBar bar )
                        {
                        }
                    });
                    updatePlayButtons( audioService.isPlaying() );
                }
            }
            else
            {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayButtons( false );
                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                stopBlinking();

                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if ( rvAdapter != null )
                {
                    rvAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none, plus the list's playback state and
     * current index, in this activity's own preferences, apart from the player preferences.
     */
    private void saveListPosition()
    {
        if ( layoutManager != null )
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( position == -1 )
            {
                position = 0;
            }

            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex" , position );

                    if ( playlist != null )
                    {
                        editor.putString( "playerState" , playlist.playbackState.name() );
                        editor.putInt( "currentTrack" , playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The REPEAT_MODE preference decides, giving OFF when unset; the list and service fallbacks
     * apply only when prefs is null, and a stored name that is no RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if ( prefs != null )
        {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString( "REPEAT_MODE" , Playlist.RepeatMode.OFF.name() )
            );
        }

        if ( mode == null )
        {
            if ( playlist != null )
            {
                mode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The PLAYLIST_MODE preference decides, giving SEQUENTIAL when unset; the fallbacks apply only
     * when prefs is null, and an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if ( prefs != null )
        {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString( "PLAYLIST_MODE" , Playlist.ShuffleMode.SEQUENTIAL.name() )
            );
        }

        if ( mode == null )
        {
            if ( playlist != null )
            {
                mode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * True only with a bound service whose list isSameList as this screen's.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ( audioService != null )
               && ( playlist != null )
               && playlist.isSameList( audioService.getPlaylist() );
    }

    /**
     * True for a non-null URL other than the one stored in lastBadHtml.
     */
    private boolean isNewHtml( String sourceURL )
    {
        return ( sourceURL != null )
               && !( sourceURL.equals( lastBadHtml ) );
    }

    /**
     * Returns true unless the TelephonyManager reports PHONE_TYPE_NONE; a missing TelephonyManager
     * also gives true.
     */
    private boolean hasCellularRadio ()
    {
        boolean canRing = true;

        TelephonyManager tm = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
        if ( tm != null )
        {
            if ( tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
            {
                canRing = false;
            }
        }

        return canRing;
    }
}
