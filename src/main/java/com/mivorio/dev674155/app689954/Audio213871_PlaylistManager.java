/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, driven
 * by LOAD, EXPAND, SAVE and CANCEL intent actions. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static helpers can report progress to other
 * components without a service instance. The outcome of each request is announced by a broadcast
 * carrying filename, playlist id or status extras. A successful load or expansion replaces the
 * static currentPlaylist, which EXPAND and SAVE then read, so one of those must come first for
 * EXPAND or SAVE to have a playlist to work on. CANCEL is intercepted in onStartCommand on the
 * main thread, where it flags the shared volatile loader and expander that the worker is using.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. This is used to asynchronously load,
 * expand and save the playlist in the background.
 */
@SuppressWarnings("deprecation")
public class Audio213871_PlaylistManager extends IntentService {

	/**
	 * Mirror of the last status written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast copy it into their STATUS extra, so the status must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static so the result outlives the service instance and can be read through getPlaylist by
     * other code in the process; EXPAND and SAVE work on whatever it holds when their intent is
     * handled.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio213871_PlaylistManager() {
        super("Audio213871_PlaylistManager");
    }
    
    /**
     * Returns null when the file is missing, unreadable, too old or cancelled, and records which
     * case in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading starts, so the age is measured from the start
                // of the load rather than its end.
                long millis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the default max age of 86,400,000 ms, a file saved 3,600,000
                    // ms before the load gives FRESH, one saved 90,000,000 ms before gives STALE,
                    // and a timestamp later than now gives a negative age and also STALE; a max
                    // age of 0 or less accepts any age.
                    long savedAgoMillis = millis - loader.timestamp;
                    // Check if the playlist we loaded is not too old to use
                    // if it is either BEFORE now (negative) or is older than
                    // the max age we will use, throw it away
                    if (maxAgeMillis <= 0 || (savedAgoMillis >= 0 && savedAgoMillis <= maxAgeMillis)) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);                  
                    }
                    else {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    }                    
                } else {
                    // Failure and cancellation are told apart by asking the loader; both leave the
                    // result null.
                    setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // The narrower FileNotFoundException is caught first, so a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status last persisted by setStatus from the same preferences file, returning
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = c.getSharedPreferences("com.mivorio.dev674155.app689954.Audio213871.PlaylistManager", 
                Context.MODE_PRIVATE);
        if (p != null && p.contains("STATUS")) {
            status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code replace the playlist that EXPAND and SAVE will use; no status is changed and
     * nothing is broadcast.
     */
    static void setPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Saves the given playlist to filename and reports the outcome: SAVED plus a PLAYLIST_SAVED
     * broadcast with the filename, or ERROR_SAVING plus an error broadcast. The do/while(false)
     * block lets a null playlist or a null or empty filename break out to the error branch before
     * anything is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;

        do {
            if (playlist == null)
                break;
            if (filename == null || "".equals(filename))
                break;

            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field, so a CANCEL arriving during the save marks this save
            // loader as cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    ok = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } while (false);

        if (ok) {
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent
                    .setAction("com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(
                    "com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME",
                    filename);
        	sendBroadcast(broadcastIntent);
        }
        else {
            // Status is set before broadcastError because the error intent copies the status
            // field.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the status to the field and to the preferences read by readStatus; commit writes
     * synchronously, so a readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences p = this
                .getSharedPreferences("com.mivorio.dev674155.app689954.Audio213871.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("STATUS", newStatus.name());
                e.commit();
            }
        }
    }
    
