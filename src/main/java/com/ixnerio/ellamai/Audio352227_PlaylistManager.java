/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result to other components by broadcast. onHandleIntent dispatches on the
 * intent action. A load reads a cached playlist through Playlist.PlaylistCache and keeps it only
 * if it is young enough. An expand rebuilds the current playlist from string-array resources
 * through Playlist.Builder and can then save it, and a save writes the current playlist. Results
 * go into the static currentPlaylist for the UI, and each step's status is written to shared
 * preferences so the static helpers can read it; cancel requests are caught in onStartCommand so
 * they reach a job already running.
 */
package com.ixnerio.ellamai;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists in {@link Audio352227},
 * on a background thread.
 */
public class Audio352227_PlaylistManager extends IntentService {
    /**
     * Prefix from which every action and extra name in this class is built.
     */
    public static final String BROADCAST_ROOT_INTENT_CATEGORY =
            "com.ixnerio.ellamai";
    /**
     * Added as a category to every broadcast this service sends.
     */
    public static final String BROADCAST_ROOT_INTENT_CATEGORY_DEFAULT =
            "android.intent.category.DEFAULT";
    /**
     * Result broadcasts append a suffix to this action, such as ".PLAYLIST_LOADED",
     * ".PLAYLIST_NOT_LOADED", ".PLAYLIST_EXPANDED", ".PLAYLIST_SAVED" or ".ERROR", giving for
     * example "com.ixnerio.ellamai.Audio352227.PlaylistManager.broadcast.ERROR".
     */
    public static final String BROADCAST_ROOT_INTENT_ACTION =
            BROADCAST_ROOT_INTENT_CATEGORY + ".Audio352227.PlaylistManager.broadcast";
    public static final String BROADCAST_ROOT_EXTRA =
            BROADCAST_ROOT_INTENT_CATEGORY + ".PlaylistManager.extra";
    /**
     * Same string as EXTRA_FILENAME, so the file name uses one key both in requests and in the
     * broadcasts that answer them.
     */
    public static final String BROADCAST_INTENT_EXTRA_NAME_FILENAME =
            BROADCAST_ROOT_EXTRA + ".FILENAME";
    public static final String BROADCAST_INTENT_EXTRA_NAME_PLAYLIST_ID =
            BROADCAST_ROOT_EXTRA + ".PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name, such as "STALE" or "NOT_FOUND".
     */
    public static final String BROADCAST_INTENT_EXTRA_NAME_STATUS =
            BROADCAST_ROOT_EXTRA + ".STATUS";
    /**
     * Request actions handled by onHandleIntent; CANCEL takes effect in onStartCommand instead.
     */
    public static final String ACTION_PLAYLIST_LOAD =
            BROADCAST_ROOT_INTENT_CATEGORY + ".Audio352227.PlaylistManager.action.LOAD";
    public static final String ACTION_PLAYLIST_SAVE =
            BROADCAST_ROOT_INTENT_CATEGORY + ".Audio352227.PlaylistManager.action.SAVE";
    public static final String ACTION_PLAYLIST_EXPAND =
            BROADCAST_ROOT_INTENT_CATEGORY + ".Audio352227.PlaylistManager.action.EXPAND";
    public static final String ACTION_PLAYLIST_CANCEL =
            BROADCAST_ROOT_INTENT_CATEGORY + ".Audio352227.PlaylistManager.action.CANCEL";
    static final String EXTRA_FILENAME =
            BROADCAST_ROOT_EXTRA + ".FILENAME";
    static final String EXTRA_FILES_RES_ID =
            BROADCAST_ROOT_EXTRA + ".FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            BROADCAST_ROOT_EXTRA + ".TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            BROADCAST_ROOT_EXTRA + ".DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            BROADCAST_ROOT_EXTRA + ".TRACK_TYPES_RES_ID";
    /**
     * Honoured unless EXTRA_FILENAME is the empty string; a missing file name with this flag set
     * still tries a save, which ends in ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            BROADCAST_ROOT_EXTRA + ".SAVE_AFTER_EXPANDING";
    /**
     * Age limit for a load; zero or a negative value accepts a cached playlist of any age, and a
     * missing extra means one day (86400000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            BROADCAST_ROOT_EXTRA + ".MAX_AGE_MILLISECS";
    /**
     * Status is stored under SHARED_PREF_STATUS in this private preferences file, so the static
     * helpers can read it through any ContextWrapper of the app.
     */
    private static final String SHARED_PREFS_NAME = "com.ixnerio.ellamai.Audio352227.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";
    /**
     * Volatile because these are set on the worker thread but read and cancelled from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistCache playlistStore;
    private volatile Playlist.Builder playlistExpander;
    /**
     * Once set it stays set for this service instance, so later load and expand requests handled
     * by the same instance report themselves as cancelled.
     */
    private volatile boolean cancelled;  // set by a cancel request
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  // last status, also kept in shared preferences

