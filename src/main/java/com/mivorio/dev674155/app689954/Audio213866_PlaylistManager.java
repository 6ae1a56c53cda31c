/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome by broadcast. Status is kept in a volatile field and also in
 * private SharedPreferences under "STATUS", so the static helpers can read it from any
 * ContextWrapper without an instance. A loaded or expanded playlist is published through the
 * static currentPlaylist, which EXPAND and SAVE then read, so a LOAD must succeed before they have
 * anything to work on. Cancel intents are caught in onStartCommand on the main thread before
 * queuing, and set flags that the worker checks after loading or expanding.
 */
package com.mivorio.dev674155.app689954;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio213866_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread by setStatus and read by onDestroy and broadcastError, so it
	 * holds the last status set by this instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onStartCommand and never reset, so after a cancel, any later LOAD with a filename in
	 * this instance ends as CANCELLED_LOADING, and any EXPAND ends as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives a service instance and can be read through getPlaylist after the
	 * service has stopped.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as loading here and also in isSaving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; valueOf would throw on a name that is not a
	 * PlaylistStatus constant, and setStatus only ever stores name() values.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME,
			android.content.Context.MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains("STATUS"))
			{
				String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}
	
	public Audio213866_PlaylistManager()
	{
		super("Audio213866_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs before the intent is queued, so a cancel reaches a load or expand
		// already running; the CANCEL intent is still passed to super and queued, where
		// onHandleIntent ignores it.
		if ((intent != null) && CANCEL_ACTION.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, a cached playlist older than one day is treated as stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The expander field may still be set from an earlier EXPAND in this instance,
					// so its cancel flag also counts here.
					if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						// A null result without a cancel means loadPlaylist left STALE, NOT_FOUND
						// or ERROR_LOADING, and that status is sent in the not-loaded broadcast.
						if (playlist != null)
						{
							// Status is set to FRESH (or STALE) in loadPlaylist()
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so receivers can call getPlaylist
								// right away.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								Audio213866_PlaylistManager.this.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							Audio213866_PlaylistManager.this.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Overwrites whatever status loadPlaylist set.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					// Captured before expansion so error broadcasts can still name the source
					// playlist.
					final String playlistId = playlist.id;
					// Each resource id defaults to 0; Resources.getStringArray throws
					// NotFoundException for an id that does not exist, so all four extras must be
					// supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string check, so with the flag set,
					// savePlaylist is called and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expansion = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// The field is set so onStartCommand and onDestroy can cancel this
							// expansion; the metadata below is copied from the source playlist
							// before expand runs.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.author = playlist.author;
								playlistExpander.image = playlist.image;
								playlistExpander.description = playlist.description;
								playlistExpander.link = playlist.link;
								expansion = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expand reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expansion != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expansion != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the loaded playlist, so a later SAVE writes the expanded
							// one.
							currentPlaylist = expansion;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expansion.id);
							Audio213866_PlaylistManager.this.sendBroadcast(broadcastIntent);
						}

						// Saving comes after the EXPANDED broadcast, moving status on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expansion, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				// Saves whatever currentPlaylist holds; a null playlist or filename ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Stored in the field as well so a cancel from onStartCommand or onDestroy can reach this
		// loader.
		Playlist.PlaylistLoader playlistLoader = this.playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (null != playlistLoader)
		{
			try
			{
				// Taken before load, so time spent loading does not add to the age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load returns null with CANCELLED_LOADING or ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					final long age = now - playlistLoader.timestamp;
					// With maxAge 86400000 and a timestamp 25 hours old, age is 90000000, which
					// exceeds maxAge, so status is STALE and null is returned; a timestamp in the
					// future also counts as stale, and a maxAge of 0 or less turns the check off.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						// Playlist too old to use
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Playlist loaded successfully and is new enough to use
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else
				{
					setStatus(playlistLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException, of which it is a subclass, so a missing file reports
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;
		
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so onDestroy sees this saving loader rather than an earlier
			// load.
			Playlist.PlaylistLoader playlistLoader = this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null != playlistLoader)
			{
				try
				{
					playlistLoader.save(this, filename);
					// Status and broadcast follow only when save returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					Audio213866_PlaylistManager.this.sendBroadcast(broadcastIntent);	
				}
				catch (IOException e)
				{
					e.printStackTrace();
					error = true;
				}
			}
		}
		else
		{
			error = true;
		}
		
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// While SAVING, the loader is left running; the expander is cancelled in every status.
		if ((status != PlaylistStatus.SAVING))
		{
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before the next step or
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, android.content.Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null)
			{
				settingsEditor.putString("STATUS", status.name());
				settingsEditor.commit();
			}
		}
	}
	
	/**
	 * The status extra is read from the field at send time, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		Audio213866_PlaylistManager.this.sendBroadcast(broadcastIntent);
	}

	/**
	 * Shared by setStatus and getStatus.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev674155.app689954.Audio213866.PlaylistManager";

	/**
	 * Intents must carry these exact action strings; onHandleIntent ignores any other action.
	 */
	private static final String LOAD_ACTION = "com.mivorio.dev674155.app689954.Audio213866.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.mivorio.dev674155.app689954.Audio213866.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.mivorio.dev674155.app689954.Audio213866.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.mivorio.dev674155.app689954.Audio213866.PlaylistManager.action.CANCEL";
	
	private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev674155.app689954.Audio213866.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev674155.app689954.Audio213866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev674155.app689954.Audio213866.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev674155.app689954.Audio213866.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = "com.mivorio.dev674155.app689954.Audio213866.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app689954.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app689954.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app689954.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app689954.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app689954.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev674155.app689954.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app689954.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app689954.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
