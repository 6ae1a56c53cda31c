/*
 * Keeps an in-memory audio cache map inside an Android service and hands longer work to three
 * other services: a loader, a saver and a file downloader. Each of those reports back through
 * broadcasts, which the three inner receivers turn into map updates and re-broadcasts under this
 * service's own action names. Commands arrive through onStartCommand intents or, once bound,
 * through the AudioCache methods, which mostly forward to the current map. Switching cache files
 * happens in two steps: switchCache saves the loaded file first and parks the new name in
 * pendingFile, and the saver receiver loads it once the save ends. Receivers are registered in
 * onCreate and unregistered in onDestroy, which also saves the loaded file and drops the map.
 */
package com.mivorio.dev674155.app689954;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev674155.app689954.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/** @noinspection WeakerAccess*/
public class AudioCacheService extends Service implements AudioCache
{
	private final Handler handler = new Handler();

	/**
	 * Optional outside listener. The map's own listener broadcasts each status change first and
	 * then calls this one. When it is null, changes are only broadcast.
	 */
	private AudioCache.CacheListener listener;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Current map. The loader receiver replaces it entirely, and onDestroy sets it to null, which
	 * is why every delegating method checks for null.
	 */
	private AudioCache cache = new AudioCacheMap();

	private boolean loading, saving;
	/**
	 * An empty string means "none". loadingFile and savingFile drop replies whose FILENAME does
	 * not match, and they stop loadCache and saveCache from restarting the same file. pendingFile
	 * holds the file to load once the current save finishes.
	 */
	private String loadedFile = "", loadingFile, savingFile, pendingFile = "";

	
	/**
	 * Applies AudioCacheLoader results, but only for the file named in loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@SuppressWarnings("ConstantConditions")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app689954.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.FILENAME");
				// A reply for any other file, or a late reply after loadingFile was cleared, is
				// ignored.
				if (filename != null && filename.equals(loadingFile))
				{
					loadedFile = filename;
					// Swaps in the parcelled map as a whole. The previous map's listener does not
					// come with it, so one has to be attached again below.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev674155.app689954.extra.AUDIO_CACHE");
					// The requested file has now arrived, so any pending request for the same name
					// is settled.
					if (filename.equals(pendingFile))
						pendingFile = "";
					
					// Without this listener, status changes in the newly loaded map would be
					// neither broadcast nor passed to the outside listener.
					cache.setListener(new CacheListener()
					{
						@Override
						public void onStatusChanged(String audioFile, CacheState status)
						{
							broadcastStatus(audioFile, status);
							if (listener != null)
								listener.onStatusChanged(audioFile, status);
						}
					});

					// Re-sent under this service's own action, so clients only need to listen to
					// AudioCache broadcasts.
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev674155.app689954.AudioCache.broadcast.LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev674155.app689954.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					
					// Clearing loadingFile lets a later loadCache for the same name start again.
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev674155.app689954.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile))
				{
					// loadedFile and the map stay as they were, so the previous cache remains in
					// use.
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev674155.app689954.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile))
				{
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Applies AudioCacheSaver results for the file in savingFile. Every outcome also finishes a
	 * pending switch.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@SuppressWarnings("ConstantConditions")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app689954.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev674155.app689954.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev674155.app689954.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					
					// savingFile must be cleared before loadCache runs, and so that the same file
					// can be saved again later.
					saving = false;
					savingFile = "";

					// Second half of switchCache: the save has ended, so the file waiting in
					// pendingFile is loaded now. The reset after the call covers the case where
					// loadCache skipped, for example when that file is already loading.
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev674155.app689954.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";

					// A cancelled save still goes on to the pending load, so a switch is not
					// blocked.
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev674155.app689954.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					broadcastError();
					saving = false;
					savingFile = "";

					// The same applies on error: the pending load goes ahead even though the old
					// file may not have been written.
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Maps FileDownloader progress onto item states, and forwards DOWNLOADING and DOWNLOADED with
	 * their URI and path.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@SuppressWarnings("ConstantConditions")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app689954.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String from_uri = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.FROM_URI");
				// URIs missing from the map are ignored, so downloads unknown to this cache create
				// no entries.
				if (from_uri != null && from_uri.length() > 0 && cache.contains(from_uri))
				{
					final String to_path = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.TO_PATH");
					cache.setStatus(from_uri, CacheState.DOWNLOADING);

					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev674155.app689954.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI", from_uri);
					broadcast.putExtra("com.mivorio.dev674155.app689954.extra.TO_PATH", to_path);
					sendBroadcast(broadcast);
				}
			}

			if ("com.mivorio.dev674155.app689954.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String from_uri = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && cache.contains(from_uri))
				{
					final String to_path = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.TO_PATH");
					// The item is marked complete and DOWNLOADED, and the autoplay flag is passed
					// on so the receiver of the AudioCache broadcast can decide whether to start
					// playback.
					cache.setComplete(from_uri, true);
					cache.setStatus(from_uri, CacheState.DOWNLOADED);
					final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev674155.app689954.extra.AUTOPLAY", false);

					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev674155.app689954.AudioCache.broadcast.DOWNLOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI", from_uri);
					broadcast.putExtra("com.mivorio.dev674155.app689954.extra.TO_PATH", to_path);
					broadcast.putExtra("com.mivorio.dev674155.app689954.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcast);
				}
			}
			else if ("com.mivorio.dev674155.app689954.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String from_uri = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.FROM_URI");
				// Only the item status changes here; no AudioCache CANCELLED broadcast is sent for
				// downloads.
				if (from_uri != null && from_uri.length() > 0 && cache.contains(from_uri))
					cache.setStatus(from_uri, CacheState.CANCELLED);
			}
			else if ("com.mivorio.dev674155.app689954.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String from_uri = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && cache.contains(from_uri))
				{
					cache.setStatus(from_uri, CacheState.ERROR);
					final String error_msg = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.ERROR_MESSAGE");
					// A non-empty downloader message is forwarded in the FILE extra. Otherwise
					// broadcastError sends FILE as an empty string.
					if (error_msg != null && error_msg.length() > 0)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev674155.app689954.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev674155.app689954.extra.FILE", error_msg);
						sendBroadcast(broadcast);
					}
					else
						broadcastError();
				}
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder wrapping this instance, so bound clients call the
		// AudioCache methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		// The field initializer normally supplies a map already; this also replaces a null map or
		// the shared EMPTY map.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		
		// Same forwarding listener as the loader receiver attaches, so status changes reach
		// broadcasts and the outside listener whichever map is current.
		cache.setListener(new CacheListener()
		{
			@Override
			public void onStatusChanged(String audioFile, CacheState status)
			{
				broadcastStatus(audioFile, status);
				if (listener != null)
					listener.onStatusChanged(audioFile, status);
			}
		});
		
		// Receiver fields are null only when not registered (onDestroy nulls them), so each
		// receiver is registered at most once per instance.
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app689954.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev674155.app689954.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev674155.app689954.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev674155.app689954.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app689954.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev674155.app689954.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev674155.app689954.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, intentFilter);
				// Starts with no save in progress, so replies left over from earlier are not
				// matched.
				saving = false;
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app689954.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev674155.app689954.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev674155.app689954.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
	{
		// On Android 13 (TIRAMISU) and later the flag form is used. RECEIVER_NOT_EXPORTED
		// restricts delivery to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		// Must run while cache is still set, because saveCache does nothing for a null map or an
		// empty loadedFile.
		saveCache(loadedFile);
		
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, @SuppressWarnings("UnusedParameters") int flags, @SuppressWarnings("UnusedParameters") int startId)
	{
		// Dispatches on the action. START and SET_ITEM are accepted but do nothing.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev674155.app689954.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.FILENAME");
			// A missing or empty FILENAME falls back to the fixed default cache file name.
			// LOAD_CACHE does the same below.
			if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev674155.app689954_cache.dat";
			saveCache(filename);
		}
		else if (action.equals("com.mivorio.dev674155.app689954.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev674155.app689954_cache.dat";
			loadCache(filename);
		}
		else if (action.equals("com.mivorio.dev674155.app689954.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.mivorio.dev674155.app689954.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.mivorio.dev674155.app689954.AudioCache.action.DOWNLOAD"))
		{
			final String fromUri = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev674155.app689954.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev674155.app689954.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoplay);
		}
		else if (action.equals("com.mivorio.dev674155.app689954.AudioCache.action.DELETE"))
		{
			final String fromUri = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		
		// START_NOT_STICKY: if the system kills the service, it is not recreated just to receive a
		// null intent.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public final CacheItem getItem(String fromUri)
	{
		// All the delegating getters return a neutral value when the map is null (after
		// onDestroy): an empty item, an empty string, false or NONE.
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final String getCachePath()
	{
		return cache != null ? cache.getCachePath() : "";
	}
	
	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void setProgress(String fromUri, int progress)
	{
		if (cache != null)
			cache.setProgress(fromUri, progress);
	}

	@Override
	public final void setStatusAt(String fromUri, int position, CacheState status)
	{
		if (cache != null)
			cache.setStatusAt(fromUri, position, status);
	}

	@Override
	public final void setStatus(String fromUri, CacheState status)
	{
		if (cache != null)
			cache.setStatus(fromUri, status);
	}

	@Override
	public final void setLocalPath(String fromUri, String filePath)
	{
		if (cache != null)
			cache.setLocalPath(fromUri, filePath);
	}

	@Override
	public final void setComplete(String fromUri, boolean completed)
	{
		if (cache != null)
			cache.setComplete(fromUri, completed);
	}

	@Override
	public final boolean contains(String fromUri)
	{
		return cache != null ? cache.contains(fromUri) : false;
	}

	@Override
	public final boolean isCached(String fromUri)
	{
		return cache != null ? cache.isCached(fromUri) : false;
	}

	@Override
	public final CacheState getStatus(String fromUri)
	{
		return cache != null ? cache.getStatus(fromUri) : CacheState.NONE;
	}

	@Override
	public final String getLocalPath(String fromUri)
	{
		return cache != null ? cache.getLocalPath(fromUri) : "";
	}

	@Override
	public final String getFileName(String fromUri)
	{
		return cache != null ? cache.getFileName(fromUri) : "";
	}

	@Override
	public final String createLocalPath(String fromUri)
	{
		return cache != null ? cache.createLocalPath(fromUri) : "";
	}

	/**
	 * Sends a CANCEL command to FileDownloader only for an item that is DOWNLOADING. The outcome
	 * comes back as a FileDownloader CANCELLED broadcast, which sets the item status to CANCELLED.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			CacheState status = cache.getStatus(fromUri);
			if (status == CacheState.QUEUED)
			{
				// Queued items are not cancelled.
			}
			else if (status == CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.mivorio.dev674155.app689954.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI", fromUri);
				startService(intent);
			}
		}
	}
	
	/**
	 * Returns true if the file was already present or a download was handed to FileDownloader.
	 * Returns false for a null map, an empty URI, or caching turned off in CachePrefs.
	 */
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			// Example: overwrite false and isCached true, but the file was removed from disk.
			// exists() is false, so the method goes on to download again when caching is enabled.
			if (!overwrite && cache.isCached(fromUri))
			{
				final String to_path = cache.getLocalPath(fromUri);
				if (new File(to_path).exists())
				{
					// The item is marked READY and ALREADY_IN_CACHE is broadcast instead of
					// downloading, with autoplay passed through.
					cache.setStatus(fromUri, CacheState.READY);
					
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev674155.app689954.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev674155.app689954.extra.TO_PATH", to_path);
					intent.putExtra("com.mivorio.dev674155.app689954.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return true;
				}
			}
		
			if (CachePrefs.isEnabled())
			{
				// QUEUED is set before the handoff. FileDownloader's own broadcasts then move the
				// item to DOWNLOADING and on from there.
				cache.setStatus(fromUri, CacheState.QUEUED);
				
				File dir = new File(cache.getCachePath());
				// Makes sure the cache directory exists before the downloader writes into it. The
				// result of mkdirs is not checked.
				dir.mkdirs();
	
				// A fresh local path is generated and stored, and the intent reads it back from
				// the map.
				final String to_path = cache.createLocalPath(fromUri);
				cache.setLocalPath(fromUri, to_path);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev674155.app689954.extra.TO_PATH", cache.getLocalPath(fromUri));
				// Asks for audio content, and lists text/html as a type the downloader should
				// reject.
				intent.putExtra("com.mivorio.dev674155.app689954.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev674155.app689954.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.mivorio.dev674155.app689954.extra.OVERWRITE", false);
				ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
				unacceptable_mime_types.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev674155.app689954.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
				startService(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false when there is nothing cached to delete or caching is off. Returns true when
	 * there is no stored path, when the missing file is simply reset in place, or when an
	 * asynchronous delete has started; the outcome of that delete arrives later via broadcast.
	 */
	public final boolean deleteCachedFile(final String fromUri)
	{
		if (cache == null || fromUri == null || fromUri.length() == 0 || !CachePrefs.isEnabled() || !cache.isCached(fromUri))
			return false;
		
		final String path = cache.getLocalPath(fromUri);
		if (path == null || path.length() == 0)
			return true;
		
		// If the file is already gone, the item is reset at once to incomplete and READY, and no
		// DELETED broadcast is sent.
		if (!(new File(path)).exists())
		{
			cache.setComplete(fromUri, false);
			cache.setStatus(fromUri, CacheState.READY);
		}
		else
			(new FileDeleteTask(new FileDeleteTask.DeleteCallback()
		{
			@Override
			public void onResult(boolean success)
			{
				// Runs when the FileDeleteTask finishes. On success it applies the same reset as
				// above and broadcasts DELETED with the URI and path.
				if (success)
				{
					cache.setComplete(fromUri, false);
					cache.setStatus(fromUri, CacheState.READY);

					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev674155.app689954.AudioCache.broadcast.DELETED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.mivorio.dev674155.app689954.extra.TO_PATH", path);
					sendBroadcast(broadcast);
				}
				else
				{
					// On failure, ERROR carries a formatted message plus the URI in FILE. This
					// differs from broadcastError, which leaves FILE empty and sends no message.
					String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev674155.app689954.AudioCache.broadcast.ERROR");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev674155.app689954.extra.ERROR_MESSAGE", message);
					broadcast.putExtra("com.mivorio.dev674155.app689954.extra.FILE", fromUri);
					sendBroadcast(broadcast);
				}
			}
		})).execute(path);
		return true;
	}

	/**
	 * Sends the whole map to AudioCacheSaver as a parcelable. The cast requires the current map to
	 * be an AudioCacheMap. A second request for the file already being saved is skipped.
	 */
	private void saveCache(String filename)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.mivorio.dev674155.app689954.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.mivorio.dev674155.app689954.extra.FILENAME", filename);
			// saving and savingFile are set before startService, so the saver's reply for this
			// file is recognised.
			saving = true;
			savingFile = filename;
			startService(intent);
		}		
	}

