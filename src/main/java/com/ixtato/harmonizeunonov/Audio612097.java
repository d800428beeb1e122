package com.ixtato.harmonizeunonov;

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
import android.content.res.Resources;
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

public class Audio612097 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Runs on a background thread over the playlist, reconciling each cache entry the cache
     * service tracks with the files on disk and with what the audio service is doing, and returns
     * whether any entry changed so onPostExecute can redraw the list. The owner field must be set
     * before execute, as cacheServiceConnection does, because doInBackground dereferences it
     * without a check.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Object>
    {
        @Override
        protected final Object doInBackground(Object... params)
        {
            Playlist playlist = owner.playlist;
            // dirty becomes the task's result; it stays false when there is no playlist or the
            // cache service is not bound yet, and onPostExecute then redraws nothing.
            boolean dirty = false;

            if (playlist != null && owner.audioCacheService != null)
            {
                // Both cache preferences are read once per run. With caching disabled every file
                // check below counts as missing, so pinned entries are unpinned and downloaded
                // entries are reset to NONE.
                boolean cacheEnabled = CachePrefs.isEnabled();
                boolean autoDownload = CachePrefs.isAutoCacheEnabled();

                if (owner.audioService != null)
                {
                    // playing is true only when the service holds this same list; otherwise
                    // currentItem is AudioItem.empty(), so matches() below is always handed an
                    // item object rather than null.
                    boolean playing = owner.playlist.isSameList(owner.audioService.getPlaylist());
                    AudioItem currentItem = playing ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    AudioItem item;
                    String url;
                    boolean current;

                    // The loop ends early once cancel(true) from onStop marks the task cancelled;
                    // entries already updated before that stay updated.
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        item = owner.playlist.get(index);
                        if (item == null) continue;

                        url = item.uri;
                        // current tells whether this row is the item the service is on, which
                        // decides below whether a PLAYING or STREAMING entry is stale.
                        current = item.matches(currentItem);

                        // Check for missing files in the app's cache.
                        if (owner.audioCacheService.isTracked(url))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);

                            // hasFile marks a pinned entry whose file should be in the cache
                            // folder; a missing file, or caching being switched off, unpins it
                            // with setPresent(url, false).
                            if (cacheItem.hasFile)
                            {
                                // Item is pinned so make sure its file still exists.
                                boolean exists = cacheEnabled && owner.hasCachedFile(cacheItem.fileName);
                                if (!exists)
                                {
                                    owner.audioCacheService.setPresent(url, false);
                                    dirty = true;
                                }
                            }
                            else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // If the downloaded file exists, pin it, otherwise reset its state.
                                boolean exists = cacheEnabled && owner.hasCachedFile(cacheItem.fileName);
                                if (exists)
                                {
                                    owner.audioCacheService.setPresent(url, true);
                                }
                                else
                                {
                                    owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }

                            // Only QUEUED entries are downloaded here, and only with auto-download
                            // on; live streams and items that are not downloadable stay queued.
                            CacheItem.CacheState state = cacheItem.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                // Download the item.
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    owner.audioCacheService.download(item.uri);
                                }
                            }
                            else
                            if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !current))
                            {
                                // This item is no longer playing or streaming.
                                owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // Update the current item's state if necessary.
                        if (playing && current)
                        {
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                    owner.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                else
                                    owner.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                dirty = true;
                            }
                            else
                            if (owner.audioService.isPaused())
                            {
                                owner.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
                else
                {
                    // The service is not running, so just check for missing files in the app's cache.

                    int count = owner.playlist.size();
                    // Without the audio service only the file checks run; entries needing no
                    // change reach a continue, so dirty is only set when an entry was unpinned,
                    // pinned or reset.
                    AudioItem item;
                    String url;

                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        item = owner.playlist.get(index);
                        if (item == null) continue;

                        url = item.uri;

                        if (owner.audioCacheService.isTracked(url))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);

                            if (cacheItem.hasFile)
                            {
                                // Item is pinned so make sure its file still exists.
                                boolean exists = cacheEnabled && owner.hasCachedFile(cacheItem.fileName);
                                if (!exists)
                                {
                                    owner.audioCacheService.setPresent(url, false);
                                }
                                else
                                {
                                    // File still exists, so no work to do.
                                    continue;
                                }
                            }
                            else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // If the downloaded file exists, pin it, otherwise reset its state.
                                boolean exists = cacheEnabled && owner.hasCachedFile(cacheItem.fileName);
                                if (exists)
                                {
                                    owner.audioCacheService.setPresent(url, true);
                                }
                                else
                                {
                                    owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            else
                            {
                                // No action taken.
                                continue;
                            }
                            // Reached only after an entry was unpinned, pinned or reset to NONE;
                            // both continue statements above skip this assignment.
                            dirty = true;
                        }
                    }
                }
            }

            return dirty;
        }

        /**
         * After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a cancelled
         * run never redraws the list.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean returned by doInBackground, which is never null, so
            // unboxing it in the condition below is sound.
            Boolean dirty = (Boolean)result;

            if (!isCancelled() && dirty && owner.recyclerView != null)
            {
                // notifyDataSetChanged redraws every row, since any row's cache state may have
                // changed during the run.
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Assigned by cacheServiceConnection right after construction and before execute;
         * doInBackground reads the playlist and both services through this reference.
         */
        Audio612097 owner;
    }

    /**
     * Handles the audio service's local broadcasts; every action is ignored unless the service is
     * playing this activity's own list, so events from another playlist leave these controls
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if (STATE_CHANGED.equals(action))
            {
                // The STATE extra must be present and name a PlaybackState constant, since valueOf
                // throws for a null or unknown name.
                String stateName = intent.getStringExtra(EXTRA_STATE);

                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                // While a track is being prepared the pause button shows, blinking stops and the
                // position display is reset to 0:00.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                // On stop the title is cleared, except when it is null or already shows the
                // no-track text, which then stays visible.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                // updatePlaybackUi re-reads duration and position from the service and restarts
                // the once-a-second seek bar updates.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                case Paused:
                    // Paused playback shows the play button and blinks the current time until a
                    // later state stops the blinking.
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;
                default:
                    break;
                }

                // Every state change redraws the list so the row marking the current track
                // follows; recyclerView is used without a check, relying on onCreate having set
                // it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if (POSITION_CHANGED.equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when absent, which moves the bar and the
                    // time text back to the start.
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else
            if (NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                // Empty or missing text is replaced with the no-track string; otherwise, when the
                // service is stopped and the title does not already read no-track, the text is
                // blanked, matching what the Stopped case does.
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else
            if (TRACK_CHANGED.equals(action))
            {
                // No code required at this point.
            }
            else
            if (AUDIO_ERROR.equals(action))
            {
                // An error message, when present, replaces the track title; a broadcast without
                // one changes nothing.
                String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts; both branches
     * take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (RINGTONE_SET.equals(action))
            {
            }
            else
            if (RINGTONE_ERROR.equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist becomes the
     * activity's list, a missing saved list triggers an expansion, and an expansion error stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (LOADED.equals(action))
            {
                // Computed against the old playlist before it is replaced: true when the service
                // exists and has no playlist or holds the same list, and false when the service is
                // unbound or is playing a different list, which is then left alone.
                boolean servicePlaylistUpdateNeeded = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)));
                // The modes are read from the player preferences before the swap, so the loaded
                // list takes the user's saved modes rather than whatever the file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through a static current playlist; null means
                // nothing usable arrived and the broadcast is ignored.
                Playlist loadedPlaylist = Audio612097_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist runs before refreshAdapter so the list already has the
                    // service's current track selected when its rows are drawn.
                    mergePlaylist(playlist);

                    refreshAdapter();
                    refreshIndicators();
                    // The loaded list is written back through the manager, which also registers it
                    // as the manager's current playlist.
                    savePlaylist();

                    if (servicePlaylistUpdateNeeded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Rebuilding the controls after a load restores the seek bar and title; the
                    // time blinks again if this list is paused in the service.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startTimeBlink();
                }
            }
            else
            if (NOT_LOADED.equals(action))
            {
                // Expand the playlist from resources
                expandPlaylist();
            }
            else
            if (EXPANDED.equals(action))
            {
                // Same hand-over as for LOADED, without saving, since the expand request asked the
                // manager to save after expanding, and without rebuilding the controls; the
                // refresh spinner is stopped even when no playlist came back.
                boolean servicePlaylistUpdateNeeded = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio612097_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);

                    refreshAdapter();
                    refreshIndicators();

                    if (servicePlaylistUpdateNeeded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshItem();
            }
            else
            if (SAVED.equals(action))
            {
            }
            else
            if (ERROR.equals(action))
            {
                // A missing status is ignored; a present one must name a PlaylistStatus constant
                // for valueOf. Only an expansion error has a visible effect, stopping the refresh
                // spinner, while load and save errors pass silently.
                String statusName = intent.getStringExtra(STATUS);
                if (statusName == null)
                    return;
                else
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The class list comes from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio612097_activity_title);
    }

    @Override
    public final void onTrackClick(int trackIndex)
    {
        // A negative index, such as a click that maps to no row, is ignored.
        if (trackIndex < 0) return;

        playTrack(trackIndex);
    }

    /**
     * Builds the per-track context menu: each item's group id names the action and its item id
     * carries the track index, which onContextItemSelected decodes. An invalid index, or no
     * playlist, leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // Set the context menu title to the selected track's title.
        AudioItem item = playlist.get(trackIndex);
        // titleResId is only set when the row has no item, giving the menu a generic header
        // instead of a track title.
        int titleResId = 0;
        if (item != null)
        {
            // A track info entry is only offered when the row holds an item, because the info path
            // needs the AudioItem.
            menu.setHeaderTitle(item.title);

            // Add item for Track Info.
            menu.add(TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
            titleResId = R.string.audio_context_menu_title;
        if (titleResId != 0)
            menu.setHeaderTitle(titleResId);

        // Only offer the ringtone item on devices with a telephony subsystem.
        if (ringtoneMenuEnabled && hasTelephony())
        {
            // Add item for Ringtone.
            menu.add(RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        // Add item for Notification Sound.
        if (notificationMenuEnabled)
        {
            menu.add(NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        // Add item for Alarm Sound.
        if (alarmMenuEnabled)
        {
            menu.add(ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled)
        {
            // Add item for Share.
            menu.add(SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the track index, set by onCreateTrackContextMenu; -1 marks an item not
        // built there, which goes to the superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(menuItem);

        // Group ids RINGTONE, NOTIFICATION and ALARM also serve as permission request codes, so
        // the ringtone paths below can be resumed from onRequestPermissionsResult.
        int groupId = menuItem.getGroupId();
        switch (groupId)
        {
        // The item is stored before showDialog because onPrepareDialog for GET_TRACK_INFO reads
        // pendingTrackInfoItem to start the metadata fetch.
        case TRACK_INFO:
            if (playlist != null)
            {
                AudioItem item = playlist.get(trackIndex);
                if (item != null)
                {
                    pendingTrackInfoItem = item;
                    showDialog(GET_TRACK_INFO);
                }
            }
            break;
        // Setting a ringtone needs two grants: system settings write access first, then storage
        // permission. Each request records the pending type and index so onActivityResult or
        // onRequestPermissionsResult can carry the request on.
        case RINGTONE:
            if (ringtoneMenuEnabled)
            {
                if (canWriteSettings())
                    requestRingtonePermission(RINGTONE, trackIndex);
                else
                    requestWriteSettingsPermission(RINGTONE, trackIndex);
            }
            break;
        case NOTIFICATION:
            if (notificationMenuEnabled)
            {
                if (canWriteSettings())
                    requestRingtonePermission(NOTIFICATION, trackIndex);
                else
                    requestWriteSettingsPermission(NOTIFICATION, trackIndex);
            }
            break;
        case ALARM:
            if (alarmMenuEnabled)
            {
                if (canWriteSettings())
                    requestRingtonePermission(ALARM, trackIndex);
                else
                    requestWriteSettingsPermission(ALARM, trackIndex);
            }
            break;
        case SHARE:
            if (shareMenuEnabled)
            {
                // The share text is the formatted now-playing text of the chosen track; if it
                // comes back empty, the app name is shared instead. Errors show a toast and the
                // event still counts as handled.
                Intent intent = null;
                String sharedText;
                if (playlist != null)
                {
                    AudioItem item = playlist.get(trackIndex);
                    if (item != null)
                    {
                        sharedText = formatNowPlayingText(item);
                        if (sharedText.length() == 0)
                        {
                            String appName = AppInfo.getAppName(this, appNameId);
                            sharedText = getString(R.string.listening_to, appName);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (intent != null)
                {
                    startActivity(intent);
                }
            }
            break;
        // Downloads the track and plays it once cached: a PendingIntent that would start
        // AudioService with a play request for this track is handed to the cache service, which is
        // reached directly when bound or through a start intent when not.
        case PLAY:
            if (playlist != null)
            {
                AudioItem item = playlist.get(trackIndex);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    // Download the item and play it once it is cached.
                    int id = IdGenerator.next();
                    PendingIntent autoPlayIntent = null;

                    // The local copy shadows the field so the extras below all come from the same
                    // playlist reference.
                    Playlist playlist = this.playlist;

                    String text = item.title;

                    // Start the service and load the playlist.
                    {
                        Intent i = new Intent(AUDIO_PLAY_INTENT, null, this, AudioService.class);

                        i.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        i.putExtra(EXTRA_PLAYER_TYPE, MEDIA_PLAYER);
                        if (playlist != null)
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        i.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio612097_PlaylistManager.getActionPrefix());
                        if (text != null && !text.isEmpty())
                            i.putExtra(EXTRA_TITLE, text);
                        // A second PendingIntent, which starts the playlist manager's load of the
                        // playlist file, travels inside the play request under its own extra.
                        Intent loadIntent = Audio612097_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        i.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, pendingLoadIntent);

                        autoPlayIntent = PendingIntent.getService(this, id, i, 0);
                        // When no PendingIntent is returned, the user is told the audio service
                        // cannot start and the menu event is still reported as handled.
                        if (autoPlayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }

                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(item.uri, /*force*/false, /*autoPlay*/true, autoPlayIntent);
                    }
                    else
                    {
                        Intent i = new Intent(AUDIO_CACHE_DOWNLOAD_INTENT, null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra(EXTRA_FROM_URI, item.uri);
                        i.putExtra(EXTRA_AUTOPLAY, true);
                        i.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                        startService(i);
                    }
                }
            }
            break;
        // Both group ids simply play the chosen track now.
        case PLAY_NEXT:
        case PLAY_SELECTED:
            {
                playTrack(trackIndex);
            }
            break;
        case PAUSE:
            // Pause and stop only act when the service holds this list and the chosen track is its
            // current one; autoResume is cleared so the service does not resume on its own.
            if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case STOP:
            if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case CACHE_RESTART:
            if (audioService != null && playlist != null)
            {
                // If the track is the current one, seek it back to the start;
                // either way its cached start position is reset to 0.
                boolean resetCurrentTrack = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                if (resetCurrentTrack)
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setPosition(playlist.uriAt(trackIndex), 0);
                }
                else
                if (audioCacheService != null)
                    audioCacheService.setPosition(playlist.uriAt(trackIndex), 0);
                // The list is redrawn whenever a position was reset, which is the current-track
                // case or any case with the cache service bound.
                if (resetCurrentTrack || audioCacheService != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        case CACHE_DOWNLOAD:
            if (playlist != null)
            {
                AudioItem item = playlist.get(trackIndex);
                // Live streams and items that are not downloadable are never queued for caching.
                // Without a bound cache service the download goes through a start intent with
                // autoplay off.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(item.uri);
                    }
                    else
                    {
                        Intent intent = new Intent(AUDIO_CACHE_DOWNLOAD_INTENT, null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, item.uri);
                        intent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(intent);
                    }
                }
            }
            break;
        case CACHE_CANCEL:
            // Cancelling needs the bound cache service; there is no intent fallback, so without it
            // the selection does nothing.
            if (playlist != null && audioCacheService != null)
            {
                AudioItem item = playlist.get(trackIndex);
                if (item != null)
                {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
            break;
        case CACHE_DELETE:
            if (playlist != null)
            {
                AudioItem item = playlist.get(trackIndex);
                if (item != null)
                {
                    // Deleting works with or without the binding, falling back to a delete intent
                    // naming the item's URI.
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCached(item.uri);
                    }
                    else
                    {
                        Intent intent = new Intent(AUDIO_CACHE_DELETE_INTENT, null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, item.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The broadcast manager is fetched before onStart runs, which registers all receivers
        // through it.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setTitleResource(R.string.Audio612097_activity_title);

        // The controls come from a ViewStub; NO_ID leaves the inflated root with the id from its
        // own layout, which applyColors later looks up as R.id.music_controls.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Buttons are looked up only when unset, and this activity handles clicks from all six
        // controls in onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // recyclerView is used without a null check here and throughout the class, so the content
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name id as not yet resolved; it is looked up once and reused for share
        // texts.
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was showing or a metadata fetch was under
        // way; it decides below whether a fresh playlist load is forced.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restoring the saved status text puts the previous title back on screen before any
            // broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
            trackInfoPending = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack defaults to -1; a non-negative index is played once the service
            // connects or the adapter is refreshed, and is then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // Three start paths: no manager playlist and an expandable one starts an asynchronous
        // load; no manager playlist and a fixed one is built here synchronously from resources; an
        // existing manager playlist keeps its state.
        if (!Audio612097_PlaylistManager.hasCurrentPlaylist(this))
        {
            // For an expandable list, loading a saved copy up to CACHE_AGE old avoids
            // re-expanding; a max age of 0 is passed while track info is involved.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio612097_track_types, R.array.Audio612097_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // Reload a fresh copy unless track info is being shown or fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? CACHE_AGE : 0L);
            }
            else
            {
                // A fixed list is built straight from the four resource arrays, takes the saved
                // modes and the activity's class name, and is shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.namePrefix = "Audio612097/playlist_1054475_612866_612097";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.load(this, R.array.Audio612097_track_files,
                        R.array.Audio612097_track_titles, R.array.Audio612097_track_descriptions,
                        R.array.Audio612097_track_types);
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start the expandable flags are recomputed; on a restore they already came
            // from the bundle.
            if (savedInstanceState == null)
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio612097_track_types, R.array.Audio612097_track_files);
            // If the manager is still expanding, the refresh spinner is shown, or queued until the
            // options menu exists.
            if (Audio612097_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is recorded when the display is available; it stays -1 otherwise.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected final void applyColors(int colorPrimary, int fcolor)
    {
        // colorPrimary == -1 means the color scheme of the application theme is used.
        if (colorPrimary != -1)
        {
            // The primary color paints the controls background; fcolor is passed on as the
            // foreground color, where -1 again means the toolbar theme's text color.
            controlsBackgroundColor = colorPrimary;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColors(fcolor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an action with its icon only when showShareItem is set;
        // otherwise it is removed from the menu.
        if (showShareItem)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);


        // The refresh item is kept only when the playlist can be refreshed. A spinner requested
        // before the menu existed, recorded in startProgressWhenReady, starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The shuffle and repeat submenus check the entry matching the saved mode each time the
        // menu opens, so changes made with the indicator buttons show up here.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int itemId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean obeyed = true;

        switch (item.getItemId())
        {
        case R.id.refresh:
            // The scroll position and playback state are saved before re-expanding, so
            // refreshAdapter can scroll back to the same row afterwards.
            savePlaybackState();
            expandPlaylist();
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            obeyed = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            obeyed = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                obeyed = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                obeyed = false;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                obeyed = false;
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.share:
            // The share text is built from the service's now-playing text, with a remote track's
            // URI appended. For example, now-playing text "Song" for a remote item gives the
            // listening_to text for "Song", a space and the URI. Without a current track in the
            // service, the playlist's current item is formatted instead, and the app name is the
            // last fallback.
            String sharedText = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String nowPlayingText = audioService.getNowPlayingText();

                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    sharedText = getString(R.string.listening_to, nowPlayingText);

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote())
                {
                    if (sharedText.length() > 0)
                        sharedText += " ";
                    sharedText += currentItem.uri;
                }
            }
            else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                sharedText = formatNowPlayingText(playlist.getCurrent());
            }

            if (sharedText.length() == 0)
            {
                String appName = AppInfo.getAppName(this, appNameId);
                sharedText = getString(R.string.listening_to, appName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
            startActivity(intent);
            break;
        default:
            obeyed = false;
        }

        return obeyed || (super.onOptionsItemSelected(item));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending info item is stored as a Parcelable so a fetch cut off by a restart is
        // started again in onCreate.
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);

        savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The dialog's scroll offset is only captured while it is showing; otherwise the key is
        // not written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            // Get the scroll position of the ScrollView.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Two managed dialogs are built here. The info dialog is created once and refreshed in
     * onPrepareDialog until removeDialog drops it; trackInfoView is kept so onPrepareDialog and
     * onSaveInstanceState can reach its views.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d = null;

        switch (id)
        {
        case SHOW_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                d = new android.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the info dialog by its button or by cancelling clears
                                // showingTrackInfo, so a later restart does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
        case GET_TRACK_INFO:
            {
                // An indeterminate progress dialog is shown while metadata is fetched.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling interrupts the running fetch, forgets the pending item and
                        // removes the dialog so the next request builds it afresh; when no task is
                        // recorded nothing is cleared.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO);
                        }
                    }
                });
                d = pd;
            }
            break;
        default:
            d = super.onCreateDialog(id);
            break;
        }

        return d;
    }

    /**
     * Fills or starts work for a managed dialog each time it is shown. The info dialog is filled
     * from the trackInfo fields; the progress dialog starts the metadata fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case SHOW_TRACK_INFO:
            {
                // The fields are only filled while the info dialog is meant to be showing and its
                // view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    break;
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                String title = trackInfoTitle;
                if (titleTextView != null)
                    titleTextView.setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider line and text together when it
                // has content, and hides all three when it does not.
                if (trackInfoArtist != null  && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null  && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null  && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Set the scroll position of the ScrollView.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog has laid out its content; it is only restored when a
                        // description is present.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
            break;
        case GET_TRACK_INFO:
            {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    // Live streams get their metadata from a LoadListener task on the stream URI,
                    // unless that URI equals lastBadHtml, in which case the dialog opens at once
                    // with PlaylistResult.empty().
                    if (item.type.isLiveStream())
                    {
                        // Remote stream: fetch its metadata unless its HTML is known to be bad.
                        if (isNewHtml(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            Audio612097LoadCallback listener = new Audio612097LoadCallback(this, item);
                            LoadListener loadTask = new LoadListener(listener);
                            trackInfoTask = loadTask;
                            loadTask.execute(new String[] { item.uri });
                            break;
                        }
                        showTrackInfoDialog(item, PlaylistResult.empty());
                    }
                    else
                    {
                        // Local track: read its metadata from the asset or file.
                        pendingTrackInfoItem = item;
                        Audio612097InfoListener listener = new Audio612097InfoListener(this, item);
                        String itemUrl;

                        // Asset tracks are opened through the AssetManager, prefixed by the
                        // playlist folder when one is set; for example folder "music" and URI
                        // "a.mp3" open "music/a.mp3".
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                itemUrl = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                    itemUrl = folder + "/" + itemUrl;
                                AssetFileDescriptor afd = getAssets().openFd(itemUrl);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // The fallback is posted instead of run inline because this runs
                                // inside onPrepareDialog for the same dialog.
                                if (handler != null) handler.post(new Audio612097FallbackRunnable(this, item));
                            }
                        }
                        else
                        {
                            // Tracks that are not assets are read by a FileMetadataTask on the
                            // item's URI.
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to fetch, so an error runnable is
                    // posted instead.
                    if (handler != null) handler.post(new Audio612097ErrorRunnable(this));
                }
            }
            break;
        }
    }

    private boolean isNewHtml(String sourceUrl)
    {
        // A null URI never counts as new; any other URI counts as new unless it equals
        // lastBadHtml.
        boolean isNew = sourceUrl != null && !sourceUrl.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Called when a metadata fetch finishes. The task state is cleared at once; the dialog swap is
     * posted to the handler, which was created with the activity on the main thread, so it runs
     * there whichever thread calls this.
     */
    void showTrackInfoDialog(final AudioItem item, final PlaylistResult result)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The order matters: the progress dialog goes first, the fields are filled and
                    // the scroll reset before showDialog, because onPrepareDialog reads them when
                    // the info dialog is shown.
                    removeDialog(GET_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, PlaylistResult result)
    {
        // PlaylistResult.empty() is compared by identity, so only that shared instance counts as the
        // empty result. Null does too.
        if (result != null && result != PlaylistResult.empty())
        {
            String lineSep = System.getProperty("line.separator");
            // With a result, the song title is put under the item title after a blank line; for
            // example item "Radio" and song "Tune" give "Radio", two line separators, then "Tune".
            if (result.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
            else
                trackInfoTitle = item.title;
            // The status block lists online or offline (online when status is non-zero), current
            // and unique listeners, peak, maximum and bitrate, one per line.
            trackInfoShoutcast =
                getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so those sections are hidden in the dialog;
        // the description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Formats a track as its title plus a bracketed list of album, artist and year joined by
     * commas, then appends the URI for remote items. For example, title "Song", artist "A", year
     * "Y" and no album give "Song (A, Y)". An item without a title uses its URI alone, and the
     * result is always wrapped in the listening_to string, even for a null item.
     */
    private String formatNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean bHasAlbum = album != null && album.length() > 0;
                boolean bHasArtist = artist != null && artist.length() > 0;
                boolean bHasYear = year != null && year.length() > 0;

                nowPlayingText = item.title;
                if (bHasAlbum || bHasArtist || bHasYear)
                {
                    String s = " (";
                    if (bHasAlbum)
                    {
                        s += album;
                        if (bHasArtist)
                            s += ", " + artist;
                        if (bHasYear)
                            s += ", " + year;
                    }
                    else
                    if (bHasArtist)
                    {
                        s += artist;
                        if (bHasYear)
                            s += ", " + year;
                    }
                    else
                    if (bHasYear)
                        s += year;
                    s += ")";
                    nowPlayingText += s;

                }
                if (item.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                    nowPlayingText = item.uri;
            }
        }
        String listeningTo = getString(R.string.listening_to, nowPlayingText);
        return listeningTo;
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when both the service and the playlist exist and the service holds the same
        // list.
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    private boolean hasCachedFile(String fileName)
    {
        // An empty or missing file name counts as not cached; otherwise the cache service builds
        // the path and the file must exist there.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    private void showToast(String messageText)
    {
        if (messageText != null && messageText.length() > 0)
        {
            // A single Toast is created once and reused, with its text replaced for each message;
            // empty messages are not shown.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for the ringtone type, the device has telephony; then it
     * hands the item, folder and type to SetRingtoneService. type must be one of the three
     * RingtoneManager types, because getRingtoneTypeName throws for any other.
     */
    private void setAsRingtone(int trackIndex, int type)
    {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                    playlist.get(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(EXTRA_AUDIO_ITEM, item);
                    intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                    intent.putExtra(EXTRA_RINGTONE_TYPE, type);
                    startService(intent);
                    return;
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by the which argument.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * type is a menu group id (RINGTONE, NOTIFICATION or ALARM) that also serves as the permission
     * request code, so onRequestPermissionsResult can map the answer back to a ringtone type.
     */
    private void requestRingtonePermission(final int type, int trackIndex)
    {
        // Save the intended ringtone.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        // If permission has already been granted, just execute the pending request.
        int fileSavePermissionResult = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
        if (fileSavePermissionResult != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, the user confirms first;
            // declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener positiveHandler = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            String[] permissions = new String[] { WRITE_EXTERNAL_STORAGE };
                            // The request code is pendingRingtoneType, recorded when this request
                            // began.
                            ActivityCompat.requestPermissions(Audio612097.this, permissions, pendingRingtoneType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), positiveHandler, cancelListener);
            }
            else
            {
                String[] permissions = new String[] { WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        }
        else
        {
            // With the permission already held, the group id is mapped to the RingtoneManager type
            // and the ringtone is set at once.
            switch (type)
            {
            case RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            // The request has been handled, so it's not pending any longer.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to grant system settings write access: confirming opens the system screen for
     * this app's package, and onActivityResult picks the request up under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener positiveHandler = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.ixtato.harmonizeunonov"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveHandler, cancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        // Request codes 1 to 3 map to the three ringtone types; an empty or denied result just
        // drops the request.
        case RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // The permission has been granted, perform what had been requested.
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Clear the pending ringtone.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case REQUEST_WRITE_SETTINGS:
            // Returning from the system screen, the grant is checked again; with both pending
            // values set, the flow continues to the storage permission step.
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
            break;
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private String getRingtoneTypeName(int type)
    {
        int resId = -1;
        // Only the three RingtoneManager types have a display name; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Reload the playlist if it can be expanded.
        if (playlistIsExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio612097_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(CACHE_AGE);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again from the preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent(AUDIO_START_INTENT, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, MEDIA_PLAYER);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service bind is guarded only by cacheServiceBound, which is set in
        // onServiceConnected.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Audio service broadcasts
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(STATE_CHANGED);
            intentFilter.addAction(NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(POSITION_CHANGED);
            intentFilter.addAction(TRACK_CHANGED);
            intentFilter.addAction(AUDIO_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Ringtone etc
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(RINGTONE_SET);
            intentFilter.addAction(RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Playlist Manager
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(LOADED);
            intentFilter.addAction(NOT_LOADED);
            intentFilter.addAction(SAVED);
            intentFilter.addAction(EXPANDED);
            intentFilter.addAction(ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // The controls are drawn now from whatever service state exists; onServiceConnected draws
        // them again once the service is bound.
        updatePlaybackUi();
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 there is no runtime settings-write grant, so writing is reported as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only a phone type of NONE
        // counts as no telephony.
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Scroll position and playback state are saved on every pause so a later refreshAdapter
        // can restore them.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onDestroy()
    {
        // A running metadata fetch is cancelled with interruption so it does not outlive the
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, so two writes
        // of the playlist file are not started together.
        if (playlistIsExpandable && !Audio612097_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A binding still waiting for its connection is unbound too, which is why
        // serviceBindRequested counts here.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title and seek bar views are dropped so they are looked up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // retainingInstance is set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void refreshIndicators()
    {
        // Set the shuffle and repeat mode indicators.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);

        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    private void updatePlaybackUi()
    {
        // The seek bar is looked up again on every call, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // When the service is playing this list, the bar is enabled and filled from the
            // service; otherwise everything is reset to 0:00 with the no-track title.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only taken from the service when no title view is cached, no
                    // status text is set, or it still reads no-track, so a title set by a
                    // broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition(); // May return -1 if unset.
                    String timeText;
                    // A position of -1 means unset and shows as 0 and "0:00"; likewise a duration
                    // of -1 shows "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        // seekProgressRunnable then reposts itself every second while the service
                        // is playing.
                        seekBar.postDelayed(seekProgressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when this list is in the service; the
                        // time text follows the drag whenever the service is bound.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // No code required here at this point.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // No code required here at this point.
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // With this list not in the service, the rows are redrawn so no row is marked as
                // current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String timeText)
    {
        // The time and title views are looked up lazily and cached in their fields.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void setTrackTitle(String text)
    {
        // statusText is kept even when the view is missing, so the title survives in the saved
        // state bundle.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        boolean handled = true;
        if (indicator != null)
        {
            // Sequential shows the shuffle icon in the dimmer indicator color; shuffle recolors it
            // with the full foreground color, keeping the drawable already set.
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                handled = false;
                break;
            }
            if (!handled)
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list, reshuffling for SHUFFLE,
     * then updates the indicator, saves the mode name in the player preferences and toasts the
     * feedback when given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioServicePlaylist = audioService != null ?
            audioService.getPlaylist() :
            null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // The service's list is only reshuffled when there is no activity list or its order
            // differs from the freshly shuffled activity list, so a shared list is not shuffled
            // twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true))
                audioServicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        boolean handled = true;
        if (indicator != null)
        {
            // OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the
            // repeat icon in the full foreground color.
            switch (repeatMode)
            {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                handled = false;
                break;
            }
            if (!handled)
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The new mode goes to the service and the activity's list, the indicator and the player
     * preferences, in that order; menu calls pass null feedback, so no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of the two buttons is visible: pause only while playing this activity's
        // list, play otherwise.
        boolean showPauseButton = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        switch (view.getId())
        {
        case R.id.play:
            if (audioService == null)
                break;
            {
                // Play first installs this playlist in the service, then starts it at the
                // playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, MEDIA_PLAYER);
                startService(intent);
            }
            break;
        case R.id.pause:
            if (audioService == null)
                break;
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.stop:
            if (audioService == null)
                break;
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.prev:
            // With this list in the service, previous and next are sent to the service; otherwise
            // only the list's current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.next:
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.indicator_shuffle:
            // The shuffle button toggles between sequential and shuffle and reports the new state
            // in a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            break;
        case R.id.indicator_repeat:
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            break;
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPlayerPrefs();

        // The saved name wins, with SEQUENTIAL when the key is missing; the playlist or service
        // fallbacks only run when the preferences are null. A stored name that is not a constant
        // makes valueOf throw.
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
            if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPlayerPrefs();

        // As for shuffle: the saved name wins and OFF is the default when the key is missing.
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else
            if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Dialog 2 is removed, so that its next show builds it afresh for the new track.
     */
    void removeTrackInfoDialog()
    {
        removeDialog(SHOW_TRACK_INFO);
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
        // Here the preferences are used without a null check, so getShuffleMode and getRepeatMode
        // read the same file and yield SEQUENTIAL and OFF for missing keys; only missing keys are
        // written.
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(PLAYLIST_MODE))
            editor.putString(PLAYLIST_MODE, getShuffleMode().name());
        if (!prefs.contains(REPEAT_MODE))
            editor.putString(REPEAT_MODE, getRepeatMode().name());
        editor.commit();
    }

    private SharedPreferences getPlayerPrefs()
    {
        // One private preferences file holds the shuffle and repeat mode names for every getter
        // and setter of the modes.
        return getSharedPreferences("com.ixtato.harmonizeunonov.AudioActivity", Context.MODE_PRIVATE);
    }

    private void startTimeBlink()
    {
        if (timeBlinkController != null)
            timeBlinkController.start();
    }

    private void stopTimeBlink()
    {
        // Stopping the blink also makes the time visible again, in case it stopped in its hidden
        // phase; nothing happens until the time view has been looked up.
        if (timeBlinkController != null && currentTimeView != null)
        {
            timeBlinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void playTrack(int trackIndex)
    {
        // The index is set on the playlist even when playback cannot start, so the chosen row
        // becomes current either way.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(trackIndex);

        // Playback needs both a row item from the adapter and the service; the playlist is
        // installed in the service first so the track index refers to it.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi take the new title from the
            // service.
            trackTitleView = null;
            // Without a binding, the play intent is also used to bind, and the controls refresh in
            // onServiceConnected; with one, they refresh now.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    @Override
    protected final boolean areAdsEnabled()
    {
        // Ads are enabled according to the static AdChecker, asked with the tag "none".
        return adGate.shouldShowAds(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds a playlist descriptor and stores it as the manager's current playlist before starting
     * the manager, which expands it from the four resource arrays and saves it. The spinner runs
     * until an EXPANDED broadcast or an expansion error hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(EXPAND_PLAYLIST_INTENT, null, this.getApplicationContext(), Audio612097_PlaylistManager.class);

        // Build the playlist description.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        String playlistId = "Audio612097/playlist_1054475_612866_612097";
        playlistExpander.namePrefix = playlistId;
        playlistExpander.type = Playlist.PlaylistType.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();

        // Submit the descriptor to the PlaylistManager.
        Audio612097_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio612097_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio612097_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio612097_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio612097_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);

        showRefreshItem();
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager answers with LOADED, or with NOT_LOADED when no saved copy newer than
        // maxAgeMillis exists, which then triggers an expansion.
        Intent intent = new Intent(LOAD_PLAYLIST_INTENT, null, this, Audio612097_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(SAVE_PLAYLIST_INTENT, null, this, Audio612097_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The manager saves its current playlist, so the activity's list is registered before the
        // service starts.
        Audio612097_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved, with -1 for an empty or unlaid list stored as
            // 0; refreshAdapter scrolls back to it.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;

            // These values go to the activity's own preferences, a different file from the player
            // preferences that hold the modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands a loaded or expanded playlist to the audio service, keeping the
     * service's current track selected in it.
     *
     * @param activePlaylist - the loaded playlist that will become active.
     */
    private void mergePlaylist(Playlist activePlaylist)
    {
        if (audioService != null && activePlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.sync();
                // When the service's list differs from the activity's list, the service's track is
                // looked up in the new one, unless the service holds a different list altogether,
                // in which case nothing is handed over.
                if (!currentPlaylist.isEqualTo(playlist))
                {
                    if (!currentPlaylist.isSameList(activePlaylist))
                        return;

                    // Find the service's current track in the active playlist.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // The service's index is kept when it still holds the service's current item;
                    // otherwise the item is searched in the new list, first by equality and then
                    // by URI. For example, with the service index at -1 and its current item at
                    // position 5 of the new list, position 5 becomes current.
                    if (trackIndex == -1 || !AudioItem.isSameTrack(currentPlaylist.get(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = activePlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = activePlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }

                    if (activePlaylist.isValidIndex(trackIndex))
                        activePlaylist.setCurrentIndex(trackIndex);
                }

                // The new list takes over the service's playback state before being installed in
                // the service.
                activePlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(activePlaylist);
            audioService.retryCount = 0;
        }
    }

    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once, with this activity as click and context menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio612097));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // The scroll position saved by savePlaybackState is restored, defaulting to the first
            // row.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            boolean samePlaylist = false;
            if (autoPlayTrack >= 0)
            {
                samePlaylist = playlist.isSameList(audioService.getPlaylist());

                // The && binds tighter than ||, so a track auto-plays when the service is stopped,
                // or when it is paused on another list; a list paused in the service is not
                // restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    // Play the track at autoPlayTrack.
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed after one attempt whether or not it played; without
                // the service it waits for onServiceConnected.
                autoPlayTrack = -1;
            }
            else
            if (autoPlayPending)
            {
                samePlaylist = playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    // Play the track at 0.
                    playTrack(0);
                }
            }
            else
                return;

            autoPlayPending = false;
        }
    }

    private void showRefreshItem()
    {
        // With no refresh item yet, the request is remembered and onCreateOptionsMenu starts the
        // spinner once the menu exists.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.collapseActionView();
        startProgressWhenReady = false;
    }

    /**
     * One AdChecker shared by all instances decides whether ads show.
     */
    private static AndromoActivity.AdChecker adGate = new AndromoActivity.AdChecker();

    private static boolean initialized = true;

    /**
     * -1 until onCreate resolves the app name resource id.
     */
    int appNameId = -1;

    /**
     * The same playlist file name is used by load, save, expand and the auto-play load intent.
     */
    private static final String PLAYLIST_FILENAME = "Audio612097_playlist.json";
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * The per-screen cache file is merged into the shared audio cache each time the cache service
     * connects.
     */
    private static final String SCREEN_CACHE_FILENAME = "Audio612097_cache.dat";
    /**
     * Keys under which the dialog, title and refresh state are kept in the saved state bundle.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String LAST_BAD7_HTML = "LastBad7Html";

    /**
     * Sent as the player type extra in every start and play intent built here.
     */
    private static final int MEDIA_PLAYER = 0;
    /**
     * Preference keys that hold the enum names of the shuffle and repeat modes.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String REPEAT_MODE = "REPEAT_MODE";

    private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private static final String AUDIO_PLAY_INTENT = "com.ixtato.harmonizeunonov.audio.action.PLAY";
    private static final String AUDIO_START_INTENT = "com.ixtato.harmonizeunonov.audio.action.START";
    private static final String AUDIO_CACHE_DOWNLOAD_INTENT = "com.ixtato.harmonizeunonov.AudioCache.action.DOWNLOAD";
    private static final String AUDIO_CACHE_DELETE_INTENT = "com.ixtato.harmonizeunonov.AudioCache.action.DELETE";
    private static final String EXPAND_PLAYLIST_INTENT = "com.ixtato.harmonizeunonov.Audio612097.PlaylistManager.action.EXPAND";
    private static final String LOAD_PLAYLIST_INTENT = "com.ixtato.harmonizeunonov.Audio612097.PlaylistManager.action.LOAD";
    private static final String SAVE_PLAYLIST_INTENT = "com.ixtato.harmonizeunonov.Audio612097.PlaylistManager.action.SAVE";

    private static final String EXTRA_TRACK_INDEX = "com.ixtato.harmonizeunonov.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ixtato.harmonizeunonov.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.ixtato.harmonizeunonov.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ixtato.harmonizeunonov.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.ixtato.harmonizeunonov.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixtato.harmonizeunonov.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FILENAME = "com.ixtato.harmonizeunonov.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtato.harmonizeunonov.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixtato.harmonizeunonov.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixtato.harmonizeunonov.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtato.harmonizeunonov.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtato.harmonizeunonov.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtato.harmonizeunonov.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FROM_URI = "com.ixtato.harmonizeunonov.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.ixtato.harmonizeunonov.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ixtato.harmonizeunonov.extra.AUTOPLAY_INTENT";

    private static final String LOADED = "com.ixtato.harmonizeunonov.Audio612097.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = "com.ixtato.harmonizeunonov.Audio612097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = "com.ixtato.harmonizeunonov.Audio612097.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = "com.ixtato.harmonizeunonov.Audio612097.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.ixtato.harmonizeunonov.Audio612097.PlaylistManager.broadcast.ERROR";
    private static final String STATUS = "com.ixtato.harmonizeunonov.PlaylistManager.extra.STATUS";

    private static final String STATE_CHANGED = "com.ixtato.harmonizeunonov.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "com.ixtato.harmonizeunonov.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED = "com.ixtato.harmonizeunonov.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED = "com.ixtato.harmonizeunonov.broadcast.TRACK_CHANGED";
    private static final String AUDIO_ERROR = "com.ixtato.harmonizeunonov.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.ixtato.harmonizeunonov.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.ixtato.harmonizeunonov.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixtato.harmonizeunonov.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixtato.harmonizeunonov.extra.ERROR_MESSAGE";

    private static final String RINGTONE_SET = "com.ixtato.harmonizeunonov.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.ixtato.harmonizeunonov.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.ixtato.harmonizeunonov.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.ixtato.harmonizeunonov.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.ixtato.harmonizeunonov.SetRingtoneService.RINGTONE_TYPE";

    // Context menu group ids (also used as permission request codes for 1-3):
    private static final int TRACK_INFO = 6;
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    private static final int PLAY = 11;
    private static final int PLAY_SELECTED = 15;
    private static final int PLAY_NEXT = 14;
    private static final int STOP = 17;
    private static final int PAUSE = 16;
    private static final int CACHE_RESTART = 18;
    private static final int CACHE_DOWNLOAD = 12;
    private static final int CACHE_CANCEL = 13;
    private static final int CACHE_DELETE = 19;

    /**
     * True from bindService until onStop, so onStart does not bind twice while a connection is
     * pending.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean showShareItem = false;

    private boolean timeVisible = false;

    private ArtLoader artLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean serviceBound = false;
    private CacheUpdateTask cacheUpdateTask;
    /**
     * -1 in both fields means no ringtone request is pending; onActivityResult only continues when
     * both are set.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set while a metadata fetch is pending or running and saved in the bundle, so a fetch
     * interrupted by a restart is resumed.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;

    private boolean playlistIsExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    private int controlsBackgroundColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * 1000 * 60 * 60 * 24 is 86,400,000 milliseconds, which fits in an int before being widened to
     * long.
     */
    private static final long CACHE_AGE = 1000 * 60 * 60 * 24; // One day.

    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    /**
     * -1 has all bits set, so the AND leaves 0xdfffffff; it stays that way unless applyThemeColors
     * finds a toolbar theme or receives a color.
     */
    private int foregroundColor = -1 & 0xdfffffff;
    private int indicatorColor = foregroundColor;

    /**
     * Managed dialog ids for showDialog, removeDialog and onCreateDialog; they are separate from
     * the menu group ids.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, distinct from the ringtone request codes
     * 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    // Blinks the current time while playback is paused.
    private BlinkController timeBlinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the time text between visible and invisible, so repeated runs make it
            // blink.
            if (currentTimeView != null)
            {
                if (timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private Runnable seekProgressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run copies the service position to the bar and reposts itself after a second
            // only while the service is playing, so the loop ends by itself after a pause or stop.
            if (audioService == null || seekBar == null)
                return;
            int position = audioService.getPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(this, 1000);
        }
    };

    /**
     * Created with the activity on the main thread, so runnables posted from metadata callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * A track index passed by the launching intent, -1 when there is none or after it has been
     * played.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection the controls are redrawn and the playlists reconciled: an empty service list
     * receives the activity's list, the same list makes the activity adopt the service's copy and
     * hand it to the adapter, and a different list leaves both alone. A pending auto-play is then
     * started and cleared.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startTimeBlink();

            // Initialize our playlist in the service.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else
                if (playlist.isSameList(serviceList))
                {
                    // Use the service's copy of the playlist.
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                if (autoPlayTrack >= 0)
                {
                    // Play the selected track.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                if (autoPlayPending)
                {
                    // Play the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The audio cache file is selected before the screen cache is merged into it, and both
            // happen before the cache check starts.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            audioCacheService.mergeCache(SCREEN_CACHE_FILENAME);

            // A new check runs on every connection; onStop cancels it.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.owner = Audio612097.this;
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            artLoader = null;
        }
    };

    /**
     * With -1 the foreground color is the toolbar theme's text color, when a toolbar theme is
     * defined; the indicator color is the theme's secondary text color derived from it. Both are
     * then applied to the buttons, times and indicators.
     */
    private void applyThemeColors(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0)
            {
                Resources.Theme toolbarTheme = ThemeUtils.obtainTheme(this, toolbarResId);
                primaryColor = ThemeUtils.getTextColor(toolbarTheme);
                foregroundColor = primaryColor;
            }
        }
        else
            foregroundColor = primaryColor;

        indicatorColor = foregroundColor;
        int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0)
        {
            Resources.Theme toolbarTheme = ThemeUtils.obtainTheme(this, toolbarResId);
            indicatorColor = ThemeUtils.getSecondaryTextColor(toolbarTheme, foregroundColor);
        }

        // Change color of play button.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

        // Change color of pause button.
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

        // Change color of track title.
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(foregroundColor);

        // Change color of current time.
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(foregroundColor);

        // Change color of previous.
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

        // Change color of next.
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

        // Change color of shuffle indicator.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        // Change color of repeat indicator.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        // Change color of total time.
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(foregroundColor);
    }
}