    /**
     * Sends the ERROR broadcast with the current status name, plus filename and playlist id only
     * when they are non-null; callers pass null for whichever does not apply to their action.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.mivorio.dev674155.app689954.PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null)
            broadcastIntent.putExtra(
                    "com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME",
                    filename);

        if (playlistId != null)
            broadcastIntent.putExtra(
                    "com.mivorio.dev674155.app689954.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);

        sendBroadcast(broadcastIntent);
    }
    
    /**
     * These checks read the persisted status, so they work from any ContextWrapper without needing
     * the service instance.
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING 
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING 
                || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        
        // Unless we are saving, interrupt the loader if it is still busy,
        // and cancel any expansion that is still in progress.
        if (status != PlaylistStatus.SAVING && loader != null 
                && (loader.isPending() || loader.isRunning())) {
            // The SAVING check leaves the save loader's state untouched when the service is
            // destroyed mid-save; any other busy loader is marked cancelled by setting its state
            // directly.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
    
        super.onDestroy();
    }  
    
    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so loads,
     * expansions and saves never overlap; only CANCEL acts out of order, in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        String action;
        String filename;
        
        if (intent != null) {
            action = intent.getAction();
            
            if ("com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                
                filename = intent.getStringExtra(
                        "com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME");

                // The max age defaults to one day; a value of 0 or less turns off the age check in
                // loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev674155.app689954.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                
                Playlist newPlaylist = null;

                if (filename != null && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAgeMillis);

                    if (cancelled || ((loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))) {

                        // Any cancellation signal wins over the load result, so even a playlist
                        // that loaded is dropped and CANCELLED_LOADING replaces the status
                        // loadPlaylist set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist == null) {

                        // The STATUS extra tells receivers why no playlist arrived: NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent
                                .putExtra(
                                        "com.mivorio.dev674155.app689954.PlaylistManager.extra.STATUS",
                                        status.name());
                        broadcastIntent
                                .putExtra(
                                        "com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME",
                                        filename);

                        sendBroadcast(broadcastIntent);
                    } else {

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The playlist is published before the broadcast so receivers calling
                            // getPlaylist see the new one; the status stays FRESH as set by
                            // loadPlaylist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent
                                    .putExtra(
                                            "com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME",
                                            filename);

                            sendBroadcast(broadcastIntent);                
                        }
                    }
                } else {
                    // A null or empty filename goes straight to ERROR_LOADING without creating a
                    // loader; when filename is null the error broadcast has no FILENAME extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } 
            else if ("com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.action.EXPAND"
                    .equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist newPlaylist = null;
                // Local reference to the shared playlist; the expansion reads id, title and
                // metadata from it even if setPlaylist changes the field meanwhile.
                Playlist playlist = currentPlaylist;
                String playlistId;
                if (playlist != null) {
                    playlistId = playlist.id;

                    // Each resource id defaults to 0 when its extra is absent; the four arrays are
                    // handed to the expander together.
                    int filesResId = intent
                            .getIntExtra(
                                    "com.mivorio.dev674155.app689954.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    int titlesResId = intent
                            .getIntExtra(
                                    "com.mivorio.dev674155.app689954.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    int descriptionsResId = intent
                            .getIntExtra(
                                    "com.mivorio.dev674155.app689954.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    int trackTypesResId = intent
                            .getIntExtra(
                                    "com.mivorio.dev674155.app689954.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);

                    filename = intent
                            .getStringExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME");

                    boolean saveAfterExpanding = false;
                    // The save flag is read only for a filename that is not empty; a null filename
                    // also passes this test, and savePlaylist then reports ERROR_SAVING for it.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.mivorio.dev674155.app689954.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }

                    // The do/while(false) is a breakable block: each break jumps to the result
                    // checks below with newPlaylist still null, which reports ERROR_EXPANDING.
                    do {
                        // A CANCEL that arrived before expansion starts makes this return at once
                        // with CANCELLED_EXPANDING and the playlist id, without creating an
                        // expander.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        }

                        if (playlist == null)
                            break;

                        Resources r = this.getResources();
                        if (r == null)
                            break;

                        expander = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.title);

                        if (expander == null)
                            break;

                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r
                                .getStringArray(descriptionsResId);
                        String[] trackTypes = r
                                .getStringArray(trackTypesResId);

                        // The expander is built with id and title only, so the remaining playlist
                        // metadata is copied across before expanding.
                        expander.description = playlist.description;
                        expander.link = playlist.link;
                        expander.author = playlist.author;
                        expander.image = playlist.image;

                        newPlaylist = expander.expand(
                                files, titles, descriptions, 
                                trackTypes).build();
                        
                        break;
                    } while (false);

                    // Cancellation is checked first, so a cancelled expander reports
                    // CANCELLED_EXPANDING whether or not build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Published before the PLAYLIST_EXPANDED broadcast and before the
                            // optional save, which writes this new playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent
                                    .putExtra(
                                            "com.mivorio.dev674155.app689954.PlaylistManager.extra.PLAYLIST_ID",
                                            newPlaylist.id);

                            sendBroadcast(broadcastIntent);
                        }

                        // Saving moves the status on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING, and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist,
                                    filename);
                        }
                    }
                }
                else {
                    // With no current playlist there is nothing to expand; the error broadcast
                    // carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } 
            else if ("com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // Setting SAVING here means even a null currentPlaylist passes through SAVING
                // before savePlaylist sets ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);                
                filename = intent
                        .getStringExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME");
                savePlaylist(
                        currentPlaylist,
                        filename);
            }
            else if ("com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Called on the main thread for every start request before the intent is queued for the
     * worker, so CANCEL can reach the loader or expander while onHandleIntent is still busy with
     * an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        String action;
        
        if (intent != null) {
            action = intent.getAction();
                        
            if ("com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                
                cancelled = true;
                
                if (loader != null) {                   
                    // Set the state of the loader to cancelled
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf asks the service to stop, which leads to onDestroy; the CANCEL intent
                // is still passed to super below and queued, where onHandleIntent does nothing
                // with it.
                this.stopSelf();                
            }
        }
        
        return super.onStartCommand (intent, flags, startId);
    }    
}