	/**
	 * Starts AudioCacheLoader for the file and records it in loadingFile. The map is replaced only
	 * when the LOADED reply arrives.
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev674155.app689954.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(intent);
			
			// A pending request for this same file is now in progress, so it is cleared to stop
			// the saver receiver from loading it again.
			if (filename.equals(pendingFile))
				pendingFile = "";
		}
	}

	/**
	 * Example: loadedFile is "a.dat" and switchCache("b.dat") is called. pendingFile becomes
	 * "b.dat" and "a.dat" is saved. When the saver replies, loadCache("b.dat") runs. Asking for
	 * the file already loaded just cancels any pending switch, and when nothing is loaded the file
	 * is loaded at once.
	 */
	public final void switchCache(String filename)
	{
		if (filename.length() <= 0)
			return;

		if (loadedFile != null && loadedFile.length() != 0)
		{
			if (!filename.equals(loadedFile))
			{
				pendingFile = filename;
				saveCache(loadedFile);
			}
			else
				pendingFile = "";
		}
		else
			loadCache(filename);
	}
	
	/**
	 * Generic error broadcast, with an empty FILE extra and no message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev674155.app689954.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev674155.app689954.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	/**
	 * Sends the status as its enum constant name, together with the affected file or URI.
	 */
	final void broadcastStatus(String audioFile, CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev674155.app689954.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev674155.app689954.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev674155.app689954.extra.FILE", audioFile);
		sendBroadcast(intent);
	}

	/**
	 * Used for both loader and saver cancellations. FILENAME tells which cache file was affected.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev674155.app689954.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev674155.app689954.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
}
