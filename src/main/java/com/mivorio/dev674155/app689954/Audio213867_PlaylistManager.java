/*
 * Handles load, expand and save requests for a playlist on the IntentService worker thread, one
 * intent at a time, and reports each outcome as a broadcast. The last loaded or expanded playlist
 * lives in a static field that the package reads through the accessors, and EXPAND and SAVE work
 * on whatever that field holds, so a load or setCurrentPlaylist call must come first. Each status
 * passed to setStatus is also written to private SharedPreferences, so other components can poll
 * it through readStatus and the is... helpers. A CANCEL intent is handled at once in
 * onStartCommand on the main thread, which marks the running loader or expander cancelled; the
 * worker checks this after each step returns.
 */
package com.mivorio.dev674155.app689954;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// An IntentService is a service that runs in its own dedicated thread.
// When an intent service is started, it creates a worker thread where 
// its onHandleIntent() method is called, and also knows when to stop
// itself when all intents are delivered to onHandleIntent(). 
// Clients can send intents to the service using Context.startService(intent). 
// Using an intent service means it will stick around until the 
// playlist is loaded or expanded.
public class Audio213867_PlaylistManager extends IntentService
{
	/**
	 * Shared by the whole package, not by one service instance; it is replaced by
	 * setCurrentPlaylist or by a successful load or expansion, and a failed request leaves the
	 * previous playlist in place.
	 */
	private static Playlist currentPlaylist;
		
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class clears it once set.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Kept in fields so onStartCommand and onDestroy can reach the job in progress from another
	 * thread; each load or save replaces loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last value given to setStatus; the error and NOT_LOADED broadcasts
	 * send its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio213867_PlaylistManager() {
		super("Audio213867_PlaylistManager");
	}

	@Override
    public void onCreate() {
		// Called by the system when the service is first created. Do not call
		// this method directly. If you implement this method, it is important 
		// to remember to call the superclass so that the Intent Service 
		// can do its own set-up.
        super.onCreate();
    }

    @Override
	public void onDestroy() {
		// While status is SAVING the loader holds a save, so it is not marked cancelled here;
		// otherwise a pending or running load is.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
    }
	
