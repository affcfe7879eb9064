/*
 * Runs one audio playlist screen: a RecyclerView of tracks with play, pause, stop, previous, next,
 * shuffle and repeat controls, a seek bar and a track info dialog. The playlist is either built
 * straight from resource arrays or, when expandable, obtained from a playlist manager service that
 * loads, expands and saves it and answers through broadcasts. onStart binds AudioService and
 * registers the receivers, and onStop undoes both, so service use happens between those two calls.
 * Playback commands go to the service as started intents, and the service's state broadcasts
 * update the controls only while it holds this same playlist. The playlist and audioService fields
 * are the state that the handlers, receivers and menu actions share.
 */
package com.ixnerio.ellamai;

import android.Manifest;
import android.app.Dialog;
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
import android.graphics.Bitmap;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Listens for clicks on the media controls itself, and receives row clicks and row context-menu
 * requests from PlaylistAdapter through its two listener interfaces, so every user action on the
 * screen ends up in one of this class's callbacks.
 */
public class Audio351577 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme is available
     * for this activity.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Set to true when a non-configuration instance is retained during recreation, and set back to
     * false in onPause.
     */
    private boolean retainingInstance;

    // Views and adapter
    protected RecyclerView recyclerView;
    /**
     * Kept so refreshList can scroll to the saved list position and savePlaybackState can read the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Overflow menu items
    private MenuItem refreshMenuItem;

    // Other values
    int appNameResId = -1;
    /**
     * A pending ringtone request: the code is 1 (ringtone), 2 (notification sound) or 3 (alarm
     * sound) and the value is the adapter index of the chosen track; -1 in both means nothing is
     * pending. They survive the trip through the write-settings screen and the storage permission
     * prompt, and are reset once the request finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    /**
     * Background color taken from the toolbar swatch and applied to the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Display rotation recorded in onCreate; stays -1 if no default display is returned.
     */
    private int lastRotation = -1;

    // Playlist loading state
    private boolean playlistExpandable;     // playlist must be expanded by the playlist manager
    private boolean playbackPending;        // start playing the first track once the service is connected
    /**
     * refreshPending and needRefresh are written to the saved instance state and read back in
     * onCreate, so a progress action that was running before recreation is shown again once
     * onCreateOptionsMenu has built the menu.
     */
    private boolean refreshPending;         // setup progress action when action items are ready
    private boolean needRefresh;            // an action item should be shown when action items are ready

    // Playlist variables
    private Playlist playlist;
    /**
     * Replaced in every onStart with the player type stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text shown in the track title view; setStatusText keeps it so that it can be saved in
     * the bundle and compared against the "no track" string in the service receiver.
     */
    private String statusText;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore serviceTask;

    // Handler and toast
    private Toast toast = null;

    // Colors
    private int defaultColor = 0xDFFFFFFF;
    /**
     * defaultColor tints the main controls and marks active modes; tintColor marks inactive
     * shuffle and repeat modes. applyToolbarColors recomputes both from the toolbar theme or from
     * a swatch title color.
     */
    private int tintColor = 0xDFFFFFFF;

    // Dialogs and alert dialogs
    private static final int DLG_TRACK_INFO = 2;
    /**
     * Managed dialog IDs passed to showDialog and removeDialog. DLG_GETTING_TRACK_INFO shows
     * progress while a task fetches data, and DLG_TRACK_INFO then shows the result built from the
     * trackInfo fields.
     */
    private static final int DLG_GETTING_TRACK_INFO = 3;

    // Track info dialog variables
    private View trackInfoView;             // store the current layout while the dialog is shown
    int trackInfoScrollY;                   // save the scroll position while the dialog is restarting
    /**
     * Text fields of the track info dialog. They are set on the main thread by the task callbacks,
     * drawn by onPrepareDialog, and written to the bundle so that a recreated dialog shows the
     * same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while a fetch is in progress. It is parcelled
     * into the saved state, and onCreate treats a restored value as a reason to reload the
     * playlist with a maximum age of zero.
     */
    AudioItem trackInfoItem;
    /**
     * Task currently fetching track info or stream metadata; cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back empty. isNewBadHtml compares against it
     * so that the same stream is not fetched again, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while DLG_TRACK_INFO should be filled in; set to true just before the dialog is shown,
     * and set to false by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    // Service broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Turns AudioService broadcasts into UI updates. Every action is ignored unless the
         * service is playing a playlist that isSamePlaylist as this one, so another screen's
         * playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The early return also covers the case where the service is not yet bound, because
            // isPlayingThisPlaylist is false while audioService is null.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.ixnerio.ellamai.broadcast.STATE_CHANGED".equals(action))
            {
                // Audio stream state change - update the play button icon to match the audio stream state
                String playbackStateName = intent.getStringExtra("com.ixnerio.ellamai.extra.STATE");
                intent.getIntExtra("com.ixnerio.ellamai.extra.PLAYER_TYPE", 0);

                // The extra must be the name of a PlaybackState constant; Enum.valueOf throws for
                // a null or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState)
                {
                    // A new track is loading: show its title, switch to the pause button, stop the
                    // time label from blinking and reset the position to zero before the first
                    // position update arrives.
                    case Preparing:
                        if (audioService != null)
                            setStatusText(audioService.getCurrentTitle());
                        // Passing true shows the pause button and hides the play button, as long
                        // as this playlist is the one playing.
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.reset();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // updateSeekBar reseeds the seek bar maximum, position and times from the
                        // service and restarts the one-second position updater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.reset();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Only the buttons and the blinker change here; the seek bar keeps its last
                    // position so that resuming continues from it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.pause();
                        break;

                    case Stopped:
                        // The seek bar is looked up again because onStop clears the field, and a
                        // Stopped broadcast can arrive before updateSeekBar has run.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.reset();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A status message other than the "no track" text is cleared when playback
                        // stops, so a stopped player does not keep showing the last title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setStatusText("");
                        break;

                    default:
                        break;
                }

                // Rows are rebound so that per-row playing indicators follow the new state;
                // recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixnerio.ellamai.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seek position change - update seek bar
                if (seekBar != null)
                {
                    // Defaults to 0 when the extra is missing, which moves the bar and the label
                    // back to the start.
                    int seekPosition = intent.getIntExtra("com.ixnerio.ellamai.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.ixnerio.ellamai.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Text to be displayed for the now playing item - update the now playing text view
                String nowPlayingText = intent.getStringExtra("com.ixnerio.ellamai.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked while the service is stopped and something other
                // than the "no track" text is showing. For example, with state Stopped and status
                // "Song A", an incoming "Song A" becomes "" and the label is cleared.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                else
                {
                    // A missing or empty text falls back to the "no track" string, which the
                    // Stopped case above then leaves in place.
                    nowPlayingText = getString(R.string.no_track);
                }

                setStatusText(nowPlayingText);
            }
            else if ("com.ixnerio.ellamai.broadcast.TRACK_CHANGED".equals(action))
            {
                // Current track has changed
            }
            else if ("com.ixnerio.ellamai.broadcast.ERROR".equals(action))
            {
                // Audio service error - display error message
                String errorMessage = intent.getStringExtra("com.ixnerio.ellamai.extra.ERROR_MESSAGE");
                // Without a message extra, the current status text stays as it is.
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }
    /**
     * Null whenever the receiver is not registered; onStart registers it only when null, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Cache service broadcast receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Cache broadcasts reach this receiver but change nothing on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache broadcasts are ignored
        }
    }

    // Set ringtone service broadcast receiver
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixnerio.ellamai.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.ixnerio.ellamai.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }
    /**
     * Registered in onStart and unregistered in onStop, following the same null-means-unregistered
     * rule as the other receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist manager service broadcast receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's results: a loaded or expanded playlist replaces the
         * screen's playlist, a missing saved playlist triggers an expansion, and an expansion
         * error ends the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Decided before the playlist field is replaced, so the service is compared against
            // the playlist the screen showed until now, not against the new one.
            boolean serviceActive = false;
            String action = intent.getAction();
            if ("com.ixnerio.ellamai.Audio351577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Playlist was loaded - update the list

                // The service takes over the loaded playlist if it has none or is playing a matching one
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    serviceActive = true;

                // Modes are read before the switch so that the new playlist keeps the user's
                // stored shuffle and repeat choice; if no preferences were available, the fallback
                // would still read them from the old playlist.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // The manager publishes its result through a static current-playlist slot rather
                // than in the intent, so a null here means nothing is available and the screen
                // keeps its old playlist.
                Playlist loadedPlaylist = Audio351577_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // setAudioPlaylist runs before refreshList so that the new playlist's current
                    // index already points at the service's current track when the rows are bound.
                    setAudioPlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();
                    // Only when the service held no playlist or held one matching the old playlist
                    // does it take over this instance, restarting from index 0 as its start index.
                    if (serviceActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Reseeds the seek bar because the service may now hold this playlist; a
                    // paused service also stops the blinking time label.
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.pause();
                    }
                }
            }
            else if ("com.ixnerio.ellamai.Audio351577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No playlist was loaded - expand the playlist and save the expanded version
                expandPlaylist();
            }
            else if ("com.ixnerio.ellamai.Audio351577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Playlist was expanded - update the list

                // The service takes over the expanded playlist if it has none or is playing a matching one
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    serviceActive = true;

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio351577_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    setAudioPlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Unlike the loaded case, nothing is saved here; the expand request already
                    // asks the manager to save after expanding.
                    if (serviceActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The expansion has finished, so the refresh progress shown by expandPlaylist is
                // collapsed whether or not a playlist was returned.
                hideRefreshButton();
            }
            else if ("com.ixnerio.ellamai.Audio351577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Playlist was saved - do nothing
            }
            else if ("com.ixnerio.ellamai.Audio351577.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Error while loading, saving, or expanding the playlist
                String playlistManagerStatus = intent.getStringExtra("com.ixnerio.ellamai.PlaylistManager.extra.STATUS");
                if (playlistManagerStatus != null)
                {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistManagerStatus);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only a failed expansion ends the refresh progress; load and save errors
                        // leave the screen as it is.
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Follows the same registration rule as the other receivers: null while unregistered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    //region Audio cache service items
    private AudioCacheSyncTask cacheSyncTask;
    /**
     * cacheServiceBound and audioCacheService are set by cacheConnection; while audioCacheService
     * is null, cache actions fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    //endregion

    //region Audio service items
    private boolean serviceBound = false;
    /**
     * Set to true when bindService is called, and set back to false only in onStop; together with
     * serviceBound it keeps onStart from binding twice.
     */
    private boolean serviceBinding = false;
    /**
     * Bound service instance; null before the connection completes and after onDestroy, which is
     * why nearly every use is null-checked.
     */
    private AudioService audioService;
    //endregion

    //region Context menu options
    private boolean contextRingtoneEnabled = true;
    /**
     * Each flag controls whether its context-menu entry is added and whether a selection of that
     * entry does anything. shareMenuEnabled decides whether the toolbar share action is kept.
     */
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    //endregion

    //region Menu resource IDs
    private static final int MENU_GROUP_TRACK_INFO = 6;
    //endregion

    //region Media controller items
    private SeekBar seekBar;
    /**
     * View references are looked up lazily and cached; onStop clears titleView and seekBar so that
     * they are looked up again after the activity restarts.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * The play and pause buttons share one spot: updatePlayPauseButtons always shows exactly one
     * of the two.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    //endregion

    //region Handler for updating the seekbar
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from task callbacks
     * run on the UI thread, where dialogs and fields can be changed.
     */
    private final Handler handler = new Handler();
    /**
     * The runnable alternates the current-time label between visible and invisible, so repeated
     * runs make the label blink. The receivers call blinker.pause when playback pauses and
     * blinker.reset, forcing the label visible, when it prepares, plays or stops.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after each run, so consecutive runs alternate: a run with the
                // flag false hides the label, and the next run shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reschedules itself every 1000 ms while the service is playing and stops by itself when
     * playback stops or when onStop has cleared seekBar.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The loop ends here once onStop has cleared seekBar or the service is gone, because
            // nothing reposts the runnable after this return.
            if (audioService == null || seekBar == null)
                return;
            int position = audioService.getPosition();
            // A position of -1 from the service is passed straight to the seek bar, while the
            // label shows 0:00 instead of a formatted time.
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Posted on the seek bar's own queue, so the next update runs on the UI thread one
            // second later.
            if (audioService.isPlaying())
                seekBar.postDelayed(positionUpdater, 1000);
        }
    };
    //endregion

    //region bindService connection callbacks
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Completes the binding started in onStart or playTrackAt: stores the service, reseeds the
        // controls, reconciles the service's playlist with this screen's, and starts any pending
        // playback.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through a reference, and the result is used directly,
            // so the binder must belong to AudioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            // A paused service stops the time label from blinking straight away instead of waiting
            // for a state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.pause();
            }

            // Give the service this playlist if it has none, or adopt the service's instance if the playlists match
            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this screen's playlist but
                // does not auto-play it; playback starts only on a user action.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist))
                {
                    // Playlists match - ensure that playlist instance is used and starting index is zero
                    playlist = audioServicePlaylist;
                    // After adopting the service's instance, the activity and the service share
                    // one Playlist object, so index and mode changes made on either side are seen
                    // by both. The adapter is switched to that same instance.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioServicePlaylist);
                }

                // Start playback if needed
                if (playbackPending)
                {
                    // Playback that was requested before the service connected starts from the
                    // first track, and the flag is cleared so that it starts only once.
                    playTrackAt(0);
                    playbackPending = false;
                }

            }

            // The icons are refreshed here because getShuffleMode and getRepeatMode can fall back
            // to the service's values, which only become available once connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * When connected, the cache service is told to use the cache file for this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchCache("Audio351577_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            // Dropping the cache service also drops serviceTask.
            serviceTask = null;
        }
    };
    //endregion

    //region Playlist adapter listener interfaces
    @Override
    public void onItemClick(int adapterPosition)
    {
        // Play requested item
        if (adapterPosition < 0)
            return;
        // Position -1, as reported for a row that is no longer in the adapter, is rejected by the
        // check above.
        playTrackAt(adapterPosition);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The item ID of each entry is the adapter position,
     * so onContextItemSelected can find the track again, and the group ID selects the action: 6
     * for track info, 1 for ringtone, 2 for notification sound, 3 for alarm and 4 for share.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int adapterPosition)
    {
        // No menu is built for an invalid index, so a long-press on a stale row shows nothing.
        if (playlist == null || !playlist.isValidIndex(adapterPosition))
            return;

        AudioItem item = playlist.getItem(adapterPosition);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists; otherwise the header falls back to
            // a generic title.
            menu.add(MENU_GROUP_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices reporting a phone type; notification and
        // alarm sounds are offered without that check.
        if (contextRingtoneEnabled && hasPhoneService())
            menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
        if (contextNotificationEnabled)
            menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
        if (contextAlarmEnabled)
            menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
        if (contextShareEnabled)
            menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
    }
    //endregion

    //region BaseActivity methods
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio351577_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent is reachable only when the "material" theme is available for this activity.
        return themeChecker.isThemeAvailable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    //endregion

    //region AndromoActivity methods
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the permission is now granted, the stored request continues to the storage permission
        // check; otherwise it is dropped.
        if (requestCode == 50)
        {
            // Start SetRingtoneService if able to write settings
            if (canWriteSettings())
            {
                // Both values must still be set; a cancel path that already cleared them makes the
                // return from settings do nothing.
                if (pendingRequestCode != -1 && pendingRequestValue != -1)
                    requestRingtonePermission(pendingRequestCode, pendingRequestValue);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the media control buttons by view ID. Play, pause and stop go to the service as
     * started intents; previous and next go to the service only when it is playing this playlist,
     * and otherwise just move the local selection.
     */
    @Override
    public void onClick(View view)
    {
        // Handle clicks for all the controls
        if (view == null)
            return;

        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            // Send intent to play the current track
            if (audioService != null)
            {
                // The service takes this playlist before every play, so pressing play on this
                // screen replaces whatever another screen was playing.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index travels in the intent; without a playlist, index 0 is sent.
                intent.putExtra("com.ixnerio.ellamai.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.ixnerio.ellamai.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            // Send intent to pause (or resume) the selected location
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            // Send intent to stop the current track and reset the audio service
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // If this playlist is current, send intent to go to the previous track
            if (isPlayingThisPlaylist())
            {
                // isPlayingThisPlaylist being true guarantees that audioService is non-null here.
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // This playlist is not current - set the current track to the previous track and refresh the list
                playlist.previousTrack();
                // The service is not told about this local move; the new index only takes effect
                // when this playlist is later handed to the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            // If this playlist is current, send intent to advance to the next track
            if (isPlayingThisPlaylist())
            {
                // The local advance uses AdvanceReason.MANUAL, so the playlist's shuffle and
                // repeat rules apply as they would for a user skip.
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // This playlist is not current - set the current track to the next track and refresh the list
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Select the next shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                // Shuffle toggles between the two modes; setShuffleMode also reshuffles, persists
                // the mode and shows the toast.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Select the next repeat mode
            switch (getRepeatMode())
            {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
                // mode.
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
        }
    }

    /**
     * Dispatches context-menu selections by group ID, using the item ID as the playlist index.
     * Groups 1 to 4 and 6 come from onCreateContextMenu; groups 11 to 19 are cache and playback
     * actions. An ID of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        // The group ID picks the action, and the item ID set in onCreateContextMenu is the row's
        // adapter position.
        switch (item.getGroupId())
        {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        selectedItem.kind.isLive();
                        // The item is stored before showDialog, because onPrepareDialog for
                        // DLG_GETTING_TRACK_INFO reads trackInfoItem to start the fetch.
                        trackInfoItem = selectedItem;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Setting a sound needs the system write-settings permission first and then storage
            // access; when write access is missing, the request goes to the settings screen and
            // resumes in onActivityResult.
            case 1:     // Set ringtone
                if (!contextRingtoneEnabled)
                {
                    return true;
                }

                // Write settings permission is needed to set a Ringtone
                if (canWriteSettings())
                    requestRingtonePermission(1, index);
                else
                    requestWriteSettingsPermission(1, index);
                // The selection counts as handled even when the feature is disabled, so the
                // superclass never sees these groups.
                return true;

            case 2:     // Set notification sound
                if (!contextNotificationEnabled)
                {
                    return true;
                }

                // Write settings permission is needed to set a notification sound
                if (canWriteSettings())
                    requestRingtonePermission(2, index);
                else
                    requestWriteSettingsPermission(2, index);
                return true;

            case 3:     // Set alarm sound
                if (!contextAlarmEnabled)
                {
                    return true;
                }

                // Write settings permission is needed to set an alarm sound
                if (canWriteSettings())
                    requestRingtonePermission(3, index);
                else
                    requestWriteSettingsPermission(3, index);
                return true;

            case 4:     // Share track
                if (!contextShareEnabled)
                {
                    return true;
                }

                // Shares the track's "listening to" text as plain text; if describeItem returns an
                // empty string, the app title is used instead.
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        String description = describeItem(selectedItem);

                        // describeItem returns an empty string only when the item has neither a
                        // title nor a URI.
                        if (description.length() == 0)
                            description = getString(R.string.listening_to, AppUtils.getAppTitle(this, appNameResId));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, description);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                }
                return true;

            // Only streamable, non-live tracks are cached; the last download argument, and
            // AUTOPLAY in the intent, make playback start once the file is ready.
            case 11:    // Cache and play file
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        if (selectedItem.isStreamable() && !selectedItem.kind.isLive())
                        {
                            // Calls the bound cache service directly when available; otherwise the
                            // cache service is started with a DOWNLOAD intent so that the request
                            // is not lost.
                            if (audioCacheService != null)
                            {
                                // Start download task directly
                                audioCacheService.downloadFile(selectedItem.uri, false, true);
                            }
                            else
                            {
                                // Initialize download task in the cache service
                                Intent intent2 = new Intent("com.ixnerio.ellamai.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.ixnerio.ellamai.extra.FROM_URI", selectedItem.uri);
                                intent2.putExtra("com.ixnerio.ellamai.extra.AUTOPLAY", true);
                                startService(intent2);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                return true;

            // Same as the case above but without autoplay, so the file is only downloaded.
            case 12:    // Cache file if needed
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        if (selectedItem.isStreamable() && !selectedItem.kind.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                // Start the download task directly
                                audioCacheService.downloadFile(selectedItem.uri, false, false);
                            }
                            else
                            {
                                // Initialize download task in the cache service
                                Intent intent2 = new Intent("com.ixnerio.ellamai.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.ixnerio.ellamai.extra.FROM_URI", selectedItem.uri);
                                intent2.putExtra("com.ixnerio.ellamai.extra.AUTOPLAY", false);
                                startService(intent2);
                            }
                        }
                    }
                }
                return true;

            case 13:    // Cancel cache download
                // Cancelling needs a bound cache service; without one the selection is just
                // consumed.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;

            // Both entries play the same index; whether the cached or online copy is used is left
            // to the service.
            case 14:    // Play from cache
            case 15:    // Play online
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:    // Pause playback
                if (audioService != null && playlist != null)
                {
                    // Pausing applies only when the service is playing this playlist and the index
                    // is playable, so a menu on another screen's track cannot pause unrelated
                    // playback.
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // startIndex is reset and auto-play turned off before the pause is sent,
                    // matching what every other command sent from this screen does.
                    if (playingThis && playlist.canPlayAt(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent2);
                        return true;
                    }
                }
                return true;

            case 17:    // Stop playback
                if (audioService != null && playlist != null)
                {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThis && playlist.canPlayAt(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent2);
                        return true;
                    }
                }
                return true;

            // Rewinds a track to zero. For the track that is playing, the service seeks and the
            // cached progress is cleared; for any other track, only the cached progress is
            // cleared, and that needs a bound cache service.
            case 18:    // Reset playback position
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThis && playlist.canPlayAt(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUriAt(index), 0);
                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUriAt(index), 0);
                        reset = true;
                    }
                    // Rows are rebound only when something was reset, so stored progress
                    // indicators show zero.
                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case 19:    // Delete cache file
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        // Deletes through the bound cache service when available; otherwise a
                        // DELETE intent starts the cache service to do it.
                        if (audioCacheService != null)
                        {
                            // Cause the file to be deleted
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else
                        {
                            // Initialize the delete task in the cache service
                            Intent intent2 = new Intent("com.ixnerio.ellamai.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.ixnerio.ellamai.extra.FROM_URI", selectedItem.uri);
                            startService(intent2);
                        }
                    }
                }
                return true;
        }
        // Reached for groups not handled above, letting the superclass process them.
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen, then picks where the playlist comes from: if the manager is already
     * loading, the screen waits for its broadcast; an expandable playlist is requested from the
     * manager; otherwise the playlist is built directly from resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio351577_activity_title);

        // Inflate the floating action controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub exists only on the first inflation; once inflated it is replaced in the
        // hierarchy, so findViewById returns null.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever ID the inflated controls layout declares instead of assigning a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            // If inflation yields nothing, the stub is hidden so that no empty space is left.
            if (controls == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons already cached from an earlier call are kept; the others get this activity as
        // their click listener, and any missing from the layout are skipped.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is treated as fixed size, so changes to its contents do not relayout the
        // RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value of -1 means unset; the default set here is later passed to AppUtils.getAppTitle
        // for the share fallback text.
        if (appNameResId == -1)
            appNameResId = AppUtils.getDefaultIcon(this);
        // True when a track info dialog was showing or being fetched before recreation; it forces
        // the playlist load below to use a maximum age of zero.
        boolean playlistManagerNotLoading = false;

        // The keys read here match the ones written in onSaveInstanceState; a fresh start skips
        // this block and keeps the field defaults.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            playlistManagerNotLoading = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                playlistManagerNotLoading = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown straight away, before the service connects and
            // sends its own.
            if (statusText != null)
                setStatusText(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so playback requested before recreation is not resumed
        // automatically.
        playbackPending = false;
        // A load or expansion already in progress will report through PlaylistManagerReceiver, so
        // no new request is sent. Expandability is computed only on a fresh start because after
        // recreation it was restored from the bundle.
        if (Audio351577_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio351577_track_types, R.array.Audio351577_track_files);
                needRefresh = playlistExpandable;
            }
            // An ongoing expansion shows the refresh progress; if the menu does not exist yet, the
            // request is deferred through refreshPending.
            if (Audio351577_PlaylistManager.isExpanding(this))
                showRefreshButton();
        }
        else
        {
            // Expandable means the track resources must be expanded by the manager, so the list
            // stays empty until the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast arrives.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio351577_track_types, R.array.Audio351577_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                // Load the playlist with a maximum age of zero while track info is shown or being fetched, else one day
                loadPlaylist(!showingTrackInfo && !playlistManagerNotLoading ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the file, title,
                // description and type arrays, using the same asset folder that the track info
                // task later prefixes to local file names.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Audio351577/playlist_823037_702461_351577";
                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio351577_track_files,
                        R.array.Audio351577_track_titles, R.array.Audio351577_track_descriptions,
                        R.array.Audio351577_track_types);
                // AUTOMATIC source, the stored modes and this class's name make this playlist
                // compare the same way as the ones the manager builds in expandPlaylist.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the content ad
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyToolbarColors to take the text color from the toolbar theme, since no
        // swatch color exists yet.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs. The track info dialog's view is kept in trackInfoView so
     * that onPrepareDialog can fill it on every showing; the progress dialog's cancel stops the
     * fetch task.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId)
        {
            case DLG_TRACK_INFO:
                // Create layout with item data and return immediately
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Dismissing with OK or by cancelling clears showingTrackInfo, so a later
                // recreation does not show the dialog again.
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) { showingTrackInfo = false; } }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) { showingTrackInfo = false; } }).
                        create();
                return dialog;

            case DLG_GETTING_TRACK_INFO:
                // Build the progress dialog
                ProgressDialog progressDialog;
                // Indeterminate because the tasks report no progress, only a final result.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the task and removing the dialog happen only when a task exists; the
                // cancel also drops trackInfoItem so that a recreated activity does not restart
                // the fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog discards the managed instance, so the next showDialog
                            // creates a fresh dialog and onPrepareDialog starts a new fetch.
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

        }
        // Any other ID is left to the superclass.
        return super.onCreateDialog(dialogId);
    }

    /**
     * Inflates the options menu and trims it to the current state: the share action is kept and
     * always shown as an action only when sharing is enabled, and the refresh action exists only
     * for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is stored only when refresh applies; showRefreshButton and
        // hideRefreshButton act on the item only while it is non-null.
        if (needRefresh)
        {
            // A progress display requested before the menu existed is applied here.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Show the progress action now instead of when the list was being expanded
            if (refreshPending)
                showRefreshButton();
        }
        else
        {
            // Clearing the field makes later show and hide calls only update refreshPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The delayed ad is attached to the same content layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track info fetch and drops the service reference, so callbacks that run
     * after this find no item and no service.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles options menu selections. Refresh saves the list state and re-expands; the repeat
     * entries apply only when a playlist exists; share builds text from what the service is
     * playing or from the current list item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent;
        String description;

        switch (item.getItemId())
        {
            // No navigation is done here; the entry only shows a "no current track" message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Reexpand the playlist, storing the list position and playback state first
                savePlaybackState();
                // The list position and playback state are stored first so that refreshList can
                // restore the position once the expanded playlist arrives.
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Set repeat mode to repeat all tracks
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                // Set repeat mode to turn off
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Set repeat mode to repeat the current track only
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // While the service has a track prepared, the shared text is "listening to" plus its
            // title, followed by the item URI for online items; otherwise the selected list item
            // is described. Either way, an empty result becomes "listening to" the app title.
            case R.id.share:
                // Share current item
                description = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlayingText = audioService.getCurrentTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        description = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    // The URI is appended even when there is no title text, so for an online item
                    // the text can be the URI alone.
                    if (item2 != null && item2.isOnline())
                    {
                        if (description.length() > 0)
                            description += " ";
                        description += item2.uri;
                    }
                }
                else
                {
                    // A current index of -1 means no track is selected, and the text then falls
                    // back to the app title.
                    if (playlist != null)
                    {
                        if (playlist.getCurrentIndex() != -1)
                            description = describeItem(playlist.getCurrentItem());
                    }
                }

                if (description.length() == 0)
                    description = getString(R.string.listening_to, AppUtils.getAppTitle(this, appNameResId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                handled = true;
                break;

            // The shuffle entries leave handled false, so after the mode changes the selection is
            // still offered to the superclass.
            case R.id.shuffle_mode_off:
                // Set shuffle mode to play all tracks in sequence
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                // Set shuffle mode to play tracks in random order
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop playback
                if (audioService != null)
                {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;
        }

        // Unhandled items go to the superclass; its result decides the return value.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }
        return true;
    }

    /**
     * Stores the list position and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * For DLG_TRACK_INFO it fills the kept view from the trackInfo fields; for
     * DLG_GETTING_TRACK_INFO it starts the fetch for trackInfoItem. A live stream uses a stream
     * metadata task, a local asset an asset task, and any other item an artwork task.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        // Filling the view only while showingTrackInfo is true keeps a dialog restored by the
        // framework from being filled with cleared fields.
        if (dialogId == DLG_TRACK_INFO)
        {
            // Dialog is already initialized
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;

                // A missing or empty title shows the "track has no title" text, so the title row
                // is never blank.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, shoutcast, description) shows its
                // heading, divider and text only when its field is non-empty and hides all three
                // otherwise, so empty sections take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    // Scrolling of the restored dialog is posted so that it happens after the new contents are measured
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Only the description section restores the scroll position, using
                        // trackInfoScrollY as saved in onSaveInstanceState, or 0 for a newly
                        // fetched dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == DLG_GETTING_TRACK_INFO)
        {
            // Start a task that retrieves the track info for the selected item
            if (trackInfoItem == null)
            {
                // Don't start a new task if no item is selected
                if (handler != null)
                {
                    // Posted so that the dialog is removed after showDialog has finished, not
                    // while it is still being prepared; the toast says no stream was selected.
                    handler.post(new Runnable() {
                        public void run() {
                            showToast(getString(R.string.no_stream_selected));
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            else if (trackInfoItem.kind.isLive())
            {
                // A live stream is queried for metadata unless its URI is the one that last
                // returned empty data; in that case the dialog is shown at once with empty
                // metadata.
                final AudioItem item = trackInfoItem;
                if (isNewBadHtml(item.uri))
                {
                    trackInfoItem = item;
                    // Both callbacks end the fetch: a successful result goes through
                    // showTrackInfo, which clears task and item, and cancellation clears them
                    // here.
                    StreamMetadataTaskListener receiver = new StreamMetadataTaskListener() {
                        @Override
                        public void onTrackInfoReady(StreamMetadata metadata)
                        {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onCancelled()
                        {
                            trackInfoTask = null;
                            trackInfoItem = null;
                        }
                    };
                    // The task is stored before it runs so that cancelling the progress dialog or
                    // destroying the activity can stop it.
                    StreamMetadataTask task = new StreamMetadataTask(receiver);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
                else
                {
                    // StreamMetadata.empty() sends showTrackInfo down its title-only branch
                    // without a network request.
                    showTrackInfo(item, StreamMetadata.empty());
                }
            }
            else
            {
                final AudioItem item = trackInfoItem;
                trackInfoItem = item;
                // Both outcomes lead to onArtworkReceived; an unavailable result passes nulls, so
                // only the item title and the "no information" description are set.
                TrackInfoTaskListener receiver = new TrackInfoTaskListener() {
                    @Override
                    public void onTrackInfoReady(TrackInfo info)
                    {
                        onArtworkReceived(null, info.getArtist(), info.getAlbum(), info.getTitle());
                    }

                    @Override
                    public void onTrackInfoUnavailable()
                    {
                        onArtworkReceived(null, null, null, null);
                    }

                    @Override
                    public void onCancelled()
                    {
                        trackInfoTask = null;
                        trackInfoItem = null;
                    }

                    // Runs on the task's callback thread, so it only clears the fetch state
                    // directly and posts the dialog work to the UI handler.
                    private void onArtworkReceived(Bitmap bitmap, final String artist, final String album, String title)
                    {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler == null)
                            return;

                        // Removes the progress dialog, then shows the info dialog. Year and
                        // shoutcast stay empty for files, and the description is always the "no
                        // information is available" text.
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DLG_GETTING_TRACK_INFO);
                                if (artist != null)
                                    trackInfoArtist = artist;
                                if (album != null)
                                    trackInfoAlbum = album;
                                if (item.title != null)
                                    trackInfoTitle = item.title;
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = getString(R.string.no_information_is_available);
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DLG_TRACK_INFO);
                            }
                        });
                    }
                };

                // Local assets are opened through the asset manager and passed to the task as a
                // file descriptor; other items are fetched by URI.
                if (item.isLocalAsset())
                {
                    AssetFetchTask task = new AssetFetchTask(receiver);
                    trackInfoTask = task;
                    try
                    {
                        // The playlist folder is prefixed when set. For example, with folder
                        // "Audio351577/playlist_823037_702461_351577" and uri "a.mp3", the asset
                        // opened is "Audio351577/playlist_823037_702461_351577/a.mp3".
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder))
                        {
                            fileName = folder + "/" + fileName;
                        }
                        // openFd throws IOException when the asset can't be opened as a file
                        // descriptor, which leads to the catch block below.
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                        task.execute(assetFileDescriptor);
                    } catch (IOException e)
                    {
                        // On failure the fetch state is cleared and the dialog shows the title
                        // with an "audio file could not be opened" description instead.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(DLG_GETTING_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = getString(R.string.this_audio_file_could_not_be_opened);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DLG_TRACK_INFO);
                                }
                            });
                        }
                    }
                }
                else
                {
                    // Remote and other non-asset items go to the artwork task by URI; its
                    // callbacks are the same listener used for assets.
                    ArtworkTask task = new ArtworkTask(receiver);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes each time the
     * menu is about to show, so the menu reflects changes made with the on-screen buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // SEQUENTIAL checks "off" and every other shuffle mode checks "on".
                MenuItem shuffleModeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                    shuffleModeItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // OFF and any unknown repeat mode check the "off" entry.
                int repeatResourceId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatResourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatResourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatModeItem = subMenu.findItem(repeatResourceId);
                if (repeatModeItem != null)
                    repeatModeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request sent by requestRingtonePermission; codes 1, 2 and 3
     * map to ringtone, notification and alarm. When granted, the track index saved in
     * pendingRequestValue is set as that sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // A denied permission or an empty result, which a cancelled prompt can give, falls
            // through without setting anything.
            case 1:     // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:     // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:     // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, including ones passed to the superclass.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * When an expandable playlist comes back to the foreground, the manager's stored status
     * decides what happens: an expanded playlist is expanded again, and a saved one is reloaded
     * with a maximum age of one day, 86,400,000 ms.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            // Any other status leaves the current list as it is.
            PlaylistStatus status = Audio351577_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a retained instance is being handed over, then returns whatever the superclass
     * provides.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, status and refresh state under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only written while a fetch is in progress; when absent, a restored activity reads null
        // and does not restart the fetch.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while it is showing;
        // otherwise the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Persisting these lets a recreated activity show the refresh progress and keep the
        // refresh menu entry without recomputing them.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Connects the screen to playback: binds AudioService unless bound or binding, registers each
     * receiver that is not registered yet, and reseeds the seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The stored player type is re-read on every start, so a change made elsewhere takes
        // effect when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind service and connect receivers if not currently bound
        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService so that a second onStart, or playTrackAt, does not bind again
            // while the connection is pending.
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // are what onBind receives.
            Intent intent = new Intent("com.ixnerio.ellamai.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixnerio.ellamai.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // One filter covers all five AudioService actions handled by AudioServiceReceiver.
            IntentFilter serviceFilter = new IntentFilter("com.ixnerio.ellamai.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.ixnerio.ellamai.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.ixnerio.ellamai.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.ixnerio.ellamai.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.ixnerio.ellamai.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so broadcasts must carry a matching
            // category or none at all to pass.
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, serviceFilter);
        }

        // Ringtone results are received on their own receiver, with a separate filter.
        if (setRingtoneReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.ixnerio.ellamai.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("com.ixnerio.ellamai.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, serviceFilter);
        }

        // Covers the five playlist manager results, including saves and errors.
        if (playlistManagerReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.ixnerio.ellamai.Audio351577.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("com.ixnerio.ellamai.Audio351577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.ixnerio.ellamai.Audio351577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.ixnerio.ellamai.Audio351577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.ixnerio.ellamai.Audio351577.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, serviceFilter);
        }

        // Update the seek bar
        updateSeekBar();
    }

    /**
     * Releases what onStart acquired. It saves an expandable playlist, cancels the cache sync,
     * unbinds, unregisters the receivers and drops cached views, so the next onStart starts
     * cleanly.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the expandable playlist unless it is already being saved
        if (playlistExpandable && !Audio351577_PlaylistManager.isSaving(this))
            savePlaylist();

        // The sync task reads the service fields, so it is stopped before they go away.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is unbound when bound or still binding, and both flags reset together so
        // onStart binds again.
        if (serviceBound || serviceBinding)
        {
            // Unbinding is also done while only binding is in progress; resetting both flags lets
            // the next onStart bind again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered only when registered, then set to null, so onStart
        // registers it again.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing seekBar ends the position updater loop, and clearing titleView makes
        // updateSeekBar reset the status text from the service after a restart.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress; an expansion still running is shown again through
        // onCreate and onCreateOptionsMenu.
        hideRefreshButton();
    }

    /**
     * A swatch color of -1 means none was found; the controls bar then keeps its current
     * background, but the text colors are still recomputed.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbColor, int titleTextColor)
    {
        if (rgbColor != -1)
        {
            toolbarColor = rgbColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    //endregion

    //region Methods
    private void applyToolbarColors(int titleTextColor)
    {
        // Derives defaultColor and tintColor and applies them to the music controls. A title color
        // of -1 means "take it from the toolbar theme"; if that theme can't be resolved, the
        // previous defaultColor is kept.
        int themeId;

        // Determine the default and tint colors
        if (titleTextColor == -1)
        {
            // A theme ID of 0 means the toolbar_theme attribute is not set for this theme.
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                titleTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeId));
                defaultColor  = titleTextColor;
            }
        }
        else
        {
            defaultColor = titleTextColor;
        }
        // The tint starts equal to the default color and is replaced by the theme's secondary text
        // color when the theme resolves, passing defaultColor in.
        tintColor = defaultColor;

        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), defaultColor);
        }

        // Apply colors to media controller UI items
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        // Play, pause, previous, next and both time labels use defaultColor, drawn with SRC_IN so
        // that the icon shapes keep their outline.
        if (playIcon != null)
            playIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null)
            titleLabel.setTextColor(defaultColor);

        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null)
            currentTimeLabel.setTextColor(defaultColor);

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with tintColor; their update methods switch an active mode to
        // defaultColor.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null)
            totalTimeLabel.setTextColor(defaultColor);
    }

    // Builds the "listening to" text for an item from its title, details and remote URI
    private String describeItem(AudioItem item)
    {
        // Builds the "listening to" text for one item from its title, artist, album, year and, for
        // online items, its URI. An item with no title is described by its URI alone, and a null
        // item or one with neither title nor URI yields an empty string.
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details are added in parentheses only when at least one of artist, album or year
                // is present. For example, title "Song", artist "A" and year "1999" give "Song (A,
                // 1999)"; album "B" alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    // The title is non-empty here, so a space is never needed between it and the
                    // details.
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        // Reached when there is no artist but there is an album; the year follows
                        // after a comma, for example "Song (B, 1999)".
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Online items have their URI appended after a space. For example, "Song (A)"
                // becomes "Song (A) <uri>", and the whole string is then wrapped in the "listening
                // to" format.
                description = item.isOnline() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                // With no title, the URI alone describes the item, and it is shown without the
                // details or the online check.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    description = item.uri;
            }
        }
        // An empty description stays empty, so callers fall back to the app title.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    // Sets the ringtone, notification sound, or alarm sound from the item selected in the playlist
    private void setRingtone(int adapterIndex, int type)
    {
        // Check for an external storage device to be present
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Setting any sound needs mounted external storage; the message names which sound
            // could not be set.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Check for a playlist
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Check for a selected track
        AudioItem item = null;
        // An out-of-range index leaves item null, which takes the "could not get selected item"
        // path.
        if (playlist.isValidIndex(adapterIndex))
            item = playlist.getItem(adapterIndex);
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Check for a live stream
        if (item.kind.isLive())
        {
            // Live streams can't become ringtones because there is no finite file to copy.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Check for phone capability
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
        {
            // Only the ringtone type needs a phone; notification and alarm sounds are allowed
            // without one.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The work is done by SetRingtoneService, which is given the item, the playlist asset
        // folder and the RingtoneManager type; its result comes back as a broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixnerio.ellamai.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixnerio.ellamai.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixnerio.ellamai.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    // Returns the display name of a ringtone type
    private String getRingtoneTypeName(int type)
    {
        // Maps a RingtoneManager type to its display string; any type other than ringtone,
        // notification or alarm throws IllegalArgumentException.
        int resId;
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    // Checks the storage permission, then sets the ringtone (1), notification sound (2) or alarm sound (3)
    private void requestRingtonePermission(int requestCode, int requestValue)
    {
        // Stores the request first so that the permission callback, or the rationale dialog's OK
        // button, can read it later.
        pendingRequestCode = requestCode;
        pendingRequestValue = requestValue;

        // Without storage permission, the request is completed later in
        // onRequestPermissionsResult; with it, the sound is set straight away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Handle Write External Storage request rationale by alerting the user before requesting the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When the system wants a rationale, the user confirms first. OK requests the
                // permission with the stored code, while Cancel, another button or dismissing the
                // dialog drops the request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is used rather than the parameter,
                                        // because this runs after the dialog, when the field still
                                        // holds the same code.
                                        ActivityCompat.requestPermissions(Audio351577.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        });
            }
            else
            {
                // Without a rationale, the system prompt is shown directly; its answer arrives in
                // onRequestPermissionsResult with this same code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Permission is already granted: codes 1, 2 and 3 map directly to the three
            // RingtoneManager types, and any other code does nothing.
            switch (requestCode)
            {
                case 1:
                    setRingtone(requestValue, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(requestValue, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(requestValue, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The request is complete, so the pending values are cleared.
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    // Requests a playlist load from the playlist manager service
    private void loadPlaylist(long maxAge)
    {
        // The manager reads the saved playlist file and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.ixnerio.ellamai.Audio351577.PlaylistManager.action.LOAD", null, this, Audio351577_PlaylistManager.class);
        intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILENAME", "Audio351577_playlist.json");
        // The maximum age is in milliseconds; 0 is sent while track info is involved during
        // creation, and one day otherwise.
        intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Fills in the track info from the stream metadata and shows the track info dialog
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Marks the fetch as finished before posting, so a recreation while the dialog is pending
        // does not start it again.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler == null)
            return;

        // Runs on the UI thread via the activity handler, since the metadata callback may arrive
        // on another thread.
        handler.post(new Runnable()
        {
            public void run()
            {
                removeDialog(DLG_GETTING_TRACK_INFO);
                // Metadata that is null, or is the object returned by StreamMetadata.empty(),
                // takes the title-only branch and marks the stream so that later requests skip the
                // fetch.
                if (metadata != null && metadata != StreamMetadata.empty())
                {
                    // Show online status, listener status, peak listeners, maximum listeners and bitrate
                    String lineSep = System.getProperty("line.separator");
                    // The stream description, when present, goes under the item title after a
                    // blank line.
                    trackInfoTitle = metadata.getDescription().length() > 0
                            ? item.title + lineSep + lineSep + metadata.getDescription() : item.title;

                    // The shoutcast section lists one value per line: online or offline status
                    // (any onlineStatus other than 0 counts as online), current and unique
                    // listeners, peak listeners, maximum listeners and bitrate.
                    trackInfoShoutcast = getString(metadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                else
                {
                    // Show only internet radio item name, and skip the fetch for this stream
                    // from now on
                    trackInfoTitle = item.title;
                    // Recording the URI makes isNewBadHtml return false for this stream, so the
                    // next info request shows the dialog without a network fetch.
                    lastBadHtml = item.uri;

                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // The item's own description is shown for live streams in both branches, and the
                // scroll position starts at the top.
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DLG_TRACK_INFO);

                isNewBadHtml(item.uri);
            }
        });
    }

    // Updates the shuffle icon according to the shuffle mode passed in
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // Colors the shuffle button by mode: SHUFFLE uses defaultColor to mark it active, and
        // every other mode resets the shuffle drawable and uses tintColor.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // SHUFFLE keeps whatever drawable the button already shows and changes only the color.
            int color = tintColor;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;

                case SHUFFLE:
                    color = defaultColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the shuffle mode of this playlist and the service playlist and stores it in the preferences
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            // Shuffling reorders this playlist, so the rows are rebound; switching back to
            // SEQUENTIAL only changes the mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The adapter is refreshed right after shuffling so that the list shows the new
                // order.
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        // Sets the service playlist shuffle mode
        // The service playlist is not shuffled again if it has the same tracks as this playlist
        Playlist playlist2 = audioService != null ? audioService.getPlaylist() : null;
        // When the service's playlist has the same tracks as this one, only its mode is set,
        // avoiding a second, different shuffle; it is shuffled separately when the tracks differ
        // or this screen has no playlist.
        if (playlist2 != null)
        {
            playlist2.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playlist2.hasSameTracks(playlist) : true))
                playlist2.shuffle();
        }

        // Updates the shuffle mode indicator
        updateShuffleIcon(shuffleMode);

        // Updates the shuffle mode in the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under PLAYLIST_MODE in the shared "AudioActivity" preferences, which
                // getShuffleMode reads back, so the choice persists across launches.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Shows the toast message
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    // Updates the repeat icon according to the repeat mode passed in
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // Picks the repeat drawable and color: ONE_TRACK gets the repeat-one icon, OFF and unknown
        // modes get the plain icon with tintColor, and the two active modes use defaultColor.
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            int color = tintColor;
            switch (repeatMode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;

                case ONE_TRACK:
                    // Only ONE_TRACK switches to the repeat-one drawable.
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = defaultColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Defines and notifies the player of the repeat mode passed in
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // The service is told directly through setRepeatMode rather than by editing its playlist's
        // field.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update the repeat mode indicator
        updateRepeatIcon(repeatMode);

        // Update the repeat mode in the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under REPEAT_MODE in the same preferences file as the shuffle mode;
                // getRepeatMode reads it back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show the toast message
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    // Shows a simple dialog with positive and negative options
    private void showConfirmDialog(String messageText,
                                   final DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by the button ID it
        // receives; dismissing by back or by touching outside goes to the cancel listener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(messageText).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    // Updates the play and pause buttons to match the media state
    private void updatePlayPauseButtons(boolean playing)
    {
        // A playing state counts only when the service holds this playlist, so another screen's
        // playback leaves the play button showing here.
        playing = playing && isPlayingThisPlaylist();

        // The buttons are looked up on demand in case this runs before onCreate cached them.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Checks that the cached file for the URI exists
    private boolean isCacheFilePresent(String uri)
    {
        // True only when the cache service is bound, the URI is non-empty and a file exists at the
        // path the cache service assigns to that URI.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Returns true if the URL differs from the last URL that returned bad HTML
    private boolean isNewBadHtml(String url)
    {
        // A null URL is never treated as new, and for any other URL the result is false only for
        // the exact stream that last returned empty metadata.
        return url != null && !url.equals(lastBadHtml);
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void setAudioPlaylist(Playlist newPlaylist)
    {
        // Hands the new playlist to the service. If the service holds a different playlist that
        // does not match the new one, the service is left untouched. Otherwise the service's
        // current track is carried over: its current index is kept while the new playlist holds
        // the service's current item there, else that item is looked up in the new playlist,
        // first as an item and then by URI.
        if (audioService != null && newPlaylist != null)
        {
            // A service holding no playlist simply takes the new one; the merge logic below runs
            // only when it already holds one.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // beginMerge is called before the playlist comparisons that follow.
                Playlist.beginMerge();
                // When the service playlist matches this screen's current playlist, the index
                // carry-over is skipped and only the playback state is copied.
                if (!servicePlaylist.matches((Object) playlist))
                {
                    // Returning here leaves the service playing its own unrelated playlist
                    // untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if the new playlist has the service's
                    // current item at that same index. For example, if the service is at index 3
                    // playing X and the new playlist has X at index 5, the search below moves the
                    // selection to 5.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Searched first as an item and then by URI, so a track whose other
                            // fields changed is still found; if both fail, the index stays -1.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's playback state, so rows drawn from it show
                // the right playing or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service always ends up with the new playlist instance, starting from index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Shows a simple text message in a toast popup
    private void showToast(String messageText)
    {
        // Null or empty messages are ignored.
        if (messageText == null || messageText.length() <= 0)
            return;
        // One Toast instance is created once and reused, its text replaced on each call.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(messageText);
            toast.show();
        }
    }

    // Asks the user to allow writing system settings, then opens the write settings screen
    private void requestWriteSettingsPermission(int requestCode, int requestValue)
    {
        // The request is stored before the dialog opens; it resumes in onActivityResult with code
        // 50 once the user comes back from the settings screen.
        pendingRequestCode = requestCode;
        pendingRequestValue = requestValue;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // specifically.
                                intent.setData(Uri.parse("package:com.ixnerio.ellamai"));
                                // Request code 50 is the one onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
    }

    // Shows the total track time
    private void setTotalTime(String text)
    {
        // The label is looked up lazily and skipped if the layout lacks it.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    // Starts playing the track at the given index of this playlist
    private void playTrackAt(int index)
    {
        // The index is applied to the playlist even when no play command is sent below, so the
        // list selection still moves.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A play command is sent only when the adapter has an item at the index and the service is
        // connected.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixnerio.ellamai.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar take the title from the service.
            titleView = null;
            // If the connection dropped, the service is bound again with the same play intent;
            // updateSeekBar is then left to onServiceConnected.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    // Shows the current track time
    private void setCurrentTime(String text)
    {
        // The label is looked up lazily and cached for the blinker and later updates.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    // Stores and shows the status text in the track title view
    private void setStatusText(String text)
    {
        // The text is kept even when the title view is missing, so it can still be saved and
        // compared later.
        statusText = text;
        // The view is looked up again after onStop or playTrackAt has cleared the cached
        // reference.
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    // Asks the playlist manager to expand the playlist from the track resources and save it
    private void expandPlaylist()
    {
        // Sends an EXPAND request to the playlist manager, which answers with PLAYLIST_EXPANDED or
        // ERROR.
        Intent intent = new Intent("com.ixnerio.ellamai.Audio351577.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio351577_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audio351577/playlist_823037_702461_351577";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The manager's current playlist slot is set to a playlist built with this screen's
        // folder, source, modes and class name before the request, so the manager has those
        // settings when it expands.
        Audio351577_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILES_RES_ID", R.array.Audio351577_track_files);
        intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio351577_track_titles);
        intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio351577_track_descriptions);
        intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio351577_track_types);
        intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILENAME", "Audio351577_playlist.json");
        // Asks the manager to save the expanded result under the same file name that loadPlaylist
        // reads.
        intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress stays visible until PLAYLIST_EXPANDED or an expansion ERROR
        // collapses it.
        showRefreshButton();
    }

    // Shows the playlist in the list and restores the saved list position
    private void refreshList()
    {
        // Does nothing before onCreate has found the RecyclerView.
        if (recyclerView == null)
            return;

        // The adapter is created only once; later playlists are swapped into it, so scroll state
        // and view holders are kept.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio351577));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The list position comes from the activity-private preferences that savePlaybackState
        // writes, defaulting to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Pending playback starts from the first track only when the service is stopped, or is
        // paused on a different playlist; the flag is cleared in both outcomes.
        if (playbackPending && playlist != null && audioService != null)
        {
            boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so a stopped service always plays, while a paused one
            // plays only when it is not paused on this playlist.
            if (audioService.isStopped() || audioService.isPaused() && !playingThis)
                playTrackAt(0);
            playbackPending = false;
        }
    }

    /**
     * The shared preferences file that holds the shuffle and repeat modes; the list position and
     * playback state use the activity's own preferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ixnerio.ellamai.AudioActivity", MODE_PRIVATE);
    }

    // Returns the stored repeat mode, falling back to the playlist's or the service's
    private Playlist.RepeatMode getRepeatMode()
    {
        // Reads REPEAT_MODE, defaulting to OFF when unset. The playlist and service fallbacks
        // apply only when no preferences object is returned, and valueOf throws if the stored text
        // is not a RepeatMode name.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatMode = null;

        // The fallback order is this playlist's mode, then the service's, then OFF.
        if (repeatMode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    // Returns the stored shuffle mode, falling back to the playlist's or the service's
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when unset; a stored text that is not a
        // ShuffleMode name makes valueOf throw.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            shuffleMode = null;

        // The fallback order is this playlist's mode, then the service's, then SEQUENTIAL.
        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // Stores the list position, player state and current track in the activity preferences
    private void savePlaybackState()
    {
        // Nothing is saved before the layout manager exists.
        if (layoutManager != null)
        {
            // -1, meaning no row is fully visible, is stored as 0, so refreshList scrolls to the
            // top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        // The current track index may be -1 when nothing is selected.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when the service is unbound, this screen has no playlist, or the service holds a
     * different one; isSamePlaylist receives the service's playlist, which may be null.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API level 23, writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
     * reports no phone service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Shows the progress on the refresh action, or defers it until the menu exists
    private void showRefreshButton()
    {
        boolean pending;
        // Without the refresh menu item, the request is remembered in refreshPending and applied
        // by onCreateOptionsMenu; otherwise its action view is expanded at once.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            pending = true;
        }
        refreshPending = pending;
    }

    /**
     * Collapses the refresh action view if present, and clears any deferred request in every case.
     */
    private void hideRefreshButton()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshPending = false;
    }

    // Seeds the seek bar, times and play buttons from the audio service
    private void updateSeekBar()
    {
        // Looks the seek bar up again on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Controls are live only when the service plays this playlist; otherwise the seek bar
            // is disabled and the play and pause buttons are left as they are.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The maximum is the service's duration, so progress values share the same
                    // unit as getPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The status text is taken from the service only when titleView has been
                    // cleared, which happens after onStop or playTrackAt.
                    if (titleView == null)
                        setStatusText(audioService.getCurrentTitle());

                    // A position of -1 shows as 0 on the bar and 0:00 in the label.
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);

                    // A duration of -1 shows 0:00 as the total time.
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second position updater while playing; it reposts itself
                    // until playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(positionUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. A drag updates the time label, but seeks
                // the service only while it still plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // Checked again on each change, because the service may have switched
                            // playlists since the listener was set.
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                // The play and pause buttons follow the service's current playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when the service is missing or plays another playlist, so the user can't
            // seek a track this screen doesn't control.
            seekBar.setEnabled(false);
        }
    }

    // Asks the playlist manager to save the current playlist
    private void savePlaylist()
    {
        // Saves through the manager: this playlist goes into the manager's current slot and is
        // written to the same file that loadPlaylist reads.
        Intent intent = new Intent("com.ixnerio.ellamai.Audio351577.PlaylistManager.action.SAVE", null, this,
                Audio351577_PlaylistManager.class);
        intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILENAME", "Audio351577_playlist.json");
        // The playlist is handed over through the static slot rather than the intent.
        Audio351577_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    //endregion

    //region Cache sync task
    // Brings the cache entries of the playlist tracks in line with the files on storage and the player state
    final class AudioCacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads; it must be set before the task
         * executes.
         */
        Audio351577 owner;

        /**
         * Runs off the UI thread and brings each track's cache entry in line with storage and with
         * the player. It returns whether any entry changed, and stops early when cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            // Nothing can be checked without a playlist and a bound cache service, and the result
            // is then false.
            if (ownerPlaylist != null && owner.audioCacheService != null)
            {
                // Entries count as downloaded only while CacheSettings.isKeepCached is true and
                // the file exists; isPrefetchQueued decides whether queued entries may start
                // downloading.
                boolean storageAvailable = CacheSettings.isKeepCached();
                boolean downloadAllowed = CacheSettings.isPrefetchQueued();
                if (owner.audioService != null)
                {
                    // The playing state is compared only when the service holds this playlist;
                    // otherwise the current item is AudioItem.empty(), so no track is treated as
                    // the current one.
                    boolean playingThis = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    // isCancelled is checked on each iteration, so cancelling in onStop ends the
                    // scan between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            // isCurrent marks the track the service is on, used both to stop stale
                            // playing marks and to set the current status.
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A downloaded flag is cleared when keeping is off or the file has
                                // disappeared; for example, a file deleted outside the app is
                                // marked as not downloaded.
                                if (cacheItem.downloaded && !(storageAvailable && owner.isCacheFilePresent(uri)))
                                {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when prefetch is allowed, but
                                // only streamable, non-live tracks, and without autoplay.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isStreamable() && !track.kind.isLive())
                                        owner.audioCacheService.downloadFile(track.uri, false, false);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
                                {
                                    // A playing or streaming mark on any track that is not the one
                                    // the service is on is reset to STOPPED.
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry is set to STREAMING or PLAYING while
                            // playing, or PAUSED while paused.
                            if (playingThis && isCurrent)
                            {
                                CacheItem.CacheState newStatus;
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    else
                                        newStatus = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    // A service that is neither playing nor paused leaves the
                                    // current entry's status unchanged.
                                    if (!owner.audioService.isPaused())
                                        continue;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the downloaded flags are checked against
                    // storage.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (owner.audioCacheService.hasItem(uri) && owner.audioCacheService.getItem(uri).downloaded
                                    && !(storageAvailable && owner.isCacheFilePresent(uri)))
                            {
                                owner.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }
            // The flag is boxed because the task's untyped result is an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread after doInBackground and rebinds the list only when something
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The recyclerView check covers a task finishing after the activity lost its list.
            if (!isCancelled() && changed && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    //endregion
}
