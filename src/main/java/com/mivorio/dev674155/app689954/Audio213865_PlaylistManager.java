/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. A LOAD reads a playlist file, marks it STALE when a positive
 * maximum age is given and its timestamp falls outside it, and otherwise publishes it in the
 * static currentPlaylist. An EXPAND builds a new playlist from that current one plus four
 * string-array resources and may then save it. Every state change goes through setStatus, which
 * also writes the status name to private shared preferences so the static getStatus helpers can
 * read it without a service instance. CANCEL is caught in onStartCommand on the main thread, sets
 * flags the worker checks after each step, and stops the service.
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

public class Audio213865_PlaylistManager extends IntentService
{
    /**
     * Actions accepted by onHandleIntent; CANCEL is also intercepted in onStartCommand before it
     * is queued.
     */
    private static final String _PLAYLISTMANAGER_ACTION_LOAD = "com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.action.LOAD";
    private static final String _PLAYLISTMANAGER_ACTION_EXPAND = "com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.action.EXPAND";
    private static final String _PLAYLISTMANAGER_ACTION_SAVE = "com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.action.SAVE";
    private static final String _PLAYLISTMANAGER_ACTION_CANCEL = "com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.action.CANCEL";

    /**
     * Actions of the result broadcasts, all sent with CATEGORY_DEFAULT; ERROR carries the status
     * name and, when known, the filename or playlist id.
     */
    private static final String _PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String _PLAYLISTMANAGER_BROADCAST_NOT_LOAD = "com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String _PLAYLISTMANAGER_BROADCAST_ERROR = "com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.broadcast.ERROR";

    /**
     * Shared by every instance in the process: set by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private static final String _PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String _PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys read from request intents and written to result broadcasts; FILENAME is used in
     * both directions.
     */
    private static final String _PLAYLISTMANAGER_EXTRA_FILENAME = "com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME";
    private static final String _PLAYLISTMANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app689954.PlaylistManager.extra.TITLES_RES_ID";
    private static final String _PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app689954.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String _PLAYLISTMANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app689954.PlaylistManager.extra.FILES_RES_ID";
    private static final String _PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app689954.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String _PLAYLISTMANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app689954.PlaylistManager.extra.PLAYLIST_ID";
    private static final String _PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app689954.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String _PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app689954.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String _PLAYLISTMANAGER_EXTRA_STATUS = "com.mivorio.dev674155.app689954.PlaylistManager.extra.STATUS";
    /**
     * Name of the private preferences file, and the key under which setStatus stores the status as
     * its enum name.
     */
    private static final String _PLAYLISTMANAGER_SHARED = "com.mivorio.dev674155.app689954.Audio213865.PlaylistManager";
    private static final String _PLAYLISTMANAGER_SHARED_STATUS = "STATUS";

