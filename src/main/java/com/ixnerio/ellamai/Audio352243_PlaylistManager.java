/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast. A LOAD reads a cached file into the shared static
 * current playlist. An EXPAND rebuilds that playlist from four string-array resources and may then
 * save it, and a SAVE writes it out. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static query methods can read it from other components. A
 * CANCEL is caught in onStartCommand on the main thread, which sets a flag, cancels the live cache
 * or builder and stops the service.
 */
package com.ixnerio.ellamai;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio352243_PlaylistManager extends IntentService {
  /**
   * Static, so a playlist loaded or expanded by one service instance is still there for the next
   * instance and for getCurrentPlaylist callers in the same process.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent reads and writes them on the worker thread.
   */
  volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
  volatile private Playlist.PlaylistCache store;
  volatile private Playlist.Builder expander;
  /**
   * Set only by a CANCEL and never cleared, so once it is set, any later LOAD in this instance
   * ends as CANCELLED_LOADING, and any later EXPAND with a current playlist ends as
   * CANCELLED_EXPANDING.
   */
  volatile private boolean cancelled;

  public Audio352243_PlaylistManager() {
    super("Audio352243_PlaylistManager");
  }

  @Override public void onCreate() {
    super.onCreate(); // if we override onCreate, we should call super.onCreate()
  }

  @Override public void onDestroy() {
    // While the status is SAVING the cache is left alone, so a write in progress is not marked
    // cancelled here.
    if (status != PlaylistStatus.SAVING && store != null
          && (store.isPending() || store.isRunning())) {
      // If the store is still loading or saving, make sure to stop it because we're shutting down.
      store.state = Playlist.PlaylistCache.CacheState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      // If there's an expansion pending or running, make sure to stop it because
      // we're shutting down.
      expander.cancel();
    }
    super.onDestroy(); // if we override onDestroy, we should call super.onDestroy()
  }

  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.ixnerio.ellamai.Audio352243.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILENAME");
        // Without a MAX_AGE extra the cache may be up to one day old; zero or a negative value
        // turns the age check off in loadPlaylist.
        long maxAge = intent.getLongExtra("com.ixnerio.ellamai.PlaylistManager.extra.MAX_AGE_MILLISECS",
                DateUtils.DAY_IN_MILLIS);
        // An empty or missing filename fails before any cache is created, with ERROR_LOADING as
        // the broadcast status.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // A cancellation takes priority over a result: even a playlist that finished loading is
        // dropped and reported as CANCELLED_LOADING.
        if (cancelled || (store != null && store.isCancelled())
                      || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent("com.ixnerio.ellamai.Audio352243.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is published in the static field before the broadcast is sent, so a
            // receiver that calls getCurrentPlaylist sees it.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
          }
        } else {
          Intent broadcastIntent = new Intent("com.ixnerio.ellamai.Audio352243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here holds the reason loadPlaylist left, such as STALE, NOT_FOUND or
          // ERROR_LOADING.
          broadcastIntent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(broadcastIntent);
        }
      } else if ("com.ixnerio.ellamai.Audio352243.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Expansion works from whatever playlist the last LOAD or EXPAND published; with none, the
        // request ends as ERROR_EXPANDING with no ids in the broadcast.
        Playlist template = currentPlaylist;
        String playlistId;
        if (template != null) {
          playlistId = template.id;
          // All four ids must name string-array resources. 0 is not a valid resource id, so a
          // missing one ends in ERROR_EXPANDING without reading the arrays.
          int filesResId = intent.getIntExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.ixnerio.ellamai.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.ixnerio.ellamai.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.ixnerio.ellamai.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILENAME");
          // A missing FILENAME gives null, which passes the empty-string test; with
          // SAVE_AFTER_EXPANDING set, savePlaylist then rejects the null name and reports
          // ERROR_SAVING after the PLAYLIST_EXPANDED broadcast.
          boolean doSave = !("".equals(filename))
            && intent.getBooleanExtra("com.ixnerio.ellamai.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, template.id);
            return;
          } else if (template != null) {
            Resources res = getResources();
            if (res != null && filesResId != 0 && titlesResId != 0 && descriptionsResId != 0 && trackTypesResId != 0) {
              // For our expansions, we need to build playlists.
              expander = new Playlist.Builder(template.id, template.name);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                // Inherit description, category, author and language.
                expander.category = template.category;
                expander.author = template.author;
                expander.description = template.description;
                expander.language = template.language;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked before the result, so a builder cancelled during expansion reports
          // CANCELLED_EXPANDING even if build returned a playlist.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent broadcastIntent = new Intent("com.ixnerio.ellamai.Audio352243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(broadcastIntent);
            }
            if (doSave) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.ixnerio.ellamai.Audio352243.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves the shared current playlist; if none has been loaded or expanded, savePlaylist
        // reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILENAME"));
      } else if ("com.ixnerio.ellamai.Audio352243.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread as soon as the intent is sent, unlike onHandleIntent, so a CANCEL
   * reaches work already running on the worker thread instead of waiting in the queue behind it.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null)
        && "com.ixnerio.ellamai.Audio352243.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      // Flag cancellation, stop any running work, and stop the service.
      cancelled = true;
      if (store != null) {
        store.state = Playlist.PlaylistCache.CacheState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Reads the cache header first and reads the full playlist only when the header is neither
   * cancelled, failed nor too old. It returns null in every case except FRESH, and a cancelled or
   * failed header leaves the status at LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    // Assigned to the field before reading, so onStartCommand can mark this cache cancelled during
    // the read.
    store = new Playlist.PlaylistCache(); // Create a new PlaylistCache instance.
    if (store != null) {
      try {
        // The clock is read before the header, so time spent reading does not count toward the
        // age.
        long time = System.currentTimeMillis();
        // Loads data from the filename into the store.
        store.readHeader(this, filename);
        if (!store.isCancelled() && !store.isFailed()) {
          // Check for max age!
          long age = time - store.timestamp;
          // With the default maxAge of 86,400,000 ms, a header stamped 90,000,000 ms ago gives an
          // age above maxAge, so the result is STALE. A timestamp in the future gives a negative
          // age and is also STALE.
          if ((maxAge > 0)
              && (    (age < 0)
                   || (age > maxAge))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // If not cancelled, not finished, and not stale, read content from the store.
            playlist = store.readPlaylist(this); // we only read if we loaded successfully
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException ex) {
        // A missing file is kept apart from other IO failures, so receivers can see NOT_FOUND in
        // the status extra.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist; // Will be null if an error occurs.
  }

  /**
   * Saves a playlist to a file and broadcasts the result.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, skips writing and falls through to the
    // ERROR_SAVING broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The new cache replaces the field, so a CANCEL during the write reaches this cache.
      store = new Playlist.PlaylistCache(playlist);
      if (store != null) {
        try {
          store.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction("com.ixnerio.ellamai.Audio352243.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(intent);
          // Returning here keeps a successful save from reaching the error path below.
          return;
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    // If we get here, there's an error.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  // Reads the persisted status.
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
            "com.ixnerio.ellamai.Audio352243.PlaylistManager", MODE_PRIVATE);
    // Returns UNKNOWN when no status has ever been written; a stored string that is not a
    // PlaylistStatus name makes valueOf throw IllegalArgumentException.
    if ((prefs != null) && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(
              prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;  // status persists, so it can be queried.
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(
            "com.ixnerio.ellamai.Audio352243.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so the new status is stored before the broadcast that
        // follows, and a receiver calling readStatus sees it.
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from the current field, so callers set the status before calling this;
   * a null argument leaves its extra out.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.ixnerio.ellamai.Audio352243.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }

  /**
   * These queries read the persisted status, not the field, so they work without a running
   * service. They report the last status written, which stays EXPANDING if the process ends during
   * an expansion.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Replaces the shared playlist that EXPAND and SAVE work from.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
}
