/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread.
 * Each outcome is announced with a broadcast, and a PlaylistStatus is committed to shared
 * preferences, where the static helpers read it back for other components. LOAD reads a cached
 * playlist file if it is recent enough. EXPAND rebuilds the current playlist with tracks from four
 * string-array resources and may then save it. SAVE writes the current playlist to a file. The
 * static currentPlaylist hands results between these steps, and CANCEL is acted on in
 * onStartCommand by setting volatile flags that the worker checks between steps.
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

public class Audio351130_PlaylistManager
    extends IntentService
{
	/**
	 * Shared by all instances and by static callers. EXPAND and SAVE start from whatever this
	 * holds, so a load, an expand or setCurrentPlaylist must fill it first.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The cache of the latest load or save, kept so that onStartCommand and onDestroy, on another
	 * thread, can mark it cancelled.
	 */
	private volatile Playlist.PlaylistCache cache;
	/**
	 * The builder of the latest expand, kept for the same cross-thread cancellation. It outlives
	 * the expand, so a later load's cancel check still consults it.
	 */
	private volatile Playlist.Builder expander;
	/**
	 * Set only by a CANCEL in onStartCommand, and nothing here clears it. Later LOAD and EXPAND
	 * requests that reach their cancel checks in this instance therefore back out as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Falls back to UNKNOWN when nothing is stored. The stored text always comes from name() in
	 * setStatus, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			"com.ixnerio.ellamai.Audio351130.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context)
	{
		// EXPANDING counts both here and in isSaving, so during an expand all three checks report
		// true.
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns the playlist only when its header reads cleanly and it is fresh enough. A cancelled
	 * or failed header read returns null and leaves the status unchanged; otherwise the status
	 * ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		cache = new Playlist.PlaylistCache();
		if (cache != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				cache.readHeader(this, filename);
				if (!cache.isCancelled() && !cache.isFailed())
				{
					long age = now - cache.timestamp;
					// A maxAge of zero or less accepts any age. With maxAge 86400000 and a header
					// written three hours before now, age is 10800000 and the file is read. A
					// future timestamp gives a negative age and counts as stale.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						result = cache.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						// Found a stale cache file.
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from the write all end in
	 * ERROR_SAVING and an ERROR broadcast; only a completed write reaches SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			cache = new Playlist.PlaylistCache(playlist);
			if (cache != null)
			{
				try
				{
					cache.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ixnerio.ellamai.Audio351130.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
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

	/**
	 * commit() writes synchronously, so once this returns, readStatus in any component sees the
	 * new value. The field is set first so that broadcasts built afterwards carry it.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
			"com.ixnerio.ellamai.Audio351130.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the current field, so callers set the failure status before calling.
	 * Filename and playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixnerio.ellamai.Audio351130.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null)
		{
			broadcastIntent.putExtra("com.ixnerio.ellamai.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Allow any active save to complete.
		if ((status != PlaylistStatus.SAVING) && (cache != null) && (cache.isPending() || cache.isRunning()))
		{
			cache.state = Playlist.PlaylistCache.CacheState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	public Audio351130_PlaylistManager()
	{
		super("Audio351130_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String actionLoad = "com.ixnerio.ellamai.Audio351130.PlaylistManager.action.LOAD";
			final String actionExpand = "com.ixnerio.ellamai.Audio351130.PlaylistManager.action.EXPAND";
			final String actionSave = "com.ixnerio.ellamai.Audio351130.PlaylistManager.action.SAVE";
			final String actionCancel = "com.ixnerio.ellamai.Audio351130.PlaylistManager.action.CANCEL";

			final String action = intent.getAction();

			if (actionLoad.equals(action))
			{
				// Read extras.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILENAME");
				// 24 * 60 * 60 * 1000 is 86400000, which fits in an int before it is widened to
				// long.
				final long maxAge = intent.getLongExtra("com.ixnerio.ellamai.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000)); // Default 24 hours

				// Attempt to load the playlist.
				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Back out if cancelled while loading.
				if (cancelled || ((cache != null) && cache.isCancelled()) || ((expander != null) && expander.isCancelled()))
				{
					// Reached after loadPlaylist returns, so a CANCEL arriving mid-read discards
					// even a playlist that loaded. The expander term looks at the builder of any
					// earlier expand.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// If loaded successfully, notify any potential listener and save local reference.
				if (playlist != null)
				{
					if (playlist != null)
					{
						// Notify listeners of successful loading of cache.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ixnerio.ellamai.Audio351130.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
							"com.ixnerio.ellamai.PlaylistManager.extra.FILENAME",
							filename
						);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Notify any listeners that playlist not loaded.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ixnerio.ellamai.Audio351130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why nothing loaded, such as STALE or NOT_FOUND. It is still
					// LOADING when the header read failed without throwing.
					broadcastIntent.putExtra(
						"com.ixnerio.ellamai.PlaylistManager.extra.STATUS",
						status.name()
					);
					broadcastIntent.putExtra(
						"com.ixnerio.ellamai.PlaylistManager.extra.FILENAME",
						filename
					);
					sendBroadcast(broadcastIntent);
				}
			}
			else
			if (actionExpand.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// A snapshot, so reassigning currentPlaylist while tracks are added does not
				// change what this expand builds on.
				final Playlist skeletal = currentPlaylist;
				if (skeletal == null)
				{
					// Nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistID = skeletal.id;

				// Read extras.
				final int filesResID = intent.getIntExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILES_RES_ID", 0);
				// A missing extra here or above leaves 0, which is not a valid resource ID, so the
				// arrays are not read and the expand ends in ERROR_EXPANDING.
				final int titlesResID = intent.getIntExtra("com.ixnerio.ellamai.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResID = intent.getIntExtra("com.ixnerio.ellamai.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResID = intent.getIntExtra("com.ixnerio.ellamai.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILENAME");
				// "".equals(null) is false, so SAVE_AFTER_EXPANDING with no filename still sets
				// saveAfter, and the save then ends in ERROR_SAVING.
				boolean saveAfter =
					!"".equals(filename) &&
					intent.getBooleanExtra("com.ixnerio.ellamai.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// Attempt to expand the skeletal playlist.
				Playlist playlist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, skeletal.id);
					return;
				}
				else
				if (skeletal != null)
				{
					// Load resources.
					Resources resources = getResources();
					if ((resources != null) && (filesResID != 0) && (titlesResID != 0) && (descriptionsResID != 0) && (trackTypesResID != 0))
					{
						// Stored in the field before the arrays are read, so a CANCEL during the
						// build can reach it through onStartCommand.
						expander = new Playlist.Builder(
							skeletal.id,
							skeletal.name
						);
						if (expander != null)
						{
							// Load arrays
							final String[] files = resources.getStringArray(filesResID);
							final String[] titles = resources.getStringArray(titlesResID);
							final String[] descriptions = resources.getStringArray(descriptionsResID);
							final String[] trackTypes = resources.getStringArray(trackTypesResID);
							// Expand playlist
							expander.description = skeletal.description;
							expander.category = skeletal.category;
							expander.author = skeletal.author;
							expander.language = skeletal.language;
							playlist = expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}

				// Back out if cancelled while expanding.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}

				// If expanded successfully, notify any potential listener and save local reference.
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					if (playlist != null)
					{
						// Notify listeners of successful expansion.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ixnerio.ellamai.Audio351130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
							"com.ixnerio.ellamai.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id
						);
						sendBroadcast(broadcastIntent);
					}

					if (saveAfter)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					// Notify any listeners that playlist not expanded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else
			if (actionSave.equals(action))
			{
				// savePlaylist sets SAVING again when its inputs are valid, or replaces it with
				// ERROR_SAVING when they are not.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra("com.ixnerio.ellamai.PlaylistManager.extra.FILENAME")
				);
			}
			else
			if (actionCancel.equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread for every incoming intent, while onHandleIntent runs on the worker,
	 * which is why the cancel state lives in volatile fields.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startID)
	{
		// If this is just a cancel, flag and kill cache and expander immediately, quicker than
		// waiting for onHandleIntent() to get around to handling it.
		if (intent != null)
		{
			if ("com.ixnerio.ellamai.Audio351130.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				if (cache != null)
				{
					cache.state = Playlist.PlaylistCache.CacheState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// The CANCEL intent still goes to super below, so it is handed on like any other
				// intent.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startID);
	}
}