    /**
     * Last status passed to setStatus on this instance; broadcastError and the not-loaded
     * broadcast copy its name into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never reset, so any later LOAD or EXPAND handled
     * by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel the running job.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio213865_PlaylistManager()
    {
        super("Audio213865_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @SuppressWarnings({"EmptyCatchBlock"})
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Stays null on every path except a fresh, successful load, which is how onHandleIntent
        // tells success from failure.
        Playlist playlist = null;

        // Replacing the field on each call lets a concurrent CANCEL or onDestroy reach the loader
        // that is actually running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {

            try
            {
                // Taken before the read, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    // A failure takes priority over a cancellation when both are reported.
                    setStatus(playlistLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
                }
                else
                {
                    long age = now - playlistLoader.timestamp;
                    // Example with the default maxAge of 86,400,000 ms: a timestamp 90,000,000 ms
                    // before now gives an age above maxAge and marks the file STALE. A timestamp
                    // in the future gives a negative age and is STALE too. A maxAge of zero or
                    // less turns the check off.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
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

    /**
     * Reads the persisted status rather than an instance field, so callers need no reference to
     * the running service and see the last value any instance wrote; the result is UNKNOWN when
     * nothing is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(_PLAYLISTMANAGER_SHARED, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // setStatus stores name(), which valueOf maps back to the same constant; a stored
            // string that is not a constant name would make valueOf throw
            // IllegalArgumentException.
            if (prefs.contains(_PLAYLISTMANAGER_SHARED_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(_PLAYLISTMANAGER_SHARED_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @SuppressWarnings({"EmptyCatchBlock"})
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Storing the loader in the field lets onDestroy see it, and there a SAVING status
            // keeps it from being cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, filename);
                // The status is committed before the SAVED broadcast so receivers that query
                // getStatus see SAVED.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(_PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
                // Returning here keeps a successful save from reaching the error reporting below,
                // which runs only on invalid input or an IOException.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // setStatus must run before broadcastError, which copies the status field into its extras.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // Updated first so broadcasts built right after this call carry the new status.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(_PLAYLISTMANAGER_SHARED, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(_PLAYLISTMANAGER_SHARED_STATUS, status.name());
                // commit writes synchronously, so the value is stored before the caller goes on to
                // send a broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(_PLAYLISTMANAGER_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(_PLAYLISTMANAGER_EXTRA_STATUS, status.name());
        // Filename and playlist id are added only when non-null, so receivers must handle their
        // absence; LOAD errors pass a filename, EXPAND errors a playlist id or nothing.
        if (filename != null)
            broadcast.putExtra(_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * These helpers read only the persisted status, so they report the state of the last request
     * any instance handled.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone so a write in progress is not marked cancelled;
        // any other pending or running load is flagged CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // An expander still pending or running is cancelled whenever the service is destroyed,
        // whatever the status.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (_PLAYLISTMANAGER_ACTION_LOAD.equals(action))
            {
                // LOADING is stored before any checks, so isLoadingOrExpanding reports the request
                // as soon as the worker starts it.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(_PLAYLISTMANAGER_EXTRA_FILENAME);
                // A missing extra defaults to one day.
                long maxAge = intent.getLongExtra(_PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails without touching the file system.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loadPlaylist returns, so a CANCEL that arrived during the read
                    // wins even if a playlist was produced.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(_PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast goes out, so receivers
                            // that call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(_PLAYLISTMANAGER_BROADCAST_NOT_LOAD);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(_PLAYLISTMANAGER_EXTRA_STATUS, status.name());
                        broadcast.putExtra(_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            }
            else if (_PLAYLISTMANAGER_ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the rest of the expansion works on one playlist even
                // if the static field changes meanwhile.
                Playlist basePlaylist = currentPlaylist;

                if (basePlaylist != null)
                {
                    String baseId = basePlaylist.id;
                    // Each id defaults to 0, which is not a valid resource id, so getStringArray
                    // throws Resources.NotFoundException unless all four extras name string-array
                    // resources.
                    int titlesResId = intent.getIntExtra(_PLAYLISTMANAGER_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(_PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResId = intent.getIntExtra(_PLAYLISTMANAGER_EXTRA_FILES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(_PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(_PLAYLISTMANAGER_EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty; a null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(_PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A CANCEL received before the arrays are read ends the request here and
                    // reports the base id.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander takes the base id and title in its constructor and
                            // copies the other header fields from the base playlist before expand
                            // is given the four arrays.
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (playlistExpander != null)
                            {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.link = basePlaylist.link;
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.image = basePlaylist.image;
                                expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is tested before the result, so a cancel during expand reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    }
                    else if (expandedPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(_PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, as in LOAD, so receivers read the
                            // expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // Saving comes after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING, so EXPANDED may be visible only
                        // briefly.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
                else
                {
                    // EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist;
                    // without one it fails with no id in the broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (_PLAYLISTMANAGER_ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // The filename comes from the request, but the playlist saved is whatever is
                // current when the worker reaches this intent, not when it was sent.
                savePlaylist(currentPlaylist, intent.getStringExtra(_PLAYLISTMANAGER_EXTRA_FILENAME));
            }
            else if (_PLAYLISTMANAGER_ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Handled on the main thread before super queues the intent, because onHandleIntent
            // runs queued intents one at a time and would see a CANCEL only after the current job
            // ended.
            if (_PLAYLISTMANAGER_ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf destroys the service, and onDestroy repeats the cancellation for
                // anything still pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed to super and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
