/*
 * An IntentService that loads a playlist from a file, adds tracks to the current playlist from
 * string-array resources, and saves a playlist back to a file. It handles one Intent at a time on
 * its worker thread. Results reach other components in two ways: the static playlist read through
 * getPlaylist, and broadcasts that carry a filename, a playlist id or a status name. Every status
 * change is written to private SharedPreferences under "STATUS", so readStatus and the isX helpers
 * can check progress from any context. Cancellation comes through onStartCommand on the main
 * thread, which flags the running loader or expander and stops the service.
 */
package com.mivorio.dev674155.app689954;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio213873_PlaylistManager extends IntentService {
    // the playlist currently loaded or expanded by this service
    private static Playlist currentPlaylist = null;

    /**
     * Last status passed to setStatus. It is volatile because onDestroy and onStartCommand read or
     * act on shared fields from the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by an ACTION_CANCEL intent and never cleared for this instance. It is checked after
     * a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * The most recent loader, created either for reading in loadPlaylist or for writing in
     * savePlaylist. The cancel paths change its state from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The expander of the running or last expansion. onDestroy and onStartCommand use it to cancel
     * the work.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio213873_PlaylistManager() {
        super("Audio213873_PlaylistManager");
    }

    /**
     * Returns null until a load or an expansion has succeeded in this process.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file was read and its age is within the limit; otherwise it
     * returns null and records why in the status. Age is now minus the loader's timestamp. With
     * the default limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE. A limit of 0
     * or less turns the age check off. A negative age, from a timestamp in the future, counts as
     * stale while the check is on.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxFileAgeInMS) {
        // Create a new loader
        Playlist tracklist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return tracklist;

        long now;
        long age_of_file;
        try {
            // now is taken before reading, so the time spent loading does not add to the file's
            // age.
            now = System.currentTimeMillis();
            // throws IOException
            loader.load(this, playlistFilename);
            // A cancelled or failed read returns null with CANCELLED_LOADING or ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                // When the loader reports both failure and cancellation, failure wins and
                // ERROR_LOADING is recorded.
                setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
                return tracklist;
            }

            age_of_file = now - loader.timestamp;
            if (maxFileAgeInMS <= 0 || (age_of_file >= 0 && age_of_file <= maxFileAgeInMS)) {
                // file is recent enough, build the playlist from it
                tracklist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } else {
                // file too old, not loaded
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND, kept apart from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            // The status recorded here later appears in the NOT_LOADED broadcast.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return tracklist;
    }

    /**
     * Reads the status persisted by setStatus and gives UNKNOWN when nothing has been stored yet.
     * Enum valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preference file name must match the one in setStatus, or readers would always see
        // UNKNOWN.
        SharedPreferences pref = context.getSharedPreferences(
                "com.mivorio.dev674155.app689954.Audio213873.PlaylistManager", MODE_PRIVATE);
        if (pref != null)
            if (pref.contains("STATUS"))
                status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Goes by the persisted status, so the answer can come from outside the service instance.
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A load in progress is cancelled by setting its state. A save in progress is skipped, so
     * stopping the service does not cut off a file write.
     */
    @Override
    public void onDestroy() {
        // do not interrupt the loader while it is saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending())
                    // stops the running load
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Action strings that onHandleIntent dispatches on. ACTION_CANCEL is acted on in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.action.EXPAND";

    // Key of extra data to transfer to the Intent
    public static final String EXTRA_FILENAME = "com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME";
    /**
     * Long value in milliseconds. When the extra is absent, one day is used, and 0 or less
     * disables the age check.
     */
    public static final String EXTRA_MAX_FILE_AGE = "com.mivorio.dev674155.app689954.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev674155.app689954.PlaylistManager.extra.STATUS";
    /**
     * Only honoured by ACTION_EXPAND, and only when EXTRA_FILENAME is not empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev674155.app689954.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The four resource extras are ids of string arrays passed to the expander. When an extra is
     * missing, its id defaults to 0.
     */
    public static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev674155.app689954.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev674155.app689954.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev674155.app689954.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TYPES_RESOURCE_ID = "com.mivorio.dev674155.app689954.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app689954.PlaylistManager.extra.PLAYLIST_ID";

    // Action to inform Activity of loaded playlist
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Action to inform Activity that the playlist could not be loaded
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Action to inform Activity of expanded playlist
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Action to inform Activity of saved playlist
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Action to inform Activity of error
    public static final String BROADCAST_ERROR = "com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.broadcast.ERROR";

    /**
     * Each request sets its starting status first, then broadcasts exactly one outcome: LOADED,
     * NOT_LOADED, EXPANDED, SAVED or ERROR. An expansion with saving can broadcast EXPANDED and
     * then a save outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded before any work starts, so isLoadingOrExpanding is already true during
                // the read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms. This int product fits in an int before it
                // is widened to long.
                final long maxFileAgeInMS = intent.getLongExtra(EXTRA_MAX_FILE_AGE, 24 * 60 * 60 * 1000);

                // A null or empty filename skips loading and goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxFileAgeInMS);

                    // Any of the three cancel signals wins over the result. A playlist that did
                    // load is then discarded, and the status becomes CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    // action cancelled while loading
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                        if (playlist != null) {
                            // broadcast intent with loaded playlist
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist is published before the broadcast is sent, so
                                // receivers that call getPlaylist get the new one.
                                setPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // broadcast intent telling that no playlist was loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(broadcastIntent);
                        }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else
                if (ACTION_EXPAND.equals(action)) {
                    // Expansion builds on getPlaylist, so a successful ACTION_LOAD must come
                    // before it.
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist = null;
                    Playlist currentPl = getPlaylist();
                    if (currentPl != null) {
                        // The id is kept before expansion so error broadcasts can name the
                        // playlist.
                        String currentId = currentPl.id;
                        // get resources and strings pointing to expanded files

                        int filesInfoID = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                        int titlesInfoID = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                        int descriptionsInfoID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                        int typesInfoID = intent.getIntExtra(EXTRA_TYPES_RESOURCE_ID, 0);

                        String filename = intent.getStringExtra(EXTRA_FILENAME);

                        // A null filename passes this test because !"".equals(null) is true.
                        // savePlaylist then rejects it and reports ERROR_SAVING.
                        boolean saveAfterExpanding = (!"".equals(filename)) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);

                        // Cancellation is checked before the expander exists, so a cancel received
                        // during the load still stops this request.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPl.id);
                            return;
                        }
                        else
                        {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander keeps the current id and title. The next lines copy
                                // the remaining metadata, so the expanded playlist keeps them.
                                expander = new Playlist.PlaylistExpander(currentPl.id, currentPl.title);
                                if (expander != null) {

                                    // A resource id left at 0 by a missing extra makes
                                    // getStringArray throw Resources.NotFoundException.
                                    String[] files = res.getStringArray(filesInfoID);
                                    String[] titles = res.getStringArray(titlesInfoID);
                                    String[] descriptions = res.getStringArray(descriptionsInfoID);
                                    String[] types = res.getStringArray(typesInfoID);

                                    expander.description = currentPl.description;
                                    expander.author = currentPl.author;
                                    expander.image = currentPl.image;
                                    expander.link = currentPl.link;

                                    playlist = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                        // A cancel received during expand wins over any playlist it returned.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentId);
                        }
                        else if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist is published before the broadcast, for the same
                                // reason as after a load.
                                setPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                sendBroadcast(broadcastIntent);
                            }
                            // Saving moves the status from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING. Its broadcast follows the EXPANDED one.
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentId);
                        }
                    }
                    else {
                        // No playlist has been loaded yet, so the error broadcast carries neither
                        // a filename nor an id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
                else
                    if (ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saves whatever getPlaylist holds. A null playlist or filename ends in
                        // ERROR_SAVING.
                        savePlaylist(getPlaylist(), filename);
                    }
                    else
                        if (ACTION_CANCEL.equals(action)) {
                            // cancelling is handled in onStartCommand
                        }
        }
    }

    /**
     * This runs on the main thread as each start request arrives, before the request is queued.
     * That lets a cancel reach work already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Triggers onDestroy, which checks the loader and the expander again.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass. onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startid);
    }

    /**
     * Writes through a new loader built around the playlist. Success broadcasts SAVED. Invalid
     * arguments or an IOException end in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader. Together with the SAVING status, this keeps onDestroy
            // from cancelling the write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);

                // broadcast result
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(broadcastIntent);
                // Returning here keeps the error path below from running after a successful save.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the persisted copy together. commit writes synchronously, so
     * readStatus sees the new value once this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = this.getSharedPreferences(
                "com.mivorio.dev674155.app689954.Audio213873.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always attached. The filename and the id are added only when they
     * are not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        sendBroadcast(broadcastIntent);
    }
}
