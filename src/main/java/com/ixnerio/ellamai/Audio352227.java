/*
 * Runs a screen that lists a set of audio tracks and controls their playback through a bound
 * AudioService, keeping the list, the service's list and the on-screen controls in step. The list
 * is either built at once from resource arrays or, when Playlist.isExpandable says so, loaded,
 * expanded and saved by Audio352227_PlaylistManager, whose broadcasts land in
 * PlaylistManagerReceiver and replace the playlist field. onStart binds the service and registers
 * the broadcast receivers, and onStop undoes both; in between, AudioServiceReceiver keeps the seek
 * bar, times, title and buttons current, but only while the service holds this activity's list.
 * The playlist field and the audioService reference are the state most methods share, while
 * shuffle and repeat modes live in shared preferences. Row context menus drive a permission chain
 * that ends in SetRingtoneService, a share intent, a track info dialog filled by background tasks,
 * and cache actions on AudioCacheService.
 */
package com.ixnerio.ellamai;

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
 * The activity is its own click listener for the control buttons and the adapter's item click and
 * context menu listener, so row taps, row context menus and button clicks all come back to methods
 * of this class.
 */
public class Audio352227 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme is
     * available.
     */
    private static AndromoActivity.ThemeChecker parentChecker;
    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Each receiver field is non-null only between onStart and onStop. The null checks in onStart
     * keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set when the binding connects and set to null in onDestroy. Almost every playback action
     * checks it for null first, because it stays null until the connection arrives.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null, the cache menu actions fall back to sending
     * intents to AudioCacheService, except cancel, which then does nothing.
     */
    private AudioCacheService cacheService;
    int defaultIconRes;
    private CacheStore loadTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the recycler. Loads and expansions replace it with the manager's current
     * list, and onServiceConnected may swap it for the service's own instance of the same list.
     */
    private Playlist playlist;
    /**
     * Item whose track info is being fetched. It is non-null while the progress dialog's task
     * runs, and it is saved in the bundle so a recreated screen restarts the fetch.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Uri of the last live stream whose metadata came back empty. isNewErrorHtml compares against
     * it, so the next info request for that stream skips the network fetch. It is volatile, so a
     * write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Only one track info task is tracked at a time. The progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The trackInfo fields hold what dialog 2 shows. They are filled just before showDialog(2) and
     * read in onPrepareDialog. They are also saved and restored with the instance state, so a
     * recreated dialog shows the same text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * Scroll offset of the description area. It is read from the live view in onSaveInstanceState
     * and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is open; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for dialog 2. It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int controlsBackgroundColor;
    private boolean alarmMenuEnabled;
    private boolean bindingPending;
    private int displayRotation;
    private boolean blinkVisible;
    private boolean cacheBound;
    /**
     * pendingRequestCode and pendingTrackIndex hold a ringtone, notification or alarm request
     * (codes 1 to 3) and the row it is for, while a permission answer is awaited. -1 in both means
     * no request is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * primaryColor marks active controls and secondaryColor marks inactive indicators;
     * applyThemeColors sets both.
     */
    private int primaryColor;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable lists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private boolean notificationMenuEnabled;
    /**
     * When set, the next list refresh or service connection starts track 0; onCreate clears it.
     */
    private boolean pendingPlaylistRefresh;
    private PlayerType playerType;
    /**
     * True when the list comes from the playlist manager rather than straight from resource
     * arrays. It decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Remembers that the refresh animation was requested before the options menu existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean progressWhenReady;
    private boolean retainingConfig;
    private boolean ringtoneMenuEnabled;
    private int secondaryColor;
    private boolean serviceBound;
    private boolean shareMenuEnabled;
    private boolean shareOptionEnabled;
    private Toast toast;
    /**
     * Last text given to setTrackTitle. It is saved with the instance state and compared with the
     * no_track string to decide whether a stopped player should clear the title.
     */
    private String statusText;
    /**
     * Created in the constructor without a Looper argument, so it posts to the looper of the
     * thread that builds the activity. The task listeners post their dialog and toast work through
     * it.
     */
    private final Handler handler;

    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkController blinker;
    private Runnable progressUpdater;
    /**
     * Refresh item of the options menu. It is null until the menu is created, and it stays null
     * when the list is not expandable. The refresh animation expands and collapses its action
     * view.
     */
    private MenuItem refreshMenuItem;

    static {
        Audio352227.enabled = true;
        parentChecker = new AndromoActivity.ThemeChecker();
    }

    /**
     * The -1 values mean no icon resource yet, no pending permission request and no known display
     * rotation; onCreate fills in the icon and the rotation.
     */
    public Audio352227() {
        super();
        this.defaultIconRes = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindingPending = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareOptionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        // Bound with BIND_AUTO_CREATE. serviceBound is true from connect until disconnect
        // or unbind, and bindingPending stops onStart and playTrack from binding a second time in
        // between.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The service object comes from the binder's serviceReference. That gives the
                // activity direct access to its getters and setters until onDestroy clears the
                // reference.
                Audio352227.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio352227.this.serviceBound = true;
                // Refreshes the seek bar and buttons now that the service can be queried; if the
                // service is paused, the elapsed time then starts blinking.
                Audio352227.this.refreshPlaybackUi();
                if (Audio352227.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio352227.this.blinker != null) {
                        Audio352227.this.blinker.pause();
                    }
                }
                Playlist servicePlaylist;
                // An empty service list is replaced by this one with autoplay off. If the service
                // already holds the same list, the activity and the adapter adopt the service's
                // instance, so both show the service's current index and state. A service playing
                // some other list is left alone.
                if (Audio352227.this.playlist != null && Audio352227.this.audioService != null) {
                    servicePlaylist = Audio352227.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio352227.this.audioService.setPlaylist(Audio352227.this.playlist);
                        Audio352227.this.audioService.startIndex = 0;
                        Audio352227.this.audioService.setAutoPlay(false);
                    }
                    else {
                        if (Audio352227.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio352227.this.playlist = servicePlaylist;
                            Audio352227.this.audioService.startIndex = 0;
                            Audio352227.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio352227.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // A refresh requested before the service was bound starts the first track once
                    // binding completes.
                    if (Audio352227.this.pendingPlaylistRefresh) {
                        Audio352227.this.playTrack(0);
                        Audio352227.this.pendingPlaylistRefresh = false;
                    }
                }
                // The indicators show the persisted modes, not the service's, because
                // getShuffleMode and getRepeatMode read preferences first.
                Audio352227.this.updateShuffleIndicator(Audio352227.this.getShuffleMode());
                Audio352227.this.updateRepeatIndicator(Audio352227.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference.
                Audio352227.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Points the cache service at the cache file named after this activity as soon as
                // it connects.
                Audio352227.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio352227.this.cacheBound = true;
                Audio352227.this.cacheService.switchCache("Audio352227_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio352227.this.cacheBound = false;
                Audio352227.this.loadTask = null;
            }
        };
        // Toggles the elapsed time view on each tick
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Does nothing until setCurrentTimeText has looked up the elapsed time view.
                if (Audio352227.this.currentTimeView != null) {
                    Audio352227.this.currentTimeView.setVisibility(Audio352227.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio352227.this.blinkVisible = !Audio352227.this.blinkVisible;
                }
            }
        });
        // Updates the seek bar once a second while playing
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Once the service stops playing, the runnable is not reposted, so the updates end
                // on their own. refreshPlaybackUi posts it again when it finds the service
                // playing.
                if (Audio352227.this.audioService != null) {
                    if (Audio352227.this.seekBar != null) {
                        final int position = Audio352227.this.audioService.getPosition();
                        // A position of -1 means none is known, so the text shows 0:00 instead of
                        // a formatted -1.
                        if (position != -1) {
                            Audio352227.this.seekBar.setProgress(position);
                            Audio352227.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Audio352227.this.seekBar.setProgress(position);
                            Audio352227.this.setCurrentTimeText("0:00");
                        }
                        if (Audio352227.this.audioService.isPlaying()) {
                            Audio352227.this.seekBar.postDelayed(Audio352227.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text from a row's metadata: the title, then any of artist, album and year in
     * parentheses joined by commas, then the uri for online items, all wrapped in the listening_to
     * string. For example, title Song, artist Ann, no album and year 1999 on an online item gives
     * Song (Ann, 1999), a space, then its uri. Without a title, the uri alone is used. If the uri
     * is empty too, the result is an empty string, which callers replace with the app title.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The title is non-empty on this path, so a space is always added before the uri.
                if (audioItem.isOnline()) {
                    final String uri = audioItem.uri;
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += uri;
                }
                text = title;
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    /**
     * A color of -1 means none was given. Primary is then resolved from the toolbar theme
     * attribute, and it keeps its previous value if that attribute is missing. Secondary starts as
     * primary and is derived from it through the same theme when one exists. Play, pause, title,
     * times, previous and next take the primary color; the shuffle and repeat indicators take the
     * secondary one. Each view is looked up by id and skipped when absent.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeId));
            }
        }
        else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), this.primaryColor);
        }
        final ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        final TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }
        final ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.primaryColor);
        }
    }

    /**
     * Below API 23, writing system settings counts as always allowed, so the tone flow goes
     * straight to the storage permission check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. The builder,
     * carrying the folder, current modes and this class name, is handed over through the manager's
     * static setCurrentPlaylist before startService. The intent carries the resource array ids,
     * the JSON file name and a flag to save after expanding. PlaylistManagerReceiver handles the
     * EXPANDED and ERROR outcomes, and both stop the animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixnerio.ellamai.Audio352227.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio352227_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audio352227/playlist_823037_702461_352227";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();
        Audio352227_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILES_RES_ID", R.array.Audio352227_track_files);
        intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio352227_track_titles);
        intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio352227_track_descriptions);
        intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio352227_track_types);
        intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILENAME", "Audio352227_playlist.json");
        intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shared preferences file for shuffle and repeat modes.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.ixnerio.ellamai.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Lowercases the type name and adds an _event suffix, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The stored name is passed to valueOf, which either returns a constant or throws for an
     * unknown name. So the playlist, service and OFF fallbacks are reached only when the
     * preferences object is null. A missing entry yields OFF through the default value.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences appPreferences = this.getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (appPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under the PLAYLIST_MODE key, with SEQUENTIAL as the default
     * when nothing has been stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = this.getAppPreferences();
        Playlist.ShuffleMode mode = null;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio352227.parentChecker.isThemeAvailable(this, "material");
    }

    /**
     * True whenever the service holds the same list as this activity, whatever its playback state.
     * It gates the receivers, the seek bar and the routing of previous and next.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * A null TelephonyManager counts as capable. Only PHONE_TYPE_NONE marks a device without
     * telephony.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * maxAgeMillis is the maximum accepted age of the saved playlist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The manager's LOADED and NOT_LOADED broadcasts are handled by PlaylistManagerReceiver,
        // where NOT_LOADED starts a fresh expansion.
        final Intent intent = new Intent("com.ixnerio.ellamai.Audio352227.PlaylistManager.action.LOAD", null, this, Audio352227_PlaylistManager.class);
        intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILENAME", "Audio352227_playlist.json");
        intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * True for a uri other than the one stored in lastBadHtml. For null it is false, which sends a
     * live item straight to the dialog with empty metadata.
     */
    private boolean isNewErrorHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    // Hands the given playlist to the service, keeping the service's current track when it plays the same list
    private void mergePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a list. When the service has no list, the new one
        // is set directly; the merge below runs only when the service already has one.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginMerge();
                // When the service's list matches this activity's current list, the index step is
                // skipped and the new list just takes the service's playback state. Otherwise, the
                // service must hold the same list as the new one; if it holds something else, the
                // method returns and the service is left untouched.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only while the new list holds the
                    // playing item there. Otherwise the item is looked up in the new
                    // list, first by identity and then by uri, so a reloaded or expanded list
                    // keeps playing the same track even if it moved. For example, a track at index
                    // 3 that now sits at index 5 makes the new list current at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list before the list is handed
                // over.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 after each place where the activity hands the service a
            // list.
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Marks index as current in the list, then plays it only if the adapter has an item there and
     * the service exists. The service gets this list with autoplay off, plus a play intent
     * carrying TRACK_INDEX. Clearing titleView makes the next refreshPlaybackUi set the title from
     * the service again. When not yet bound, it binds with the same intent and returns; the
     * connection callback then refreshes the controls.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixnerio.ellamai.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindingPending = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * Looks up the seek bar on each call, because onStop drops the reference. The bar is enabled
     * only while the service holds this activity's list. Once the service is prepared, the bar's
     * maximum becomes the track duration, the elapsed and total times are written, and the
     * once-a-second updater is posted if the service is playing. An unprepared service leaves the
     * bar at 0. The change listener is replaced on each call.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            final AudioService audioService = this.audioService;
            if (audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    if (this.titleView == null) {
                        this.setTrackTitle(audioService.getCurrentTitle());
                    }
                    final int position = audioService.getPosition();
                    String text;
                    // A -1 from getPosition or getDuration means unknown and is shown as 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    this.setCurrentTimeText(text);
                    final int duration = audioService.getDuration();
                    String total;
                    if (duration != -1) {
                        total = TimeFormatter.format(duration);
                    }
                    else {
                        total = "0:00";
                    }
                    this.setTotalTimeText(total);
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only changes made by dragging seek the player, and only while this list
                        // is loaded in the service. The time text follows the thumb whenever the
                        // service exists.
                        if (fromUser && Audio352227.this.audioService != null) {
                            if (Audio352227.this.isPlaylistPlaying()) {
                                Audio352227.this.audioService.seekTo(progress);
                            }
                            Audio352227.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Creates the adapter on the first call with this activity's row layout; after that it only
     * swaps the adapter's list. It then scrolls to the row that savePlaybackState stored under
     * listIndex, or to 0 when nothing was saved.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio352227));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending refresh plays track 0 only when the service is stopped, or is paused on some
        // other list. If the service is paused on this same list, it stays paused. The flag is
        // cleared either way.
        if (this.pendingPlaylistRefresh && this.playlist != null && this.audioService != null) {
            final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(0);
            }
            this.pendingPlaylistRefresh = false;
        }
    }

    /**
     * Writes to this activity's own preferences, not to the shared mode file. It stores the first
     * fully visible row and, when a list exists, the list's playback state name and current index.
     * commit writes synchronously, so the values are stored before onPause returns. Nothing is
     * written while the layout manager is missing.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example while the list is empty; it
            // is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Second step of the tone chain, where codes 1, 2 and 3 stand for ringtone, notification sound
     * and alarm sound. The code and row are stored first so the dialog handlers and
     * onRequestPermissionsResult can use them. If storage permission is already granted, the tone
     * is set at once and the pending pair is cleared. Otherwise a rationale dialog or the system
     * request follows.
     */
    private void requestStorageAndSetTone(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        // Only the positive answer keeps the pending request alive and asks for
                        // the permission with the stored request code.
                        switch (which) {
                            default: {
                                Audio352227.this.pendingRequestCode = -1;
                                Audio352227.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio352227.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio352227.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio352227.this.pendingRequestCode = -1;
                                Audio352227.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio352227.this.pendingRequestCode = -1;
                        Audio352227.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed here, so the system dialog is shown at once. The answer
            // arrives in onRequestPermissionsResult under requestCode.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
        }
        else {
            // Any other code sets nothing but still clears the pending pair.
            switch (requestCode) {
                case 1: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the pending tone request, then asks the user whether to open the system screen that
     * lets this package change settings. OK starts that screen with request code 50, and
     * onActivityResult resumes the chain at the storage step if the right was granted. Cancel or
     * dismissal drops the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio352227.this.pendingRequestCode = -1;
                        Audio352227.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixnerio.ellamai"));
                        Audio352227.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio352227.this.pendingRequestCode = -1;
                        Audio352227.this.pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Audio352227.this.pendingRequestCode = -1;
                Audio352227.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands the current list to the manager through its static setter, then starts a SAVE for the
     * JSON file. The intent itself carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ixnerio.ellamai.Audio352227.PlaylistManager.action.SAVE", null, this, Audio352227_PlaylistManager.class);
        intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILENAME", "Audio352227_playlist.json");
        Audio352227_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for the ringtone type a device with telephony. Each failure shows its own toast and
     * starts no service.
     */
    private void setAsRingtone(final int index, final int toneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.kind.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSetToneLabel(toneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.isPhoneCapable() && toneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item and the list's folder travel as extras, and the tone type tells the
                    // service which kind of sound to set.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixnerio.ellamai.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixnerio.ellamai.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.ixnerio.ellamai.SetRingtoneService.RINGTONE_TYPE", toneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSetToneLabel(toneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the view once and caches it; if the view is missing, the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Applies a shuffle mode to both lists and persists it. Turning shuffle on reorders this
     * activity's list and redraws the rows. The service's list is shuffled separately only when
     * the activity has no list, or when hasSameTracks reports that the service's list does not
     * hold the same tracks. The indicator is updated and the mode name is committed under
     * PLAYLIST_MODE. A toast shows only for non-empty text, so the options menu paths, which pass
     * null, show none.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameTracks(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Pushes the mode to the service and to the activity's list, updates the indicator, and
     * commits the name under REPEAT_MODE, which getRepeatMode reads first. The toast follows the
     * same rule as in setPlaylistMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in setAsRingtone's error toasts. Any other
     * type throws IllegalArgumentException.
     */
    private String getSetToneLabel(final int toneType) {
        int labelId = 0;
        switch (toneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + toneType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                labelId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                labelId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(labelId);
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Cancelling the dialog reaches only the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Called from a task listener once stream metadata has arrived, or directly for a stream known
     * to return none. It clears the task fields at once, then posts the dialog work to the
     * handler. For real metadata, the title gains the metadata description after a blank line, and
     * the trackInfoShoutcast text lists online status, listener counts, peak, maximum and bitrate,
     * one per line. Otherwise only the item title is shown. Artist, album and year are blanked, so
     * onPrepareDialog hides those sections.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before the result dialog opens.
                    Audio352227.this.removeDialog(3);
                    String trackInfoShoutcast = null;
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        String trackInfoTitle;
                        if (streamMetadata.getDescription().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamMetadata.getDescription();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        Audio352227.this.trackInfoTitle = trackInfoTitle;
                        trackInfoShoutcast = Audio352227.this.getString(streamMetadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio352227.this.getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + lineSeparator + Audio352227.this.getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + lineSeparator + Audio352227.this.getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + lineSeparator + Audio352227.this.getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    }
                    else {
                        Audio352227.this.trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    Audio352227.this.trackInfoShoutcast = trackInfoShoutcast;
                    Audio352227.this.trackInfoArtist = "";
                    Audio352227.this.trackInfoAlbum = "";
                    Audio352227.this.trackInfoYear = "";
                    Audio352227.this.trackInfoDescription = audioItem.description;
                    Audio352227.this.trackInfoScrollY = 0;
                    Audio352227.this.showingTrackInfo = true;
                    Audio352227.this.showDialog(2);
                    Audio352227.this.isNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * One Toast is made on the first call and reused, with its text replaced each time; null or
     * empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null) {
            if (text.length() <= 0) {
                return;
            }
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows that work is under way. Before the options
     * menu exists, the request is kept in progressWhenReady, which onCreateOptionsMenu honours and
     * the instance state preserves.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        }
        else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Always clears progressWhenReady, so a stop that comes before the menu exists cancels a
     * deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Pause is shown only while playing this activity's list. GONE lets the two buttons take
     * turns in the same spot.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * ALL_TRACKS and OFF share the plain repeat icon and differ only in color: primary for on,
     * secondary for off. ONE_TRACK has its own icon in the primary color. In ALL_TRACKS, the
     * SRC_IN filter set second replaces the one before it, so the primary color is the one that
     * shows.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * SHUFFLE only recolors the button with the primary color and keeps whatever icon it has.
     * SEQUENTIAL, and any other mode, sets the shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * A negative position is ignored; any other row is played through playTrack.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. Entries appear only for a valid row. The track info entry
     * needs an item, the ringtone entry also needs telephony, and each tone or share entry obeys
     * its enable flag.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.isPhoneCapable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio352227_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the settings screen. The right is checked again and
     * resultCode is not used. If the right was granted and a request is still pending, the chain
     * moves on to the storage step; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStorageAndSetTone(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons by view id. Play gives the service this activity's list and the
     * list's current index, or 0 without a list; pause and stop send service actions. Previous and
     * next drive the service only when it holds this list; otherwise they just move the list's
     * current row and redraw. Shuffle toggles between the two modes.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Nothing happens before the service is bound, because the play intent is built from
            // the service's own action and class.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                else {
                    currentIndex = 0;
                }
                intent.putExtra("com.ixnerio.ellamai.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.ixnerio.ellamai.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previousTrack();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // getShuffleMode reads the persisted mode, so the toggle works before the service is
            // bound.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles through the modes with a toast naming the new one. For example, OFF
            // becomes ONE_TRACK, the next press gives ALL_TRACKS, and a third press returns to
            // OFF.
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * A group whose enable flag is off, or an action that finds nothing to act on, falls through
     * to return true, so the event is consumed without effect. An unknown group, or an item id of
     * -1, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            // Group ids 1-4 come from the track context menu, 6 is track info, 11-19 are cache and playback actions
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                case 1: {
                    if (!this.ringtoneMenuEnabled) {
                        break;
                    }
                    // From API 23, the right to write settings must be granted first; otherwise
                    // the chain starts at the storage permission.
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSetTone(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                case 2: {
                    if (!this.notificationMenuEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSetTone(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                case 3: {
                    if (!this.alarmMenuEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSetTone(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                case 4: {
                    if (!this.shareMenuEnabled) {
                        break;
                    }
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // An empty text, which comes from an item with neither title nor uri,
                            // falls back to naming the app.
                            String text = this.buildListeningText(item);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppUtils.getAppTitle(this, this.defaultIconRes));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                    break;
                }
                case 6: {
                    if (this.playlist == null) {
                        break;
                    }
                    final AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null) {
                        item2.kind.isLive();
                        this.gettingTrackInfoItem = item2;
                        // The fetch itself starts in onPrepareDialog when dialog 3 is shown.
                        this.showDialog(3);
                    }
                    break;
                }
                case 16:
                case 17:
                case 18:
                case 19:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15: {
                    switch (menuItem.getGroupId()) {
                        case 16: {
                            // Pause and stop act only when the service holds this list and
                            // canPlayAt accepts the row. startIndex and autoplay are reset before
                            // the intent is sent.
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.canPlayAt(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            }
                            return true;
                        }
                        case 17: {
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.canPlayAt(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            }
                            return true;
                        }
                        // Rewinds a row. If the service holds this list and canPlayAt accepts the
                        // row, the player seeks to 0 and the cache progress for the row's uri is
                        // zeroed. Otherwise only the cache progress is zeroed, and only when a
                        // cache service is bound. Rows are redrawn only when something was
                        // changed.
                        case 18: {
                            if (this.audioService != null && this.playlist != null) {
                                boolean b = false;
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.canPlayAt(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUriAt(itemId), 0);
                                    }
                                    b = true;
                                }
                                else if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getUriAt(itemId), 0);
                                    b = true;
                                }
                                if (b) {
                                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            return true;
                        }
                        // Deletes the row's cached file, either directly on a bound cache service
                        // or through a DELETE intent carrying the uri.
                        case 19: {
                            if (this.playlist != null) {
                                final AudioItem item3 = this.playlist.getItem(itemId);
                                if (item3 != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteCachedFile(item3.uri);
                                        return true;
                                    }
                                    final Intent intent2 = new Intent("com.ixnerio.ellamai.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.ixnerio.ellamai.extra.FROM_URI", item3.uri);
                                    this.startService(intent2);
                                }
                            }
                            return true;
                        }
                        // Downloads are offered only for streamable items that are not live. Group
                        // 11 asks for playback after the download and group 12 does not. A bound
                        // service gets a direct downloadFile call whose third argument matches the
                        // AUTOPLAY extra; otherwise a DOWNLOAD intent carries the uri and the
                        // flag.
                        case 11: {
                            if (this.playlist != null) {
                                final AudioItem item4 = this.playlist.getItem(itemId);
                                if (item4 != null && item4.isStreamable() && !item4.kind.isLive()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.downloadFile(item4.uri, false, true);
                                        break;
                                    }
                                    final Intent intent3 = new Intent("com.ixnerio.ellamai.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent3.putExtra("com.ixnerio.ellamai.extra.FROM_URI", item4.uri);
                                    intent3.putExtra("com.ixnerio.ellamai.extra.AUTOPLAY", true);
                                    this.startService(intent3);
                                    break;
                                }
                            }
                            return true;
                        }
                        case 12: {
                            if (this.playlist != null) {
                                final AudioItem item5 = this.playlist.getItem(itemId);
                                if (item5 != null && item5.isStreamable() && !item5.kind.isLive()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.downloadFile(item5.uri, false, false);
                                        return true;
                                    }
                                    final Intent intent4 = new Intent("com.ixnerio.ellamai.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent4.putExtra("com.ixnerio.ellamai.extra.FROM_URI", item5.uri);
                                    intent4.putExtra("com.ixnerio.ellamai.extra.AUTOPLAY", false);
                                    this.startService(intent4);
                                }
                            }
                            return true;
                        }
                        // Cancelling needs a bound cache service; there is no intent fallback.
                        case 13: {
                            if (this.playlist != null && this.cacheService != null) {
                                final AudioItem item6 = this.playlist.getItem(itemId);
                                if (item6 != null) {
                                    this.cacheService.cancelDownload(item6.uri);
                                }
                            }
                            return true;
                        }
                        // Both groups play the row the same way a tap does.
                        case 14:
                        case 15: {
                            this.playTrack(itemId);
                            break;
                        }
                    }
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the controls and the list, restores saved dialog and refresh state, then obtains the
     * playlist. If the manager is already loading or expanding, nothing new is started, and only
     * the animation is resumed for an expansion. Otherwise an expandable list is loaded from its
     * saved file, and a fixed list is built at once from the four resource arrays. Colors are
     * applied last, after the controls stub has been inflated.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio352227_activity_title);
        // The controls come from a stub, so their ids exist only after inflate; the button lookups
        // below depend on this order.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the ids from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultIconRes == -1) {
            this.defaultIconRes = AppUtils.getDefaultIcon(this);
        }
        // The local flag also counts an info fetch in progress, restored as gettingTrackInfoItem,
        // while the field records only an open info dialog.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            // These keys match those written in onSaveInstanceState, and the LastBad7Html spelling
            // must be the same on both sides.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.pendingPlaylistRefresh = false;
        if (!Audio352227_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio352227_track_types, R.array.Audio352227_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved list older than one day is not accepted. While a
                // track info dialog is being restored the max age is 0 instead.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Audio352227/playlist_823037_702461_352227";
                final Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio352227_track_files, R.array.Audio352227_track_titles, R.array.Audio352227_track_descriptions, R.array.Audio352227_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                // A fixed list is built and shown at once, with no broadcast involved.
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start while the manager is busy, expandability is computed here because
            // no bundle supplies it.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio352227_track_types, R.array.Audio352227_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio352227_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // With STREAM_MUSIC the hardware volume keys change media volume while
        // this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks for the text color to be resolved from the toolbar theme; onToolbarSwatchReady
        // later reapplies colors with the value it receives.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the progress spinner shown during a fetch. Each
     * is built once per managed id and reused, and its content is set in onPrepareDialog each time
     * it is shown.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        switch (dialogId) {
            default: {
                return super.onCreateDialog(dialogId);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio352227.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio352227.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the running task, and removeDialog discards the managed
                        // dialog, so the next request builds a new one and starts a new fetch.
                        if (Audio352227.this.trackInfoTask != null) {
                            Audio352227.this.trackInfoTask.cancel(true);
                            Audio352227.this.trackInfoTask = null;
                            Audio352227.this.gettingTrackInfoItem = null;
                            Audio352227.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * When enabled, share is pinned to the action bar with its icon. The refresh item stays only
     * for lists that need it, and a refresh animation requested earlier is started now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * When the service is prepared, share uses what it is playing: its title unless that is the
     * no_track text, plus the uri for online items. Without a prepared service, it uses the list's
     * current row through buildListeningText, and with nothing at all it names the app. Refresh
     * saves the scroll and playback state before starting an expansion. Shuffle items leave
     * handled false, so the superclass also sees them. Repeat items count as handled only when a
     * list exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        final int itemId = menuItem.getItemId();
        if (itemId == R.id.share) {
            String listeningText = "";
            if (this.audioService != null && this.audioService.isPrepared()) {
                final String currentTitle = this.audioService.getCurrentTitle();
                if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                    listeningText = this.getString(R.string.listening_to, currentTitle);
                }
                final AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isOnline()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += currentItem.uri;
                }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                listeningText = this.buildListeningText(this.playlist.getCurrentItem());
            }
            String text = listeningText;
            if (listeningText.length() == 0) {
                text = this.getString(R.string.listening_to, AppUtils.getAppTitle(this, this.defaultIconRes));
            }
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            this.startActivity(intent);
            handled = true;
        }
        else if (itemId == R.id.refresh) {
            this.savePlaybackState();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
        }
        else if (itemId == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
        }
        else if (itemId == R.id.goto_current_track) {
            // Always answers with the no_current_track toast, whatever is playing.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_on) {
            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (itemId == R.id.shuffle_mode_off) {
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (itemId == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            else {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else {
                handled = false;
            }
        }
        else {
            handled = false;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground, and
     * clears retainingConfig.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown, including when it is shown again after recreation.
     * For dialog 2 it fills the view from the trackInfo fields. For dialog 3 it starts the fetch,
     * so a restored progress dialog restarts its task from the gettingTrackInfoItem restored in
     * onCreate.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // Each section below (artist, album, year, the trackInfoShoutcast text and
            // description) shows its heading, divider and text together only when its text is
            // non-empty; otherwise all three are hidden with GONE.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out;
                            // ScrollView clamps scrollTo to its content, so an earlier call could
                            // be cut short.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio352227.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == 3) {
            // A null item means there is nothing to fetch, and only an error toast follows.
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                // Live items use the stream's metadata. A uri already recorded in lastBadHtml
                // skips the fetch and opens the dialog with empty metadata, which shows only the
                // title. An empty result from the fetch is recorded there, so the next request for
                // that stream skips the fetch too.
                if (item.kind.isLive()) {
                    if (this.isNewErrorHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        final StreamMetadataTaskListener metadataListener = new StreamMetadataTaskListener() {
                            @Override
                            public final void onCancelled() {
                                Audio352227.this.trackInfoTask = null;
                                Audio352227.this.gettingTrackInfoItem = null;
                            }
                            
                            @Override
                            public final void onTrackInfoReady(final StreamMetadata streamMetadata) {
                                if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                                    Audio352227.this.showTrackInfoDialog(item, streamMetadata);
                                    return;
                                }
                                Audio352227.this.lastBadHtml = item.uri;
                                Audio352227.this.trackInfoTask = null;
                                Audio352227.this.gettingTrackInfoItem = null;
                                if (Audio352227.this.handler != null) {
                                    Audio352227.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio352227.this.removeDialog(3);
                                            Toast.makeText(Audio352227.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        final StreamMetadataTask metadataTask = new StreamMetadataTask(metadataListener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                        return;
                    }
                    this.showTrackInfoDialog(item, StreamMetadata.empty());
                    return;
                }
                // Non-live items go through a track info task: an asset fetch on a file descriptor
                // for items packaged with the app, or otherwise an artwork task given the uri.
                // Whichever one runs is kept in trackInfoTask so the cancel listener can reach it.
                this.gettingTrackInfoItem = item;
                final TrackInfoTaskListener trackInfoTaskListener = new TrackInfoTaskListener() {
                    @Override
                    public final void onCancelled() {
                        Audio352227.this.trackInfoTask = null;
                        Audio352227.this.gettingTrackInfoItem = null;
                    }
                    
                    @Override
                    public final void onTrackInfoReady(final TrackInfo trackInfo) {
                        Audio352227.this.trackInfoTask = null;
                        Audio352227.this.gettingTrackInfoItem = null;
                        Audio352227.this.removeDialog(3);
                        String trackInfoTitle;
                        // An empty title from the file falls back to the row's title. Artist,
                        // album and year come from the file, and the stream sections are blanked.
                        if (trackInfo.getTitle() != null && trackInfo.getTitle().length() > 0) {
                            trackInfoTitle = trackInfo.getTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        Audio352227.this.trackInfoTitle = trackInfoTitle;
                        Audio352227.this.trackInfoAlbum = trackInfo.getAlbum();
                        Audio352227.this.trackInfoArtist = trackInfo.getArtist();
                        Audio352227.this.trackInfoYear = trackInfo.getYear();
                        Audio352227.this.trackInfoShoutcast = "";
                        Audio352227.this.trackInfoDescription = "";
                        Audio352227.this.trackInfoScrollY = 0;
                        Audio352227.this.showingTrackInfo = true;
                        Audio352227.this.showDialog(2);
                        Audio352227.this.isNewErrorHtml(item.uri);
                    }
                    
                    @Override
                    public final void onTrackInfoUnavailable() {
                        Audio352227.this.trackInfoTask = null;
                        Audio352227.this.gettingTrackInfoItem = null;
                        if (Audio352227.this.handler != null) {
                            Audio352227.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio352227.this.removeDialog(3);
                                    Toast.makeText(Audio352227.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };
                if (item.isLocalAsset()) {
                    final AssetFetchTask assetTask = new AssetFetchTask(trackInfoTaskListener);
                    this.trackInfoTask = assetTask;
                    try {
                        final String uri = item.uri;
                        // A restarted screen may restore this before its list has loaded; the
                        // folder is then the one the list is built with.
                        final String folder = this.playlist != null ? this.playlist.folder : "Audio352227/playlist_823037_702461_352227";
                        // A null or empty folder leaves the uri unchanged; otherwise, for example,
                        // folder F and uri a.mp3 open F/a.mp3 in the assets.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(this.getAssets().openFd(path));
                        return;
                    }
                    catch (IOException e) {
                        // openFd failed, so the fetch is abandoned and the same error toast as for
                        // an unavailable result is posted.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio352227.this.removeDialog(3);
                                    Toast.makeText(Audio352227.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                final ArtworkTask artworkTask = new ArtworkTask(trackInfoTaskListener);
                this.trackInfoTask = artworkTask;
                artworkTask.execute(item.uri);
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio352227.this.removeDialog(3);
                        Toast.makeText(Audio352227.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries for the persisted shuffle and repeat modes each time the menu is
     * prepared, so the checked state follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(checkedId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For codes 1 to 3, a granted first result finishes the tone chain with the row kept in
     * pendingTrackIndex; a denial does nothing further. The pending pair is cleared after every
     * result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // grantResults can be empty when the permission request was interrupted, so the
                // length is checked before reading index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only managed lists are refreshed on return. An EXPANDED status reruns the expansion, SAVED
     * reloads the file with a one-day maximum age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio352227_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is going through a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back, under the same keys. The description scroll offset is
     * read from the live view only while the info dialog is showing, and the progress item is
     * saved only while a fetch runs.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService with a START action unless it is already bound or binding, registers
     * each of the three receivers once, and refreshes the controls. That refresh can run before
     * the connection arrives, in which case it disables the seek bar; onServiceConnected refreshes
     * again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingPending) {
            this.bindingPending = true;
            final Intent intent = new Intent("com.ixnerio.ellamai.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixnerio.ellamai.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixnerio.ellamai.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixnerio.ellamai.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixnerio.ellamai.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixnerio.ellamai.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixnerio.ellamai.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.ixnerio.ellamai.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.ixnerio.ellamai.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.ixnerio.ellamai.Audio352227.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.ixnerio.ellamai.Audio352227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.ixnerio.ellamai.Audio352227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.ixnerio.ellamai.Audio352227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.ixnerio.ellamai.Audio352227.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Saves a managed list unless the manager is already saving or expanding, then cancels the
     * cache sync and unbinds. It also unregisters the receivers and drops the cached title and
     * seek bar views, so the next start looks them up again, and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio352227_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbind when bound or still binding; bindingPending is reset so the next onStart binds
        // again.
        if (this.serviceBound || this.bindingPending) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background color of -1 leaves the controls bar as it is. The text color is passed on to
     * applyThemeColors, where -1 again means resolve it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int controlsBackgroundColor, final int textColor) {
        if (controlsBackgroundColor != -1) {
            this.controlsBackgroundColor = controlsBackgroundColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.ixnerio.ellamai.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixnerio.ellamai.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current list,
     * reapply the persisted modes, merge the list into the service and redraw. LOADED also saves
     * the list back and refreshes the controls, while EXPANDED stops the refresh animation.
     * NOT_LOADED falls back to an expansion, SAVED needs nothing, and ERROR stops the animation
     * only when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixnerio.ellamai.Audio352227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one. A service with no list, or with the list this screen
                // showed, is given the new list outright after the merge.
                final boolean replaceServiceList = Audio352227.this.audioService != null && (Audio352227.this.audioService.getPlaylist() == null || Audio352227.this.audioService.getPlaylist().isSamePlaylist(Audio352227.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio352227.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio352227.this.getShuffleMode();
                final Playlist currentPlaylist = Audio352227_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio352227.this.playlist = currentPlaylist;
                    Audio352227.this.playlist.repeatMode = repeatMode;
                    Audio352227.this.playlist.shuffleMode = shuffleMode;
                    Audio352227.this.mergePlaylist(Audio352227.this.playlist);
                    Audio352227.this.refreshPlaylistAdapter();
                    Audio352227.this.updateShuffleIndicator(Audio352227.this.getShuffleMode());
                    Audio352227.this.updateRepeatIndicator(Audio352227.this.getRepeatMode());
                    Audio352227.this.savePlaylist();
                    if (replaceServiceList) {
                        Audio352227.this.audioService.setPlaylist(Audio352227.this.playlist);
                        Audio352227.this.audioService.startIndex = 0;
                    }
                    Audio352227.this.refreshPlaybackUi();
                    // A paused service on this list restarts the elapsed time blinking, as on
                    // connection.
                    if (Audio352227.this.audioService != null && Audio352227.this.isPlaylistPlaying() && Audio352227.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio352227.this.blinker != null) {
                        Audio352227.this.blinker.pause();
                    }
                }
            }
            else if ("com.ixnerio.ellamai.Audio352227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio352227.this.expandPlaylist();
            }
            else if ("com.ixnerio.ellamai.Audio352227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean replaceServiceList = Audio352227.this.audioService != null && (Audio352227.this.audioService.getPlaylist() == null || Audio352227.this.audioService.getPlaylist().isSamePlaylist(Audio352227.this.playlist));
                final Playlist.RepeatMode repeatMode2 = Audio352227.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio352227.this.getShuffleMode();
                final Playlist currentPlaylist2 = Audio352227_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio352227.this.playlist = currentPlaylist2;
                    Audio352227.this.playlist.repeatMode = repeatMode2;
                    Audio352227.this.playlist.shuffleMode = shuffleMode2;
                    Audio352227.this.mergePlaylist(Audio352227.this.playlist);
                    Audio352227.this.refreshPlaylistAdapter();
                    Audio352227.this.updateShuffleIndicator(Audio352227.this.getShuffleMode());
                    Audio352227.this.updateRepeatIndicator(Audio352227.this.getRepeatMode());
                    if (replaceServiceList) {
                        Audio352227.this.audioService.setPlaylist(Audio352227.this.playlist);
                        Audio352227.this.audioService.startIndex = 0;
                    }
                }
                Audio352227.this.stopRefreshAnimation();
            }
            else if (!"com.ixnerio.ellamai.Audio352227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.ixnerio.ellamai.Audio352227.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.ixnerio.ellamai.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        // valueOf throws for a status name the enum does not know.
                        switch (PlaylistStatus.valueOf(stringExtra)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING: {
                                break;
                            }
                            case ERROR_EXPANDING: {
                                Audio352227.this.stopRefreshAnimation();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls. Every broadcast is ignored unless the
     * service holds this activity's list, so playback of another list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio352227.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.ixnerio.ellamai.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.ixnerio.ellamai.extra.STATE");
                intent.getIntExtra("com.ixnerio.ellamai.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on null or on
                // an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets the bar and the time, shows the play button, and stops the
                    // blinking with the time left visible. The title is cleared unless it is empty
                    // or already reads no_track.
                    case Stopped: {
                        if (Audio352227.this.seekBar == null) {
                            Audio352227.this.seekBar = (SeekBar)Audio352227.this.findViewById(R.id.seekbar);
                        }
                        if (Audio352227.this.seekBar != null) {
                            Audio352227.this.seekBar.setProgress(0);
                        }
                        Audio352227.this.setCurrentTimeText("0:00");
                        Audio352227.this.updatePlayPauseButtons(false);
                        if (Audio352227.this.blinker != null && Audio352227.this.currentTimeView != null) {
                            Audio352227.this.blinker.reset();
                            Audio352227.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio352227.this.statusText != null && !Audio352227.this.statusText.equals(Audio352227.this.getString(R.string.no_track))) {
                            Audio352227.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    // Playing refreshes the whole control set, which also posts the position
                    // updater again.
                    case Playing: {
                        Audio352227.this.refreshPlaybackUi();
                        Audio352227.this.updatePlayPauseButtons(true);
                        if (Audio352227.this.blinker != null && Audio352227.this.currentTimeView != null) {
                            Audio352227.this.blinker.reset();
                            Audio352227.this.currentTimeView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                    // Preparing shows the new title and the pause button at once and zeroes the
                    // position while the track loads.
                    case Preparing: {
                        if (Audio352227.this.audioService != null) {
                            Audio352227.this.setTrackTitle(Audio352227.this.audioService.getCurrentTitle());
                        }
                        Audio352227.this.updatePlayPauseButtons(true);
                        if (Audio352227.this.blinker != null && Audio352227.this.currentTimeView != null) {
                            Audio352227.this.blinker.reset();
                            Audio352227.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio352227.this.seekBar != null) {
                            Audio352227.this.seekBar.setProgress(0);
                        }
                        Audio352227.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Paused: {
                        Audio352227.this.updatePlayPauseButtons(false);
                        if (Audio352227.this.blinker != null) {
                            Audio352227.this.blinker.pause();
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The adapter is redrawn after every state broadcast, so the rows follow the new
                // state.
                final RecyclerView.Adapter adapter = Audio352227.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixnerio.ellamai.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio352227.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.ixnerio.ellamai.extra.SEEK_POSITION", 0);
                    Audio352227.this.seekBar.setProgress(intExtra);
                    Audio352227.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
            } else if ("com.ixnerio.ellamai.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. A real text that arrives while the
                // service is stopped and a title other than no_track is showing clears the title
                // instead.
                String stringExtra = intent.getStringExtra("com.ixnerio.ellamai.extra.NOW_PLAYING_TEXT");
                if (stringExtra == null || stringExtra.length() == 0) {
                    stringExtra = Audio352227.this.getString(R.string.no_track);
                }
                else if (Audio352227.this.audioService != null && Audio352227.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio352227.this.statusText != null && !Audio352227.this.statusText.equals(Audio352227.this.getString(R.string.no_track))) {
                    stringExtra = "";
                }
                Audio352227.this.setTrackTitle(stringExtra);
            } else if (!"com.ixnerio.ellamai.broadcast.TRACK_CHANGED".equals(action) && "com.ixnerio.ellamai.broadcast.ERROR".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.ixnerio.ellamai.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Audio352227.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }

    // Brings the cache entries in line with the playlist and the player state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute. doInBackground reads this activity's playlist and service
         * fields from the background thread, and onPostExecute redraws its list.
         */
        Audio352227 activity;

        /**
         * Walks the list in order and stops early once cancelled. A downloaded flag is kept only
         * when keepCached is on and the cached file exists on disk; otherwise it is cleared. With
         * a service, a cache entry left PLAYING or STREAMING for any row other than the service's
         * current item on this same list is set to STOPPED. The current item is marked STREAMING,
         * PLAYING or PAUSED to match the player. Without a service, only the downloaded flags are
         * checked.
         */
        @Override
        protected final Boolean doInBackground(Void... array) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean keepCached = CacheSettings.isKeepCached();
                boolean prefetchQueued = CacheSettings.isPrefetchQueued();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service holds another list, the current item does not matter,
                    // because both status rules below also require samePlaylist.
                    AudioItem item = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem item2 = this.activity.playlist.getItem(i);
                        if (item2 != null) {
                            final String uri = item2.uri;
                            final boolean sameAs = item2.isSameAs(item);
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem item3 = this.activity.cacheService.getItem(uri);
                                if (item3.downloaded) {
                                    boolean fileAvailable;
                                    if (keepCached && this.activity.cacheService != null && uri != null && uri.length() > 0 && new File(this.activity.cacheService.getFilePath(uri)).exists()) {
                                        fileAvailable = true;
                                    } else {
                                        fileAvailable = false;
                                    }
                                    if (!fileAvailable) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                final CacheItem.CacheState state = item3.state;
                                // With prefetchQueued on, a QUEUED entry skips the stop rule.
                                // Instead it starts the same download without autoplay as the
                                // download-only menu entry, but only for a streamable item that is
                                // not live.
                                if (!prefetchQueued || state != CacheItem.CacheState.QUEUED) {
                                    // For example, with the service streaming row 2 of this list,
                                    // an entry still PLAYING for row 0 becomes STOPPED, and row 2
                                    // is set to STREAMING below.
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameAs)) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                } else if (item2.isStreamable() && !item2.kind.isLive()) {
                                    this.activity.cacheService.downloadFile(item2.uri, false, false);
                                }
                            }
                            if (samePlaylist && sameAs) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    changed = false;
                    int n = this.activity.playlist.size();
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            boolean fileAvailable;
                            final String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri) && this.activity.cacheService.getItem(uri).downloaded) {
                                if (keepCached && this.activity.cacheService != null && uri != null && uri.length() > 0 && new File(this.activity.cacheService.getFilePath(uri)).exists()) {
                                    fileAvailable = true;
                                } else {
                                    fileAvailable = false;
                                }
                                if (!fileAvailable) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the sync changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
