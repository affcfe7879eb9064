/*
 * Runs an Android service that holds an audio cache store, forwards the CacheStore calls to it,
 * and coordinates the background services that download files and save or load the store. Work is
 * handed off by starting FileDownloader, AudioCacheSaver or AudioCacheLoader with intent extras.
 * Their results come back as broadcasts, which the three receivers registered in onCreate turn
 * into status updates and this service's own broadcasts. Switching to another cache file first
 * saves the loaded one and parks the target name in pendingFilename, which the saver receiver
 * loads once that save ends. Status changes in the store go both to a STATUS_CHANGE broadcast and
 * to an optional listener set through setListener.
 */
package com.ixnerio.ellamai;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every CacheStore method here delegates to the cache field. When the field is null, as it is
 * after onDestroy, each returns a neutral value instead: an empty string, false, NONE or
 * CacheItem.empty().
 */
public class AudioCacheService extends Service implements CacheStore
{
	/**
	 * Name of the cache file whose contents are in cache. It stays empty until a load succeeds,
	 * and onDestroy saves back to it.
	 */
	private String loadedFilename = "";
	/**
	 * Name of the file the loader is working on. The loader receiver acts only on results whose
	 * filename matches it, and loadCache will not restart the same file while it is set. It is
	 * cleared to empty after each result.
	 */
	private String loadingFilename;
	/**
	 * Name of the file the saver is working on. It gates saver results and duplicate saves the
	 * same way loadingFilename does for loads.
	 */
	private String savingFilename;
	/**
	 * File to load once the current save finishes, set by switchCache. An empty value means no
	 * switch is waiting.
	 */
	private String pendingFilename = "";
	private boolean loading;
	private boolean saving;
	/**
	 * Starts as a fresh map, is replaced by the parcel from each successful load, and is set to
	 * null in onDestroy.
	 */
	private CacheStore cache = new AudioCacheMap();
	private CacheStore.CacheListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		// Recreates the store if it was dropped or is the shared EMPTY instance, so the listener
		// below is never attached to EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		// The listener field is read on each change rather than captured here, so a client that
		// calls setListener later still receives updates.
		cache.setListener(new CacheStore.CacheListener() {
			@Override
			public final void onStatusChanged(String filename, CacheItem.CacheState status) {
				sendStatusBroadcast(filename, status);
				if (listener != null)
					listener.onStatusChanged(filename, status);
			}
		});
		// Each receiver is created and registered only when its field is null, so one instance
		// never registers the same kind of receiver twice.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixnerio.ellamai.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixnerio.ellamai.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixnerio.ellamai.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixnerio.ellamai.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
		// Registering the saver receiver also resets the save state, so a stale savingFilename
		// cannot make a new save look like a duplicate.
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixnerio.ellamai.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ixnerio.ellamai.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ixnerio.ellamai.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFilename = "";
			}
		}
		// Likewise, registering the loader receiver clears the load state so the first loadCache
		// call is not skipped.
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixnerio.ellamai.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ixnerio.ellamai.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ixnerio.ellamai.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFilename = "";
			}
		}
	}

	/**
	 * Used for all three receivers, so each follows the same per-API registration rule.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// From API 33 a receiver can be registered as not exported; before it, a signature
		// permission keeps broadcasts from other apps from being delivered to it.
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final save, so its SAVED or ERROR result is never
		// handled by this instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		// savingFilename was just cleared, so this save is not dropped as a duplicate. When
		// nothing was ever loaded, loadedFilename is empty and nothing is saved.
		saveCache(loadedFilename);
		// The listener is cleared before the reference is dropped; after this, every delegating
		// method returns its null-store default.
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START and SET_ITEM are accepted but do nothing, and any other unlisted action is
		// ignored.
		String action = intent.getAction();
		if (action.equals(AudioCacheService.ACTION_START)) {
		}
		else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
			// A missing or empty filename extra falls back to the default cache file name. The
			// LOAD branch below does the same.
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (filename == null || filename.length() == 0)
				filename = "com.ixnerio.ellamai_cache.dat";
			saveCache(filename);
		}
		else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (filename == null || filename.length() == 0)
				filename = "com.ixnerio.ellamai_cache.dat";
			loadCache(filename);
		}
		else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
		}
		else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
			// Download and delete are keyed by the source URI extra; both boolean flags default to
			// false when they are absent.
			downloadFile(intent.getStringExtra("com.ixnerio.ellamai.extra.FROM_URI"),
				intent.getBooleanExtra("com.ixnerio.ellamai.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.ixnerio.ellamai.extra.AUTOPLAY", false));
		}
		else if (action.equals(AudioCacheService.ACTION_DELETE))
			deleteCachedFile(intent.getStringExtra("com.ixnerio.ellamai.extra.FROM_URI"));
		// With START_NOT_STICKY, the system does not restart the service to redeliver a null
		// intent after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}

	@Override
	public final String getCacheDirectory()
	{
		if (cache != null)
			return cache.getCacheDirectory();
		return "";
	}

	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void setProgress(String uri, int progress)
	{
		if (cache != null)
			cache.setProgress(uri, progress);
	}

	@Override
	public final void setProgressStatus(String uri, int progress, CacheItem.CacheState status)
	{
		if (cache != null)
			cache.setProgressStatus(uri, progress, status);
	}

	@Override
	public final void setStatus(String uri, CacheItem.CacheState status)
	{
		if (cache != null)
			cache.setStatus(uri, status);
	}

	@Override
	public final void setFilePath(String uri, String path)
	{
		if (cache != null)
			cache.setFilePath(uri, path);
	}

	@Override
	public final void setDownloaded(String uri, boolean downloaded)
	{
		if (cache != null)
			cache.setDownloaded(uri, downloaded);
	}

	@Override
	public final String createFilePath(String uri)
	{
		if (cache != null)
			return cache.createFilePath(uri);
		return "";
	}

	/**
	 * Returns true when the file is already present or a download was started. It returns false
	 * when the store is null, the URI is empty, or caching is disabled. For example, with
	 * overwrite false and a downloaded item whose file still exists, no download starts: the
	 * status becomes READY and ALREADY_IN_CACHE is broadcast with the path and the autoplay flag.
	 */
	public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay)
	{
		if (cache != null && uri != null && uri.length() > 0) {
			// Check if already downloaded
			if (!overwrite && isDownloaded(uri)) {
				String filePath = getFilePath(uri);
				// The downloaded flag alone is not trusted. If the file has disappeared, control
				// falls through to a fresh download.
				if ((new File(filePath)).exists()) {
					setStatus(uri, CacheItem.CacheState.READY);
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.ixnerio.ellamai.extra.FROM_URI", uri);
					broadcast.putExtra("com.ixnerio.ellamai.extra.TO_PATH", filePath);
					broadcast.putExtra("com.ixnerio.ellamai.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcast);
					return true;
				}
			}
			if (CacheSettings.isEnabled()) {
				// The item is marked QUEUED before the downloader starts. The downloader's
				// DOWNLOADING broadcast later moves it on through the receiver below.
				setStatus(uri, CacheItem.CacheState.QUEUED);

				// Create download directory
				File downloadDirectory = new File(getCacheDirectory());
				// mkdirs creates any missing parent directories and simply returns false if the
				// directory already exists.
				downloadDirectory.mkdirs();

				// Assign local file path
				String localPath = createFilePath(uri);
				// The path is stored first so that getFilePath below hands the downloader the same
				// path that the store records.
				setFilePath(uri, localPath);

				// Start download
				Intent service = new Intent(this, FileDownloader.class);
				service.putExtra("com.ixnerio.ellamai.extra.FROM_URI", uri);
				service.putExtra("com.ixnerio.ellamai.extra.TO_PATH", getFilePath(uri));
				service.putExtra("com.ixnerio.ellamai.extra.ACCEPT_HEADER", "audio/*");
				service.putExtra("com.ixnerio.ellamai.extra.AUTOPLAY", autoplay);
				service.putExtra("com.ixnerio.ellamai.extra.OVERWRITE", false);
				ArrayList<String> unacceptables = new ArrayList<>();
				unacceptables.add("text/html");
				service.putStringArrayListExtra("com.ixnerio.ellamai.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
				startService(service);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true whenever the item is marked downloaded, even if its path is empty or the file
	 * is already gone. Otherwise it returns false. The deletion itself runs in FileDeleteTask, and
	 * its outcome arrives later through the callback.
	 */
	public final boolean deleteCachedFile(String uri)
	{
		if (cache != null && uri != null && uri.length() > 0) {
			if (CacheSettings.isEnabled()) {
				// Check if file is downloaded
				if (isDownloaded(uri)) {
					final String filePath = getFilePath(uri);
					if (filePath != null && filePath.length() > 0) {
						// Check if file exists
						if ((new File(filePath)).exists()) {
							FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public final void onResult(boolean success) {
									// On success the item stays in the store but is marked not
									// downloaded and READY, then DELETED is broadcast with the URI
									// and old path. On failure an ERROR broadcast carries a
									// localized message and the URI.
									if (success) {
										cache.setDownloaded(uri, false);
										cache.setStatus(uri, CacheItem.CacheState.READY);
										Intent broadcast = new Intent();
										broadcast.setAction(AudioCacheService.BROADCAST_DELETED);
										broadcast.addCategory(Intent.CATEGORY_DEFAULT);
										broadcast.putExtra("com.ixnerio.ellamai.extra.FROM_URI", uri);
										broadcast.putExtra("com.ixnerio.ellamai.extra.TO_PATH", filePath);
										sendBroadcast(broadcast);
									}
									else {
										String message = getString(R.string.unable_to_delete_file, filePath);
										Intent broadcast = new Intent();
										broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
										broadcast.addCategory(Intent.CATEGORY_DEFAULT);
										broadcast.putExtra("com.ixnerio.ellamai.extra.ERROR_MESSAGE", message);
										broadcast.putExtra(AudioCacheService.EXTRA_FILE, uri);
										sendBroadcast(broadcast);
									}
								}
							});

							deleter.execute(filePath);
							return true;
						}
						// If not, make sure to update the download status
						setDownloaded(uri, false);
						setStatus(uri, CacheItem.CacheState.READY);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sends a CANCEL request to the downloader only when the item's status is DOWNLOADING; any
	 * other status, QUEUED included, is left as it is. The status becomes CANCELLED only when the
	 * downloader's CANCELLED broadcast reaches the receiver.
	 */
	public final void cancelDownload(String uri)
	{
		if (cache != null && uri != null && uri.length() > 0) {
			CacheItem.CacheState itemStatus = getStatus(uri);
			if (itemStatus != CacheItem.CacheState.QUEUED && itemStatus == CacheItem.CacheState.DOWNLOADING) {
				Intent cancel = new Intent("com.ixnerio.ellamai.FileDownloader.action.CANCEL",
					null, getApplicationContext(), FileDownloader.class);
				cancel.putExtra("com.ixnerio.ellamai.extra.FROM_URI", uri);
				startService(cancel);
				return;
			}
		}
	}

	@Override
	public final boolean hasItem(String uri)
	{
		if (cache != null)
			return cache.hasItem(uri);
		return false;
	}

	@Override
	public final boolean isDownloaded(String uri)
	{
		if (cache != null)
			return cache.isDownloaded(uri);
		return false;
	}

	@Override
	public final CacheItem.CacheState getStatus(String uri)
	{

		if (cache != null)
			return cache.getStatus(uri);
		return CacheItem.CacheState.NONE;
	}

	@Override
	public final String getFilePath(String uri)
	{
		if (cache != null)
			return cache.getFilePath(uri);
		return "";
	}

	@Override
	public final String getFileName(String uri)
	{
		if (cache != null)
			return cache.getFileName(uri);
		return "";
	}

	@Override
	public final CacheItem getItem(String uri)
	{
		if (cache != null)
			return cache.getItem(uri);
		return CacheItem.empty();
	}

	/**
	 * Passes the whole store to the saver as a parcelable extra, so cache must be an AudioCacheMap
	 * here. For example, saving a.dat while savingFilename is a.dat does nothing. Saving b.dat
	 * instead starts another saver and replaces savingFilename, so only b.dat's result is acted
	 * on.
	 */
	private void saveCache(String filename)
	{
		if (filename != null && filename.length() > 0) {
			if (cache != null) {
				if (!filename.equals(savingFilename)) {
					Intent service = new Intent(this, AudioCacheSaver.class);
					service.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
					service.putExtra(EXTRA_FILENAME, filename);
					saving = true;
					savingFilename = filename;
					startService(service);
				}
			}
		}
	}

	/**
	 * Ignores results for any file other than savingFilename. All three outcomes clear the save
	 * state and then load any pendingFilename, so a switch still goes ahead when the save failed
	 * or was cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent data)
		{
			String action = data.getAction();
			if ("com.ixnerio.ellamai.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = data.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.BROADCAST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					saving = false;
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// loadCache clears pendingFilename itself when it starts that file. This
						// reset also covers the case where loadCache skipped it because that file
						// was already loading.
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.ixnerio.ellamai.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = data.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					sendCancelledBroadcast(filename);
					saving = false;
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.ixnerio.ellamai.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = data.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					sendErrorBroadcast();
					saving = false;
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Starts the loader unless the same file is already loading. The store is replaced only when
	 * LOADED arrives, so until then reads still see the old contents.
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0) {
			if (cache != null) {
				if (!filename.equals(loadingFilename)) {
					Intent service = new Intent(this, AudioCacheLoader.class);
					service.putExtra(EXTRA_FILENAME, filename);
					loading = true;
					loadingFilename = filename;
					startService(service);
					if (filename.equals(pendingFilename))
						pendingFilename = "";
				}
			}
		}
	}

	/**
	 * With nothing loaded yet, the file is loaded at once. Otherwise a different file waits in
	 * pendingFilename while the current one is saved. Asking for the already loaded file cancels
	 * any waiting switch. For example, with a.dat loaded, switchCache("b.dat") saves a.dat, and
	 * the saver receiver then loads b.dat. filename must not be null, because its length is read
	 * first.
	 */
	public final void switchCache(String filename)
	{
		if (filename.length() > 0) {
			if (loadedFilename != null && loadedFilename.length() != 0) {
				if (!filename.equals(loadedFilename)) {
					pendingFilename = filename;
					saveCache(loadedFilename);
				}
				else
					pendingFilename = "";
			}
			else
				loadCache(filename);
		}
	}

	/**
	 * Ignores results for any file other than loadingFilename. A LOADED result replaces the whole
	 * store with the loader's parcel and records the file as loaded. Cancelled and error results
	 * leave the previous store and loadedFilename in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent data)
		{
			String action = data.getAction();
			if ("com.ixnerio.ellamai.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = data.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {
					loadedFilename = filename;
					cache = (AudioCacheMap)data.getParcelableExtra(EXTRA_AUDIO_CACHE);
					if (filename.equals(pendingFilename))
						pendingFilename = "";
					// The new store needs the same listener as the one built in onCreate; without
					// it, its status changes would reach neither the broadcast nor the client
					// listener.
					cache.setListener(new CacheStore.CacheListener() {
						@Override
						public final void onStatusChanged(String filename, CacheItem.CacheState status) {
							sendStatusBroadcast(filename, status);
							if (listener != null)
								listener.onStatusChanged(filename, status);
						}
					});
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.BROADCAST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					loading = false;
					loadingFilename = "";
				}
			}
			else if ("com.ixnerio.ellamai.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = data.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {
					sendCancelledBroadcast(filename);
					loading = false;
					loadingFilename = "";
				}
			}
			else if ("com.ixnerio.ellamai.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = data.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {
					sendErrorBroadcast();
					loading = false;
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Ignores results for URIs that are not in the store. DOWNLOADING and DOWNLOADED update the
	 * item and are re-broadcast under this service's own actions with the URI and path. CANCELLED
	 * only changes the status.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent data)
		{
			String action = data.getAction();
			if ("com.ixnerio.ellamai.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = data.getStringExtra("com.ixnerio.ellamai.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
					final String filepath = data.getStringExtra("com.ixnerio.ellamai.extra.TO_PATH");

					// Update status
					cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

					// Forward to cache receivers
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.ixnerio.ellamai.extra.FROM_URI", uri);
					broadcast.putExtra("com.ixnerio.ellamai.extra.TO_PATH", filepath);
					sendBroadcast(broadcast);
				}
			}
			if ("com.ixnerio.ellamai.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = data.getStringExtra("com.ixnerio.ellamai.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
					final String filepath = data.getStringExtra("com.ixnerio.ellamai.extra.TO_PATH");
					cache.setDownloaded(uri, true);
					cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
					// The autoplay flag set by downloadFile is passed back by the downloader and
					// forwarded here, so the receiver can decide whether to start playback.
					final boolean autoplay = data.getBooleanExtra("com.ixnerio.ellamai.extra.AUTOPLAY", false);

					// Forward to cache receivers
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.ixnerio.ellamai.extra.FROM_URI", uri);
					broadcast.putExtra("com.ixnerio.ellamai.extra.TO_PATH", filepath);
					broadcast.putExtra("com.ixnerio.ellamai.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcast);
				}
			}
			else if ("com.ixnerio.ellamai.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = data.getStringExtra("com.ixnerio.ellamai.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {

					// Update status
					cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
				}
			}
			else if ("com.ixnerio.ellamai.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = data.getStringExtra("com.ixnerio.ellamai.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
					cache.setStatus(uri, CacheItem.CacheState.ERROR);

					// A non-empty message from the downloader is forwarded in the EXTRA_FILE extra
					// and the method returns. Otherwise a generic error with an empty EXTRA_FILE
					// is sent.
					String message = data.getStringExtra("com.ixnerio.ellamai.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(AudioCacheService.EXTRA_FILE, message);
						sendBroadcast(broadcast);
						return;
					}
					sendErrorBroadcast();
				}
			}
		}
	}

	/**
	 * Error broadcast with an empty EXTRA_FILE, used when no detail is available, such as a failed
	 * save or load.
	 */
	final void sendErrorBroadcast()
	{
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILE, "");
		sendBroadcast(broadcast);
	}

	/**
	 * Tells clients that a save or load of the named cache file was cancelled.
	 */
	final void sendCancelledBroadcast(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}

	/**
	 * The status is sent by its enum name, so receivers can map it back with CacheState.valueOf. A
	 * null status would throw at name().
	 */
	final void sendStatusBroadcast(String filename, CacheItem.CacheState status)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(AudioCacheService.EXTRA_FILE, filename);
		sendBroadcast(broadcast);
	}

	/**
	 * The ACTION constants are requests handled by onStartCommand, the BROADCAST constants are
	 * events this service sends, and the EXTRA keys name the data those intents carry.
	 */
	static final String ACTION_START = "com.ixnerio.ellamai.AudioCache.action.START";
	static final String ACTION_SAVE_CACHE = "com.ixnerio.ellamai.AudioCache.action.SAVE_CACHE";
	static final String ACTION_LOAD_CACHE = "com.ixnerio.ellamai.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.ixnerio.ellamai.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.ixnerio.ellamai.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.ixnerio.ellamai.AudioCache.action.DELETE";
	public static final String BROADCAST_SAVED = "com.ixnerio.ellamai.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.ixnerio.ellamai.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_DOWNLOADING = "com.ixnerio.ellamai.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.ixnerio.ellamai.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.ixnerio.ellamai.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_CANCELLED = "com.ixnerio.ellamai.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_STATUS_CHANGE = "com.ixnerio.ellamai.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.ixnerio.ellamai.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_ERROR = "com.ixnerio.ellamai.AudioCache.broadcast.ERROR";
	public static final String EXTRA_AUDIO_CACHE = "com.ixnerio.ellamai.extra.AUDIO_CACHE";
	public static final String EXTRA_FILENAME = "com.ixnerio.ellamai.extra.FILENAME";
	public static final String EXTRA_FILE = "com.ixnerio.ellamai.extra.FILE";
	public static final String EXTRA_STATUS = "com.ixnerio.ellamai.extra.STATUS";
}
