/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one request at a
 * time, and reports each outcome as a broadcast. onHandleIntent dispatches on the intent action.
 * LOAD reads a file through a PlaylistLoader and checks its age; EXPAND builds a new playlist from
 * the current one plus four string-array resources; SAVE writes the current playlist. The result
 * lives in a static field that callers read through getCurrentPlaylist, and every status change is
 * also written to private shared preferences, so getStatus and the isX checks work from any
 * context. CANCEL is acted on in onStartCommand, which flags and cancels the running loader or
 * expander and stops the service.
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

public class Audio213868_PlaylistManager extends IntentService {

	/**
	 * The preference file and key hold the name of the last status; setStatus writes it and
	 * getStatus reads it.
	 */
	private static final String PREFS_FILE_NAME = "com.mivorio.dev674155.app689954.Audio213868.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * onHandleIntent handles these actions; CANCEL does its work only in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast carries CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED also carry the
	 * status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.broadcast.ERROR";

	/**
	 * The resource-id extras default to 0 when absent, and the max age defaults to one day.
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

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Static, so the playlist outlives the service instance that produced it; it is set by a
	 * successful load or expand and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the status, read when building broadcasts; other components read the copy
	 * in preferences instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader the last load or save created, so onStartCommand and onDestroy can
	 * reach it from outside the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only a CANCEL intent sets this, and nothing in this class clears it again.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving (see isSaving), since an expand can end with
	 * savePlaylist when SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus even after the service is
	 * gone, and UNKNOWN when none was ever written. valueOf throws if the stored name matches no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_FILE_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio213868_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * The string passed to super names the IntentService worker thread.
	 */
	public Audio213868_PlaylistManager() {
		super("Audio213868_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while a save is in progress, so the write can finish; otherwise a
		// pending or running loader is marked cancelled. The expander is cancelled whatever the
		// status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// A missing or empty filename fails at once with ERROR_LOADING and an error broadcast,
			// and no loader is created.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);

				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					// Load the playlist.
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Any of the three cancel signals outranks a loaded playlist. A playlist that
					// finished loading just before the cancel is dropped, and currentPlaylist
					// keeps its old value.
					if (cancelled
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if (playlist != null) {
						if (playlist != null) {
							// We loaded a playlist.
							// Tell everyone about it.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on success; the status stays FRESH, as
							// loadPlaylist set it.
							currentPlaylist = playlist;
							broadcastIntent
									.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The status comes from loadPlaylist and is STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME,
								filename);
						sendBroadcast(broadcastIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist currentPlaylist = Audio213868_PlaylistManager
						.getCurrentPlaylist();
				String playlistId = null;

				// Without a current playlist there is nothing to expand, so the request ends in
				// ERROR_EXPANDING with neither a filename nor an id.
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;

					// Expand the playlist.
					// Get the resource ids from the intent.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);

					// See if we should save the playlist after we
					// expand it.
					boolean saveAfter = false;
					// A null filename also passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfter = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A CANCEL received earlier stops the expand before any work is done, and the
					// early return skips the result checks below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							// The expander takes the current playlist's id and title, and the
							// fields set below copy its description, link, author and image, so
							// the expanded playlist keeps the same metadata.
							playlistExpander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.title);

							if (playlistExpander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = currentPlaylist.description;
								expander.link = currentPlaylist.link;
								expander.author = currentPlaylist.author;
								expander.image = currentPlaylist.image;
								playlist = expander
										.expand(files, titles,
												descriptions,
												trackTypes)
										.build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if (playlist != null) {
						// EXPANDED is set before the broadcast; when saveAfter holds, savePlaylist
						// then moves the status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// We expanded the playlist.
							// Tell everyone about it.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist is stored before sendBroadcast, so a receiver that
							// calls getCurrentPlaylist sees it.
							Audio213868_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// Save the playlist?
						if (saveAfter) {
							// Save the updated playlist.
							savePlaylist(playlist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever currentPlaylist holds; a null playlist or a missing
				// filename ends in ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = getCurrentPlaylist();
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				// Save the playlist.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// We've been cancelled.
				// We'll pick this up when onStartCommand is called.
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs before the intent is queued for onHandleIntent, so it can stop
			// work that is already under way. The CANCEL intent still goes to super and later
			// reaches onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				// We've been cancelled.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the playlist is stale, missing, failed or cancelled. The matching status
	 * is set in each case.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Create a loader for the playlist.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Load the playlist from disk.
				long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled()
						&& !playlistStore.hasFailed()) {
					long ageMilliseconds = currentTimeMillis
							- playlistStore.timestamp;

					// A maxAgeMillis of 0 or less turns the age check off, and a timestamp in the
					// future gives a negative age, which counts as stale. Example: with the
					// default of 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE, and
					// null is returned.
					if (maxAgeMillis > 0
							&& (ageMilliseconds < 0 || ageMilliseconds > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Load the playlist from the store.
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else {
					// Failure is tested before cancellation, so a loader that both failed and was
					// cancelled reports ERROR_LOADING.
					setStatus(playlistStore.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, apart from other IO errors, so the
				// NOT_LOADED broadcast lets receivers tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all fall through to
	 * ERROR_SAVING and an error broadcast; only a successful save sends PLAYLIST_SAVED and returns
	 * early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null
				&& (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			// This replaces playlistStore with a loader built from the playlist, so onDestroy and
			// CANCEL now reach the saver; onDestroy leaves it untouched while the status is
			// SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}

			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME,
						filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	/**
	 * Updates both copies of the status. commit writes synchronously, so getStatus sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PREF_STATUS, status.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * The broadcast carries the status as it was last set; filename and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