    /**
     * Input of expand and save, replaced by each successful load or expand, and replaceable by the
     * UI through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist; // convenience var, for UI activity to show current playlist

    public Audio352227_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio352227_PlaylistManager");
    }

    // for UI to get static playlist instance, since this is stored in a service
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the cached playlist only when its header reads without cancel or failure and its
     * timestamp is within maxAge; otherwise returns null with status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left unchanged.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAge) {
        playlistStore = new Playlist.PlaylistCache();
        if (playlistStore != null) {
            try {
                // Taken before the header is read, so time spent reading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                playlistStore.readHeader(this, playlistFileName);
                // A header read that is cancelled or fails without throwing falls through to null
                // and leaves the status as it was, normally LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long age = now - playlistStore.timestamp;
                    // Negative age (timestamp after now) counts as stale; with maxAge 86400000, a
                    // header 2 hours old (age 7200000) is FRESH and one 25 hours old (90000000) is
                    // STALE.
                    if (maxAge <= 0 || ((age >= 0) && (age <= maxAge))) {
                        Playlist tempPlaylist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        return tempPlaylist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ee) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a string
     * that is not a PlaylistStatus name, and setStatus stores only name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(SHARED_PREF_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    // for UI to replace the current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new PlaylistCache and broadcasts PLAYLIST_SAVED with the file
     * name; a null playlist, a null or empty name, or an IOException ends in ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if ((playlist != null) && (playlistFileName != null) && !"".equals(playlistFileName)) {
            // SAVING is set before the write so onDestroy leaves playlistStore running until the
            // file is written.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistCache(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_ROOT_INTENT_ACTION +
                        ".PLAYLIST_SAVED");
                i.addCategory(BROADCAST_ROOT_INTENT_CATEGORY_DEFAULT);
                i.putExtra(BROADCAST_INTENT_EXTRA_NAME_FILENAME, playlistFileName);
                sendBroadcast(i);
                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        // all save error conditions fall through to here
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast carries ERROR_SAVING and the file name, which may itself be null or
        // empty.
        broadcastError(playlistFileName, null);
    }

    /**
     * The field is set first; commit() then writes synchronously, so a readStatus right after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so every caller sets the status first; the file name and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ROOT_INTENT_ACTION +
                ".ERROR");
        i.addCategory(BROADCAST_ROOT_INTENT_CATEGORY_DEFAULT);
        i.putExtra(BROADCAST_INTENT_EXTRA_NAME_STATUS, status.name());
        if (filename != null) i.putExtra(BROADCAST_INTENT_EXTRA_NAME_FILENAME, filename);
        if (playlistId != null) i.putExtra(BROADCAST_INTENT_EXTRA_NAME_PLAYLIST_ID, playlistId);
        sendBroadcast(i);
    }

    /**
     * These helpers read the persisted status rather than the field, so a UI can ask without a
     * reference to the running service; they see only the last value written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy(){
        // stop a running playlistStore or playlistExpander;
        // playlistStore is not stopped while saving
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning()))
                playlistStore.state = Playlist.PlaylistCache.CacheState.CANCELLED;
        }
        // The expander is cancelled whatever the status, unlike playlistStore above.
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);  // one day
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation wins over a loaded playlist: the cancel flag, a cancelled store, or
                // an expander cancelled during an earlier expand all give CANCELLED_LOADING.
                if (cancelled || ((playlistStore != null) && playlistStore.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_ROOT_INTENT_ACTION +
                                ".PLAYLIST_LOADED");
                        i.addCategory(BROADCAST_ROOT_INTENT_CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;  // convenience var, for UI activity to show current playlist
                        i.putExtra(BROADCAST_INTENT_EXTRA_NAME_FILENAME, filename);
                        sendBroadcast(i);
                    }
                } else {
                    // all load error conditions should fall through to here
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ROOT_INTENT_ACTION +
                            ".PLAYLIST_NOT_LOADED");
                    i.addCategory(BROADCAST_ROOT_INTENT_CATEGORY_DEFAULT);
                    // Here the status is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist, or
                    // still LOADING if the header read failed without throwing.
                    i.putExtra(BROADCAST_INTENT_EXTRA_NAME_STATUS, status.name());
                    i.putExtra(BROADCAST_INTENT_EXTRA_NAME_FILENAME, filename);
                    sendBroadcast(i);
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                // Expanding rebuilds currentPlaylist with tracks from four string-array resources,
                // publishes it, and optionally saves it.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Local copy, so a setCurrentPlaylist call from the UI during the expand does not
                // change its source.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A missing resource id extra is read as 0, which names no array, so the arrays
                // are not read and the expand ends in ERROR_EXPANDING.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);         // REQUIRED
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);   // FOR SAVING (REQUIRED IF DOING SAVE)
                // A null file name passes this test, since !"".equals(null) is true; only the
                // empty string turns the save off.
                final boolean saveAfterExpanding = (!"".equals(saveFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (originalPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null && filesResId != 0 && titlesResId != 0
                            && descriptionsResId != 0 && trackTypesResId != 0) {
                        // The builder keeps the original's id and name, and the lines below copy
                        // its description, category, author and language; the tracks come from the
                        // resource arrays.
                        playlistExpander = new Playlist.Builder(
                                originalPlaylist.id, originalPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources
                                    .getStringArray(titlesResId);
                            final String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            final String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                            playlistExpander.description = originalPlaylist.description;
                            playlistExpander.category = originalPlaylist.category;
                            playlistExpander.author = originalPlaylist.author;
                            playlistExpander.language = originalPlaylist.language;
                            newPlaylist = playlistExpander.addTracks(files,
                                    titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel from onStartCommand during addTracks or build shows up here, and no
                // EXPANDED broadcast or save follows.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_ROOT_INTENT_ACTION +
                                    ".PLAYLIST_EXPANDED");
                            i.addCategory(BROADCAST_ROOT_INTENT_CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;  // convenience var, for UI activity to show current playlist
                            // The new playlist's id, which the builder took from the original.
                            i.putExtra(BROADCAST_INTENT_EXTRA_NAME_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                // Runs after the EXPANDED broadcast; savePlaylist then replaces the status with
                // SAVING, followed by SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, saveFilename);
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist or a missing file name
                // gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);  // REQUIRED
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                cancelled = true;
                // stop a running playlistStore and playlistExpander, then the service
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistCache.CacheState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stopping the service leads to onDestroy, which applies the same cancellation
                // again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
