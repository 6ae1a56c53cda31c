/*
 * Runs playlist load, expand and save jobs off the main thread in response to action intents, one
 * intent at a time, and reports each outcome as a broadcast carrying a filename, playlist id or
 * status. Every state change goes through setStatus, which keeps it in a volatile field and also
 * persists it to private shared preferences, so the static isLoading, isExpanding and isSaving
 * checks can read it from any context. The latest loaded or expanded playlist sits in a static
 * field that other code reads through getCurrentPlaylist and that SAVE and EXPAND take as input. A
 * CANCEL intent is acted on in onStartCommand on the main thread, where it flags the service and
 * the current loader or expander while the worker thread may still be running a job.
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

public class Audio213870_PlaylistManager extends IntentService
{
    // IntentService (Service running in response to an intent)

    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
     * main thread; its name is also the value sent in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile for the same reason: onStartCommand and onDestroy mark the loader and expander from
     * the main thread to stop a job the worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this, and it is checked after a load and before an expand, so a
     * cancel seen mid-job turns that job's result into a cancellation.
     */
    private volatile boolean cancelled;

    public Audio213870_PlaylistManager()
    {
        // The name given to the superclass is used for the worker thread that runs onHandleIntent.
        super("Audio213870_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is
     * fresh; every other outcome returns null and leaves the reason in status as STALE, NOT_FOUND,
     * ERROR_LOADING or CANCELLED_LOADING. The loader is stored in the field before loading so a
     * concurrent cancel can reach it.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load starts, so the age is measured from the time of the
                // request, not from when reading ended.
                final long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    final long diffMillisecs = now - loader.timestamp;
                    // A non-positive max age turns the age check off, and a timestamp in the
                    // future also counts as stale. Example: with the one-day default of 86,400,000
                    // ms, a file stamped 90,000,000 ms before now gives a diff above the limit, so
                    // status becomes STALE and null is returned without building a playlist.
                    if ((maxAgeMillisecs > 0) && ((diffMillisecs < 0) || (diffMillisecs > maxAgeMillisecs)))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else
                    setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
            } catch (FileNotFoundException e) {
                // A missing file gets its own status; other read errors become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works from any component
     * even when no service instance exists; with no stored value it yields UNKNOWN. Enum.valueOf
     * throws IllegalArgumentException if the stored text matches no constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. Success sets
     * SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early, so the error steps
     * after the if are reached only on bad input or an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilename)
    {
        if ((playlist != null) && (playlistFilename != null) && (!"".equals(playlistFilename))) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                // If this throws an IOException, status stays SAVING until the error steps below
                // replace it.
                loader.save(this, playlistFilename);

                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME", playlistFilename);
                sendBroadcast(intent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * commit writes synchronously, so a static getStatus call made right after sees the new value;
     * its boolean result is ignored.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the status first; filename and id are attached
     * only when not null.
     */
    private void broadcastError(final String playlistFilename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null)
            intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME", playlistFilename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading, so an expand in progress makes this return true.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving, so during an expand both isLoading and isSaving return
        // true.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed; a pending or running
        // load is marked CANCELLED, and a pending or running expander is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the worker thread; each action sets its in-progress status first so the static
     * checks report it while the job runs.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Gets data from the incoming Intent
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the sender gives no max age.
                final long maxAgeMs = intent.getLongExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((playlistFilename == null) || ("".equals(playlistFilename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMs);
                    // Checks all three cancel signals because a CANCEL can arrive on the main
                    // thread while loadPlaylist runs; a cancelled run reports CANCELLED_LOADING
                    // even if a playlist was read.
                    if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The new playlist becomes current before listeners are told, so a
                                // receiver calling getCurrentPlaylist gets it.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME", playlistFilename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // A null result without cancellation means stale, missing or
                            // unreadable; the status extra tells receivers which.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                }
            }
            else if ("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copies the static field into a local so the whole expand works on one playlist
                // even if the field is replaced meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // The four resource ids default to 0; Resources.getStringArray throws
                    // NotFoundException for an id that names no array.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String destPlaylistFilename = intent.getStringExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string check, so with the flag set
                    // savePlaylist is still called and then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(destPlaylistFilename)) && (intent.getBooleanExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the source's id and title, and it copies
                            // author, link, description and image below.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                final String[] fileIds = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = sourcePlaylist.author;
                                expander.link = sourcePlaylist.link;
                                expander.description = sourcePlaylist.description;
                                expander.image = sourcePlaylist.image;
                                expandedPlaylist = expander.expand(fileIds, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand wins over any result; otherwise a null result, such
                    // as when getResources returned null, is reported as ERROR_EXPANDING.
                    if ((expander == null) || (!expander.isCancelled())) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with LOAD, the expanded playlist replaces the current one
                                // before the broadcast goes out.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so status moves on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, destPlaylistFilename);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled, not when it was
                // sent.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        // IntentService receives intents here on the main thread before queuing them, so a cancel
        // takes effect at once instead of waiting behind the running job.
        if ((intent != null) && ("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // stopSelf asks the system to destroy the service, which runs onDestroy and its cancel
            // steps; the intent is still handed to super below, which queues it for the worker
            // thread.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