	/**
	 * Receivers tell which step failed from the STATUS extra; the filename and playlist ID extras
	 * are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev674155.app689954.Audio213867.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null)
		{
			intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Returns a playlist only when the file loaded, was not cancelled and is fresh. Otherwise it
	 * returns null, with status set to STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist tempPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with the default one-day limit and a timestamp 30 hours old, diff
					// exceeds maxAgeMillis and the result is STALE; a timestamp in the future
					// gives a negative diff and is also stale; a limit of zero or less skips the
					// age check.
					long diff = now - loader.timestamp;
					if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis))
					{
						// the playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						tempPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else
				{
					// hasFailed is tested first, so a loader that both failed and was cancelled
					// reports ERROR_LOADING.
					setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return tempPlaylist;
	}

	/**
	 * Works from any context without a reference to the service; returns UNKNOWN when no status
	 * was ever stored, and valueOf throws IllegalArgumentException if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus tempStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev674155.app689954.Audio213867.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
		{
			final String statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			tempStatus = PlaylistStatus.valueOf(statusStr);
		}
		return tempStatus;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{			
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any load loader, and because status is already SAVING, onDestroy will not
			// mark this one cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try
            {
				loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			Intent intent = new Intent();
    			intent.setAction("com.mivorio.dev674155.app689954.Audio213867.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME", filename);
    			sendBroadcast(intent);
    			// Returning here keeps the error path below for invalid arguments and IOException
    			// only.
    			return;
            } catch (IOException ex) {
            	ex.printStackTrace();
            }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus status)
	{
		// The field and the preferences are updated together; commit writes synchronously on the
		// worker thread, so readStatus called elsewhere right after sees the new value.
		this.status = status;
		final SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev674155.app689954.Audio213867.PlaylistManager", Context.MODE_PRIVATE);
		if (null != settings)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (null != editor)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	/**
	 * Reads the persisted status, so callers need no bound service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus tempStatus = readStatus(context);
		return tempStatus ==  PlaylistStatus.LOADING || tempStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus tempStatus = readStatus(context);
		return tempStatus ==  PlaylistStatus.SAVING || tempStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(final Intent intent)
    {
		if (intent == null) return;
        final String action = intent.getAction();
        if ("com.mivorio.dev674155.app689954.Audio213867.PlaylistManager.action.LOAD".equals(action))
        {
        	// LOADING is stored before the filename is checked, so isLoadingOrExpanding is true
        	// for the whole request.
        	setStatus(PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME");
        	// Without the extra, the maximum age defaults to one day.
        	final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        	if (filename != null && !"".equals(filename))
        	{
	        	final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
	        	// Checked after loadPlaylist returns, because CANCEL arrives on the main thread
	        	// while the load blocks; any cancellation overrides a playlist that did load.
	        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
	        	{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
	        	}
	        	else if (newPlaylist != null)
	        	{
	        		if (newPlaylist != null)
	        		{
	        			// everything loaded OK
	        			final Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction("com.mivorio.dev674155.app689954.Audio213867.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// The shared playlist changes only here on the load path.
	        			currentPlaylist  = newPlaylist;
	    				broadcastIntent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME", filename);
	    				sendBroadcast(broadcastIntent); 
	        		}
	        	}
	        	else 
	        	{
	    			// Here loadPlaylist returned null without cancellation, so status holds STALE,
	    			// NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING, and receivers get it as the
	    			// STATUS extra.
	    			final Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction("com.mivorio.dev674155.app689954.Audio213867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			broadcastIntent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.STATUS", status.name());
	    			broadcastIntent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME", filename);
	    			sendBroadcast(broadcastIntent);
	        	}
        	}
        	else 
        	{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
            }
        }
        else if ("com.mivorio.dev674155.app689954.Audio213867.PlaylistManager.action.EXPAND".equals(action))
        {
        	setStatus(PlaylistStatus.EXPANDING);
        	// The shared playlist is read once, so a setCurrentPlaylist call during expansion does
        	// not change the source.
        	final Playlist playlistToExpand = currentPlaylist;
        	Playlist tempPlaylist = null;
        	if (playlistToExpand != null)
        	{
        		final String playlistID = playlistToExpand.id;
	        	// get the resource IDs of the track arrays
	    		final int filesResID = intent.getIntExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILES_RES_ID", 0);
	    		final int titlesResID = intent.getIntExtra(
							"com.mivorio.dev674155.app689954.PlaylistManager.extra.TITLES_RES_ID", 0);
	    		final int descriptionsResID = intent.getIntExtra(
								"com.mivorio.dev674155.app689954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    		final int trackTypesResID = intent.getIntExtra(
									"com.mivorio.dev674155.app689954.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    		// get the file to save after expanding
	    		final String filename = intent.getStringExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME");
	    		// A save follows only when SAVE_AFTER_EXPANDING is true and the filename is not
	    		// the empty string.
	    		boolean saveExpandedPlaylist = false;
	    		if (!"".equals(filename))
	    		{
	    			saveExpandedPlaylist = intent.getBooleanExtra(
	    									"com.mivorio.dev674155.app689954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    		}
	    		// A CANCEL that arrived before the expansion starts stops it here, before any
	    		// resources are read.
	    		if (cancelled)
	    		{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
	    		}
	    		else if (playlistToExpand != null)
	    		{	
	    			final Resources resources = getResources();
	    			if (resources != null)
	    			{
		            	expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
		            	if (expander != null)
		            	{		            		
		    				// create the arguments for the expander
		    				String[] files = resources.getStringArray(filesResID);
		    				String[] titles = resources.getStringArray(titlesResID);
		    				String[] descriptions = resources.getStringArray(descriptionsResID);
		    				String[] trackTypes = resources.getStringArray(trackTypesResID);
		    				// copy the playlist metadata
		    				expander.description = playlistToExpand.description;
		    				expander.image = playlistToExpand.image;
		    				expander.author = playlistToExpand.author;
		    				expander.link = playlistToExpand.link;
		    				tempPlaylist = expander.expand(files, 
		    								titles, descriptions, trackTypes).build();
		            	}
	    			}
	    		}
    			// Checked after expand returns, because cancel can be called from onStartCommand
    			// or onDestroy while it runs.
    			if (expander != null && expander.isCancelled())
    			{
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistID);
	    		}
	    		else if (tempPlaylist != null)
		    	{	
	    			// EXPANDED is set before the optional save, which then moves status to SAVING
	    			// and on to SAVED or ERROR_SAVING.
	    			setStatus(PlaylistStatus.EXPANDED);
	    			if (tempPlaylist != null)
        			{
	    				// Everything loaded OK, so send a
	    				// broadcast saying that so.
	    				final Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction("com.mivorio.dev674155.app689954.Audio213867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// The expanded playlist becomes the shared one before receivers are told,
	    				// so a receiver reading getCurrentPlaylist sees it.
	    				currentPlaylist = tempPlaylist;
	        			broadcastIntent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.PLAYLIST_ID",
	            													tempPlaylist.id);
	    				sendBroadcast(broadcastIntent); 
        			}
	    			if(saveExpandedPlaylist)
	        		{
	        			// save the playlist after expanding it; requires the expanded playlist
	        			// to have been created.
	        			savePlaylist(tempPlaylist, filename);
	        			// result of save is broadcast
	    			}
        		}
	        	else 
	        	{
	        		// Reached when resources were null or the expander produced no playlist.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistID);
	        	}
        	}
        	else 
        	{
        		// There was no current playlist to expand, so no playlist ID can be sent.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        	}
        }
        else if ("com.mivorio.dev674155.app689954.Audio213867.PlaylistManager.action.SAVE".equals(action))
        {
        	// Set before savePlaylist validates its arguments, so status shows SAVING even for a
        	// request that ends in ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
        	final String filename = intent.getStringExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME");
        	savePlaylist(currentPlaylist, filename);
        }
        else if ("com.mivorio.dev674155.app689954.Audio213867.PlaylistManager.action.CANCEL".equals(action))
        {
        	// ignore - handled in onStartCommand.
        }
    }
	
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
		if (intent != null && intent.getAction() != null)
		{
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread straight away, while
			// onHandleIntent would queue the CANCEL behind the running job.
			if ("com.mivorio.dev674155.app689954.Audio213867.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any pending or running
				// load or expansion that is still not marked.
				stopSelf();
			}
		}
        // The superclass still queues the intent, so onHandleIntent receives CANCEL later and
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }  
}
