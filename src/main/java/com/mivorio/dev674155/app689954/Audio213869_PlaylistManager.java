/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, chosen by the
 * action string of each incoming intent, and reports each outcome as a broadcast in the default
 * category. Load and expand hand their result over through the static currentPlaylist, and a later
 * expand or save reads it, so both need an earlier successful load or expand in the same process.
 * Each status change goes to a volatile field and to private shared preferences, so other
 * components can poll progress through the static read helpers. Cancel intents are caught in
 * onStartCommand on the main thread; they set flags that the worker checks once its current step
 * returns.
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

public class Audio213869_PlaylistManager extends IntentService {
    /**
     * Preferences file and key holding the name of the latest PlaylistStatus; readStatus turns
     * that name back into the enum with valueOf.
     */
    private static final String PREFS_NAME = "com.mivorio.dev674155.app689954.Audio213869.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Incoming actions; LOAD, EXPAND and SAVE do their work in onHandleIntent, while CANCEL does
     * its work only in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.action.CANCEL";

    /**
     * Outgoing broadcast actions; the saved and error ones carry an ACTION_ prefix but are sent as
     * broadcasts like the rest.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by incoming intents and outgoing broadcasts; FILENAME and PLAYLIST_ID
     * travel both ways, STATUS only in outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev674155.app689954.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app689954.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev674155.app689954.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app689954.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app689954.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app689954.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app689954.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app689954.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives a service instance that stops after its queue empties; a
     * later start reads it through a new instance.
     */
    private static Playlist currentPlaylist;

    public Audio213869_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audio213869_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is left running; any
        // pending or running expander is cancelled either way.
        if (status!=PlaylistStatus.SAVING) {
            if (loader!=null && (loader.isPending()||loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander!=null && (expander.isPending()||expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any file access so pollers see LOADING at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails before any loader exists; the error broadcast
                // then has a filename extra only when the name was empty rather than null.
                if (filename==null||"".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist=loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation takes priority over a result: the service flag, the loader and the
                // expander field are all checked after the load returns.
                if (cancelled||(loader!=null&&loader.isCancelled())||(expander!=null&&expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist!=null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver that calls getPlaylist sees
                        // the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why no playlist came back.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist from an earlier load or expand; without one it
                // fails at once.
                Playlist playlist=null, oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept before expansion so the cancel and error broadcasts can still name the
                // playlist.
                final String playlistId = oldPlaylist.id;
                Resources playlistRes = null;
                // Each id defaults to 0 when absent; all four are passed to getStringArray, so the
                // caller must supply every array resource.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is requested only when the flag is set and the filename is not empty; a
                // null filename still passes here and is then turned down by savePlaylist with
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist!=null) {
                    playlistRes = getResources();
                }
                if (playlistRes!=null) {
                    // Held in the field before expanding so a cancel from onStartCommand can reach
                    // it mid-expansion.
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                    if (expander!=null) {
                        final String [] files = playlistRes.getStringArray(filesResId);
                        final String [] titles = playlistRes.getStringArray(titlesResId);
                        final String [] descriptions = playlistRes.getStringArray(descriptionsResId);
                        final String [] trackTypes = playlistRes.getStringArray(trackTypesResId);
                        // Metadata is copied over so the expanded playlist keeps the loaded
                        // playlist's description, image, author and link.
                        expander.description = oldPlaylist.description;
                        expander.image = oldPlaylist.image;
                        expander.author = oldPlaylist.author;
                        expander.link = oldPlaylist.link;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // Checked first, so a cancel during expansion reports CANCELLED_EXPANDING even if
                // build still returned a playlist.
                if (expander!=null&&expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist!=null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcastIntent);
                    }
                    // The save runs on this same worker thread after the expanded broadcast,
                    // moving status on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; with no playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Only ever set to true, so once cancelled, this instance reports any later load
                // or expand as cancelled until it is destroyed.
                cancelled = true;
                //Set cancellation flag in worker threads
                if (loader!=null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy; the intent is still passed to super
                // below, where it queues and then does nothing in onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the loader in the field so it can be cancelled, takes the clock reading before
     * loading, and builds a playlist only when the saved data is neither failed, cancelled nor
     * stale; otherwise it returns null with a status telling why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader!=null) {
            try {
                long firstTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()&&!loader.hasFailed()) {
                    long ageMilliseconds = firstTime-loader.timestamp;
                    // Example: firstTime 100000 and timestamp 90000 give an age of 10000, under
                    // the default 86400000, so the data is fresh; a zero or negative limit turns
                    // the check off, and a timestamp in the future makes the age negative and so
                    // stale.
                    if (maxAgeMilliseconds>0&&(ageMilliseconds<0||ageMilliseconds>maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    // hasFailed tells a failed read from a cancelled one.
                    setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Wraps the playlist in a new loader to write it, broadcasting the filename on success and an
     * error with the status on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist==null||filename==null||"".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, which onDestroy leaves running while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader==null){return;}
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes at once, so the stored status is current before any broadcast that follows
        // this call.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra tells receivers which stage failed; filename and playlist id are added only
     * when given, so each caller passes the one it has.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null){
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null){
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Access to the shared playlist for code in this package, with no service instance needed.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }
    
    static void setPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the stored status, not the field, so they work from any component even
     * when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return curStatus==PlaylistStatus.LOADING||curStatus==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return curStatus==PlaylistStatus.SAVING||curStatus==PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return curStatus==PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs!=null && prefs.contains(PREF_STATUS)){
            curStatus = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return curStatus;
    }

}
