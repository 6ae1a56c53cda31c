/*
 * Lists a playlist of audio tracks in a RecyclerView, drives playback through a bound
 * AudioService, and offers per-track actions: play, pause, rewind, share, track info, cache
 * download or delete, and setting a ringtone, notification or alarm sound. A playlist that cannot
 * be expanded is built at once from string-array resources. An expandable one is loaded or
 * expanded by Audio213873_PlaylistManager, and the result comes back as broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers; onStop unbinds
 * and unregisters them and may save the playlist. Shuffle and repeat modes live in a named
 * SharedPreferences file, while list position and current track go to the activity's own
 * preferences. Track info is fetched by background tasks whose results reach showTrackInfo, which
 * fills the fields that onPrepareDialog copies into the info dialog.
 */
package com.mivorio.dev674155.app689954;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio213873 extends MivorioActivity implements View.OnClickListener,
		TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackContextMenuListener {

	/**
	 * Handed to setVolumeControlStream in onCreate, so the hardware volume keys change the music
	 * stream while this screen is in front.
	 */
	private static final int VOLUME_STREAM = AudioManager.STREAM_MUSIC;

	@Override
	public String[] getParentClassNamesArray() {
		// Reads the parent class names from the activity_000_classes string-array resource each
		// time it is called.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it and then
	 * resumes whichever sound request was pending.
	 */
	private static final int REQUEST_CAN_WRITE_SETTINGS = 50;
	/**
	 * These three codes serve both as runtime-permission request codes and as keys that
	 * onRequestPermissionsResult and requestStoragePermission map to RingtoneManager types.
	 */
	private static final int RequestCode_Ringtone = 1;
	private static final int RequestCode_Notification = 2;
	private static final int RequestCode_Alarm = 3;
	/**
	 * Ids for the managed showDialog calls. The first shows filled-in details; the second is a
	 * progress dialog, and preparing it is what starts the lookup.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// ACTION BAR ADJUSTMENTS
		setToolbarTitle(R.string.Audio213873_activity_title);

		// A NO_ID inflated id makes the inflated root keep the id from its own layout instead of
		// taking the stub's id. A null result hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because updatePlayPauseButtons later toggles their
		// visibility. The other buttons only need the shared click listener, and onClick tells
		// them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// LOAD RECYCLERVIEW
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip re-measuring itself when the adapter changes, which
		// happens often through notifyDataSetChanged.
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set when a restored bundle carries a pending track-info item. The playlist request
		// further down uses it to choose its maximum age.
		boolean isGettingTrackInfo = false;
		// Restores what onSaveInstanceState wrote. Each key read here has a matching put there, so
		// a new field must be added on both sides.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
			trackInfoItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				isGettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			if (statusText != null) {
				// The restored status goes straight to the title view. setTrackTitle also writes
				// it back into statusText.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(
					SAVED_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
		}

		// Cleared on every create. When it is true, refreshList and onServiceConnected start track
		// 0 and clear it again.
		expandPending = false;
		// The manager is idle, so choose here between loading a saved expandable playlist and
		// building one from resources. Otherwise the screen waits for the manager's broadcasts.
		if (!Audio213873_PlaylistManager.isLoadingOrExpanding(this)) {
			// The expansion is not in progress, check for status.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio213873_track_types, R.array.Audio213873_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, so one day is sent to the manager as the
				// maximum age of the saved playlist.
				long maxAge = 24 * 60 * 60 * 1000L;
				// A track-info dialog that is showing or being fetched changes the request to a
				// maximum age of 0.
				if (showingTrackInfo || isGettingTrackInfo) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the four string arrays,
				// using the persisted shuffle and repeat modes and this class name as owner, and
				// refreshList shows it right away.
				Playlist.PlaylistExpander builder =
						new Playlist.PlaylistExpander(this);
				// The same key string is set in expandPlaylist, so both paths build playlists for
				// one cache key; keep the two identical.
				builder.cacheKey = "Audio213873/playlist_689954_674155_213873";
				builder = builder.withTracks(this,
						R.array.Audio213873_track_files,
						R.array.Audio213873_track_titles,
						R.array.Audio213873_track_descriptions,
						R.array.Audio213873_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				playlist = builder.build();

				refreshList();
			}
		} else {
			// Only a fresh start recomputes expandability. After a recreation the flags restored
			// from the bundle stand while the manager is still busy.
			if (savedInstanceState == null) {
				// First time around while the playlist manager is busy.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio213873_track_types, R.array.Audio213873_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The refresh spinner is shown only while the manager is expanding, not while it is
			// only loading. showRefreshAction defers it if the menu does not exist yet.
			if (Audio213873_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume buttons control music volume.
		setVolumeControlStream(VOLUME_STREAM);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

        // Apply the theme colors.
        applyThemeColors(-1);
	}

    /**
     * Passed to AppInfo.getAppName when the share text falls back to the app name.
     */
    int fallbackTitleRes = -1;

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop or a now-playing change blanks the title.
     */
    private String statusText;

    // SAVED INSTANCE STATE CONSTANTS
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	/**
	 * Bundle keys shared by onSaveInstanceState and the restore block in onCreate. Both sides must
	 * use the same constant for a value to survive recreation.
	 */
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_STATUS_TEXT = "StatusText";

	/**
	 * Set from the swatch colour in onToolbarSwatchReady and painted onto the music-controls bar.
	 */
	private int toolbarColor;

	private int lastRotation = -1;

	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO and reused by onPrepareDialog and
	 * onSaveInstanceState. It stays null until that dialog has been built once.
	 */
	private View trackInfoView;
	/**
	 * The dialog's scroll offset. onSaveInstanceState records it only while the dialog shows, and
	 * showTrackInfo resets it to 0 for new content.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the info dialog. A null or empty one hides its heading, divider and text view
	 * in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. When it is non-null a lookup is pending, which
	 * onSaveInstanceState records and onCreate uses to pick maximum age 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup. The progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo and endTrackInfoLookup clear it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Compared by isNewHtml so that a live URL equal to it skips the network lookup. Being
	 * volatile, a write from another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection starts track 0 and then clears it.
	 */
	private boolean expandPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, kept only when needRefreshAction is true. show/hideRefreshAction swap
	 * its action view for an indeterminate progress layout.
	 */
	private MenuItem refreshItem;
	/**
	 * Static, so every instance of this screen shares one checker for isParentReachable.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	private static boolean firstRun = true;
	/**
	 * Records a spinner request made while refreshItem was still null. onCreateOptionsMenu replays
	 * it once the item exists.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
		// Written only while a lookup is pending, so on restore the presence of this parcelable
		// alone means info was still being fetched.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(SAVED_GETTING_TRACK_INFO, trackInfoItem);
		}
		savedInstanceState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
		View scrollView = null;
		// The scroll offset is read from the live view only while the dialog shows. Otherwise
		// nothing is written and the restore reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY,
				startProgressWhenReady);
		savedInstanceState.putBoolean(SAVED_NEED_REFRESH_ACTION,
				needRefreshAction);
		savedInstanceState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE,
				playlistExpandable);
		savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Back from the write-settings screen. If writing is now allowed and a request is pending,
		// go on to the storage-permission step; if it is still denied, drop the pending request.
		switch (requestCode) {
		case REQUEST_CAN_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Dispatches by view id. Play, pause and stop act only once the service is bound. Prev and
		// next use the service only when it holds this playlist; otherwise they move the local
		// cursor.
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist. The play intent carries the current index,
					// or 0 with no playlist, plus player type 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent audioIntent = new Intent(audioService.getPlayAction(), null, Audio213873.this,
							audioService.getClass());
					int currentIndex = 0;
					if (playlist != null) {
						currentIndex = playlist.getCurrentIndex();
					}
					audioIntent.putExtra("com.mivorio.dev674155.app689954.extra.TRACK_INDEX",
							currentIndex);
					audioIntent.putExtra("com.mivorio.dev674155.app689954.extra.PLAYER_TYPE", 0);
					startService(audioIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getPauseAction(), null,
							Audio213873.this, audioService.getClass());
					startService(audioIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null,
							Audio213873.this, audioService.getClass());
					startService(audioIntent);
				}
			} else if (viewId == R.id.prev) {
				// When the service holds this playlist, it changes the track itself. Otherwise
				// only the local selection moves, and the list redraws to show it.
				boolean isPlaying = isPlayingThisPlaylist();
				if (isPlaying) {
					Intent audioIntent = new Intent(audioService.getPrevAction(), null,
							Audio213873.this,
							audioService.getClass());
					startService(audioIntent);
				} else {
					// With no service playing this list, previous and advance(MANUAL) just move
					// the playlist's current index for the next play.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				boolean isPlaying = isPlayingThisPlaylist();
				if (isPlaying) {
					Intent audioIntent = new Intent(audioService.getNextAction(), null,
							Audio213873.this,
							audioService.getClass());
					startService(audioIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// A two-way toggle. Any mode other than SEQUENTIAL counts as on, so the next tap
				// turns shuffle off with a toast.
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast that
				// names the new mode.
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {

		// Each entry uses the track index as its item id and an action constant as its group id,
		// which is how onContextItemSelected recovers both. With the field defaults only share is
		// added, besides track info.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				// When no item sits at this index, the menu gets a generic header and no
				// track-info entry.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both its flag and isPhone().
			if (ringtoneMenuEnabled && isPhone()) {
				menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		// The item id is the track index set in onCreateContextMenu. An id of -1 was not created
		// there, so the base class decides.
		int itemIndex = menuItem.getItemId();
		boolean handled = false;
		if (itemIndex != -1) {
			handled = true;
			switch (menuItem.getGroupId()) {
			// Each sound action first needs write-settings access (Android 6 and later) and then
			// storage permission. pendingRequestCode and pendingItemIndex carry the request across
			// those round trips.
			case CONTEXT_MENU_GROUP_SET_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(RequestCode_Ringtone, itemIndex);
					} else {
						requestWriteSettingsPermission(RequestCode_Ringtone, itemIndex);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(RequestCode_Notification, itemIndex);
					} else {
						requestWriteSettingsPermission(RequestCode_Notification, itemIndex);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(RequestCode_Alarm, itemIndex);
					} else {
						requestWriteSettingsPermission(RequestCode_Alarm, itemIndex);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_SHARE:
				if (shareMenuEnabled) {
					// intent stays null on every failure path, so nothing is launched after an
					// error toast.
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							String shareMessage = getListeningText(item);
							// An empty listening text falls back to the listening_to string built
							// around the app name.
							if (shareMessage.length() == 0) {
								shareMessage = getString(R.string.listening_to,
										AppInfo.getAppName(this, fallbackTitleRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						// Get the track info, then open the dialog.
						selectedItem.source.isLive();
						// The item must be stored before showDialog, because onPrepareDialog reads
						// trackInfoItem to start the lookup.
						trackInfoItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Download-and-play and plain download differ only in the autoplay flag, and live
			// sources are skipped. With no bound cache service, the request goes to
			// AudioCacheService as an intent instead.
			case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null && selectedItem.isDownloadable()) {
						boolean online = selectedItem.source.isLive();
						if (!online) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.url,
										false, true);
							} else {
								Intent audioCacheIntent = new Intent(
										"com.mivorio.dev674155.app689954.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(), AudioCacheService.class);
								audioCacheIntent.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI", selectedItem.url);
								audioCacheIntent.putExtra("com.mivorio.dev674155.app689954.extra.AUTOPLAY", true);
								startService(audioCacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null && selectedItem.isDownloadable()) {
						boolean online = selectedItem.source.isLive();
						if (!online) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.url,
										false, false);
							} else {
								Intent audioCacheIntent = new Intent(
										"com.mivorio.dev674155.app689954.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(), AudioCacheService.class);
								audioCacheIntent.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI", selectedItem.url);
								audioCacheIntent.putExtra("com.mivorio.dev674155.app689954.extra.AUTOPLAY", false);
								startService(audioCacheIntent);
							}
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.url);
					}
				}
				break;
			// Play and resume both go through playTrack, which restarts the chosen index in the
			// service.
			case CONTEXT_MENU_GROUP_PLAY:
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_GROUP_RESUME:
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track. Any other row is ignored.
			case CONTEXT_MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						Intent audioIntent = new Intent(audioService.getPauseAction(), null,
								Audio213873.this, audioService.getClass());
						startService(audioIntent);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						Intent audioIntent = new Intent(audioService.getStopAction(), null,
								Audio213873.this, audioService.getClass());
						startService(audioIntent);
					}
				}
				break;
			// The current track of the active playlist seeks to 0 and also has its cached progress
			// reset. Any other track only has its cached progress reset, which needs the cache
			// service. The list redraws if either happened.
			case CONTEXT_MENU_GROUP_REWIND:
				if (audioService != null && playlist != null) {
					boolean changedTracks;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
						// The selected track is the current one, so go to the beginning.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
						}
						changedTracks = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
						changedTracks = true;
					} else {
						changedTracks = false;
					}
					if (changedTracks) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_CACHE_DELETE:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.url);
						} else {
							Intent audioCacheIntent = new Intent("com.mivorio.dev674155.app689954.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							audioCacheIntent.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI", selectedItem.url);
							startService(audioCacheIntent);
						}
					}
				}
				break;
			default:
				// An unknown group returns the base result directly, so the handled flag set above
				// does not apply.
				return super.onContextItemSelected(menuItem);
			}
		} else {
			// Id -1 means the item was not built by onCreateContextMenu.
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {

		case DIALOG_TRACK_INFO:
			// The view is kept in a field and filled in onPrepareDialog().
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear the flag, so onPrepareDialog and
							// onSaveInstanceState stop treating the info dialog as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
			dialog = getTrackInfoDialog;
			getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
			getTrackInfoDialog.setIndeterminate(true);
			// Cancelling stops the task and forgets the item. removeDialog drops the managed
			// instance, so the next showDialog rebuilds and re-prepares it. Nothing happens when
			// no task is running.
			getTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
		break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is either forced onto the action bar with its icon or removed entirely.
		if (shareOptionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio213873_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Cancels any lookup and drops the service reference. Unbinding already happened in
		// onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;

		switch (menuItem.getItemId()) {

			case R.id.stop:
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null,
							Audio213873.this, audioService.getClass());
					startService(audioIntent);
				}
			break;

			case R.id.share:
				String shareMessage = "";
				// Prefers the service's now-playing title unless it is the no_track placeholder,
				// adding the item URL when showUrl allows it. Next comes the local current item,
				// then the app name. For example, title S with showUrl true gives listening_to(S),
				// a space, then the URL.
				if (audioService != null && audioService.hasTrack()) {
					// Use the nowPlaying text.
					String nowPlaying = audioService.getTrackTitle();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						if (item.showUrl()) {
							if (shareMessage.length() > 0) {
								shareMessage += " ";
							}
							shareMessage += item.url;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareMessage = getListeningText(playlist.getCurrentItem());
				}
				// Every branch above can leave the text empty, so this fallback ensures the share
				// intent always carries some text.
				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to,
							AppInfo.getAppName(this, fallbackTitleRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(intent);
			break;

			case R.id.refresh:
				// Saves the list position first, then starts expansion, which also shows the
				// spinner.
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// handled stays false, so the base class's onOptionsItemSelected also runs for these
			// shuffle items.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				// Repeat items need a local playlist. Without one, the base class handles the
				// item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							null);
				} else {
					handled = false;
				}
				break;

			// Always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			default:
				handled = false;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save the scroll position.
		savePreferences();
		// Cleared here so it stays true only between a retain request and the following pause.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView textView = null;
		ScrollView scrollView = null;

		// Runs on every showDialog. For the info dialog it copies the stored texts into the view,
		// hiding the heading, divider and text of each empty field. For the progress dialog it
		// starts the lookup that ends in showTrackInfo.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// The title row is never hidden; an empty title shows track_has_no_title
					// instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, shoutcast and description repeat one pattern: a non-empty
				// text shows all three views, and an empty or null one hides all three.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is restored by a posted Runnable so it runs after layout,
						// when the new text's height is known. Scrolling before layout would be
						// limited by the old content.
						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView finalScrollView = scrollView;
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									finalScrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else 	if (id == DIALOG_GETTING_TRACK_INFO) {
			// A local copy, because the posted Runnables below run later, after trackInfoItem may
			// have been cleared.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// A live source is looked up over the network unless its URL equals lastBadHtml.
				// In that case empty info is shown at once.
				if (item.source.isLive()) {
					// Download and parse the page, then open the dialog.
					if (isNewHtml(item.url)) {
						trackInfoItem = item;
						TrackInfoStreamTask.StreamInfoCallback callback = new AudioTrackCallback(this, item);
						TrackInfoStreamTask trackInfoFetchTask = new TrackInfoStreamTask(callback);
						trackInfoTask = trackInfoFetchTask;
						trackInfoFetchTask.execute(item.url);
					} else {
						// Just display default data.
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					// Read the track info from the file.
					trackInfoItem = item;
					// The file's tags fill artist, album and year.
					InfoCallback callback = new AudioMetadataCallback(this, item);

					// Assets are opened as a file descriptor under the playlist folder. For
					// example, folder music and url a.mp3 open music/a.mp3, while an empty folder
					// uses the url alone.
					if (item.isAsset()) {
						TrackInfoAssetTask trackInfoAssetTask = new TrackInfoAssetTask(callback);
						trackInfoTask = trackInfoAssetTask;
						try {
							// A restored dialog can come before the playlist has loaded again.
							if (playlist == null) throw new IOException("No playlist yet");
							String fileName = item.url;
							String subPath = playlist.folder;
							if (subPath != null && !"".equals(subPath)) {
								fileName = subPath + "/" + fileName;
							}
							trackInfoAssetTask.execute(getAssets().openFd(fileName));
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackInfo.empty());
									}
								});
							}
						}
					} else {
						// Any other non-live source is read from its URL by TrackInfoUrlTask.
						TrackInfoUrlTask trackInfoUrlTask = new TrackInfoUrlTask(callback);
						trackInfoTask = trackInfoUrlTask;
						trackInfoUrlTask.execute(item.url);
					}
				}
			} else {
				// item is null
				if (handler != null) {
					// With no item, the progress dialog is removed after this preparation returns
					// and an error toast is shown.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio213873.this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		// The check runs through the shared static helper with the key material.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Menu shuffleMenu = null;
		Menu repeatMenu = null;
		// Each time the menu opens, ticks the sub-menu entry that matches the persisted shuffle
		// and repeat modes.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			shuffleMenu = menuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffle = getShuffleMode();
				int itemId;
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				menuItem = shuffleMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			repeatMenu = menuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int itemId;
				switch (repeat) {
					case OFF: itemId = R.id.repeat_mode_off; break;
					case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
					// An unexpected repeat mode ticks the off entry.
					default: itemId = R.id.repeat_mode_off; break;
				}
				menuItem = repeatMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		// The request code names the sound and pendingItemIndex names the track. The pending state
		// is cleared afterwards for every code, including codes passed to the base class.
		switch (requestCode) {

		case RequestCode_Ringtone:
			// An empty grantResults array means the request was interrupted, so it counts as
			// denied.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case RequestCode_Notification:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case RequestCode_Alarm:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
		// Runs after the switch for every request code, so a request does not stay pending once
		// its result has arrived.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return from the stopped state, an EXPANDED status expands again and a SAVED status
		// reloads with a one-day limit. Any other status changes nothing.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio213873_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000L;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read on each start, so a preference changed elsewhere takes effect on the next start.
		playerType = PodcastPreferences.getPlayerType(this);

        // bindPending prevents a second bind while one is still outstanding. onStop unbinds when
        // either flag is set.
        if (!audioServiceBound && !bindPending) {
			bindPending = true;
			Intent audioIntent = new Intent("com.mivorio.dev674155.app689954.audio.action.START",
					null,
					Audio213873.this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev674155.app689954.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the local broadcast receiver.
		if (audioServiceReceiver == null) {
			// Each receiver is registered only when its field is null, and onStop unregisters it
			// and nulls the field, so registrations stay paired with starts and stops.
			IntentFilter localFilter = new IntentFilter("com.mivorio.dev674155.app689954.broadcast.STATE_CHANGED");
			localFilter.addAction("com.mivorio.dev674155.app689954.broadcast.NOW_PLAYING_TEXT_CHANGED");
			localFilter.addAction("com.mivorio.dev674155.app689954.broadcast.POSITION_CHANGED");
			localFilter.addAction("com.mivorio.dev674155.app689954.broadcast.TRACK_CHANGED");
			localFilter.addAction("com.mivorio.dev674155.app689954.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Not exported: only this app's player reaches these controls.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					registerReceiver(audioServiceReceiver, localFilter, Context.RECEIVER_NOT_EXPORTED);
				else
					registerReceiver(audioServiceReceiver, localFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.mivorio.dev674155.app689954.SetRingtoneService.RINGTONE_SET");
			localFilter.addAction("com.mivorio.dev674155.app689954.SetRingtoneService.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, localFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.broadcast.PLAYLIST_LOADED");
			localFilter.addAction("com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			localFilter.addAction("com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localFilter.addAction("com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			localFilter.addAction("com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, localFilter);
			}
		}

		// Refreshes the controls. Before the service connects this only disables the seek bar;
		// onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved on every stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio213873_PlaylistManager.isSavingOrExpanding(this)) {
			// save the playlist.
			savePlaylist();
		}

		if (statusTask != null) {
			statusTask.cancel(true);
			statusTask = null;
		}

		// Unbinding also covers a bind still pending, since bindService has already registered the
		// connection.
		if (audioServiceBound || bindPending) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindPending = false;
		}

		// Unregister the local broadcast receiver.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes setTrackTitle and updateSeekBar look them up again. A
		// null trackTitleView also makes updateSeekBar refill the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();

	}

	private TextView trackTitleView;

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // -1 means no swatch was found, which keeps the current bar colour. Theme colours are
        // applied either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

			// Set music controls toolbar color.
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
        applyThemeColors(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void onTrackSelected(int index) {

		// Negative indexes are ignored.
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Gates for the context-menu entries and for the share option in the toolbar. Each gate is
	 * checked when the menu is built and again when an entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionVisible = true;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service's playlist matches this one, so playback of
	 * another list does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev674155.app689954.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.STATE");
					intent.getIntExtra("com.mivorio.dev674155.app689954.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the exact name of a PlayerState constant. valueOf
					// throws for any other string, including null.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
					switch (state) {
					// Preparing shows the new title and the pause button, stops blinking and
					// resets time and seek bar to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					// The seek bar is looked up again here because onStop clears the field.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// A stop clears the title, except when it already shows the no_track
						// message.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						    // It's not the "no track" message, so clear it.
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					// Pausing leaves the position as it is and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
					}

					// Every state change redraws the list, so rows reflect the new playing state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev674155.app689954.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev674155.app689954.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);

						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev674155.app689954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying =
							intent.getStringExtra("com.mivorio.dev674155.app689954.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text shows no_track. A non-empty one is blanked while
					// the service is stopped, unless the title already shows no_track.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else if (audioService != null) {
						AudioService.PlayerState playerState = audioService.getPlayerState();
						if (playerState == AudioService.PlayerState.Stopped) {
							// It's not the "no track" message, so clear it.
							if (statusText != null && !statusText.equals
									(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("com.mivorio.dev674155.app689954.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev674155.app689954.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist with the persisted modes, sync it into
	 * the service, and refresh the list and indicators. LOADED also saves the playlist and
	 * restores blinking; EXPANDED also stops the spinner. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The match is tested against the playlist before it is replaced. The service is
				// switched below only if it had no playlist or held this screen's one.
				boolean hasMatchingPlaylists = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.matches(playlist)) {
						hasMatchingPlaylists = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio213873_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// This.playlist is now refreshed, update the lists.
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saving right after a load stores the playlist with the current modes
					// applied.
					savePlaylist();
					if (hasMatchingPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null) {
						boolean isPlaying = isPlayingThisPlaylist();
						if (isPlaying) {
							AudioService.PlayerState playerState = audioService.getPlayerState();
							if (playerState == AudioService.PlayerState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved playlist could not be loaded, so expand it.
				expandPlaylist();
			} else if ("com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean hasMatchingPlaylists = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.matches(playlist)) {
						hasMatchingPlaylists = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio213873_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// This.playlist is now refreshed, update the lists.
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (hasMatchingPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs whether or not the manager returned a playlist, so the spinner always stops
				// after an expansion.
				hideRefreshAction();
			} else if ("com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING stops the spinner; other error statuses leave the UI as
					// it is.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives the SetRingtoneService result actions and currently takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app689954.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev674155.app689954.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Group ids for context entries. The item id carries the track index, so the group id alone
	 * selects the action.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_RESUME = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND = 18;
	private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;

	/**
	 * -1 in both means nothing is pending. They are set before each permission prompt and read
	 * when the user returns from it.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * If storage writing is already granted, the sound is set at once. Otherwise permission is
	 * requested, after a rationale dialog when the system suggests one. The result reaches
	 * onRequestPermissionsResult under the same request code.
	 */
	private void requestStoragePermission(int requestCode, int itemIndex) {

		final int finalRequestCode = requestCode;
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest
				.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
					.WRITE_EXTERNAL_STORAGE)
					) {
				// OK requests the permission. Cancel, any other button, or dismissing the dialog
				// drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio213873.this,
												new String[]{Manifest
														.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						finalRequestCode);
			}
		} else {
			// Codes other than the three sound codes set nothing here, but the pending state is
			// still cleared.
			switch (requestCode) {
				case RequestCode_Ringtone:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case RequestCode_Notification:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case RequestCode_Alarm:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * A background pass that reconciles each track's cache record with the file system and the
	 * player. It resets completed entries whose file is gone or whose caching is off, resumes
	 * queued downloads, and sets PLAYING, STREAMING, PAUSED or STOPPED to match the service. It
	 * returns whether anything changed, so onPostExecute can redraw.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute, since both doInBackground and onPostExecute read it.
		 */
		Audio213873 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean changedCacheState;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePrefs.isEnabled();
				boolean resumeQueued = CachePrefs.isResumeQueuedEnabled();
				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item is compared instead, so no
					// track here counts as the one playing.
					AudioItem playingItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					changedCacheState = false;
					// The loop checks isCancelled on each track, so a cancel from onStop stops it
					// between tracks.
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.url;
							boolean isPlayingThis = item.isSameTrack(playingItem);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A downloaded item whose file is gone or whose cache is disabled is reset.
								if (cacheItem.complete && !(cacheEnabled && activity.isCachedFilePresent(uri))) {
									activity.audioCacheService.setComplete(uri, false);
									changedCacheState = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries restart only when resuming is enabled and only
								// for downloadable, non-live items.
								if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.audioCacheService.download(item.url, false,
												false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlaying || !isPlayingThis)) {
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
									changedCacheState = true;
								}
							}
							// The service's current track then gets its live state. A service
							// neither playing nor paused leaves the state set above.
							if (isPlaying && isPlayingThis) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changedCacheState = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changedCacheState = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changedCacheState = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the check for missing completed files runs.
					int trackCount = activity.playlist.size();
					changedCacheState = false;
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.url;
							if (activity.audioCacheService.contains(uri)
									&& activity.audioCacheService.getItem(uri).complete
									&& !(cacheEnabled && activity.isCachedFilePresent(uri))) {
								activity.audioCacheService.setComplete(uri, false);
								changedCacheState = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cache = activity.audioCacheService;
				}
				changedCacheState = false;
			}
			return new Boolean(changedCacheState);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean changed = (Boolean) o;
			// A cancelled task, a false result or a missing list skips the redraw.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The running cache pass; onStop cancels it.
	 */
	private CacheSyncTask statusTask;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both values are replaced by applyThemeColors from onCreate onward.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Lower-cases Audio and appends _event, giving audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other type. The
	 * callers here pass only those three.
	 */
	private String getSoundTypeName(int type) {
		String soundName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: soundName = getString(R.string.ringtone); break;
		case RingtoneManager.TYPE_NOTIFICATION: soundName = getString(R.string.notification_sound); break;
		case RingtoneManager.TYPE_ALARM: soundName = getString(R.string.alarm_sound); break;
		default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundName;
	}

	/**
	 * True only when the service is bound, a playlist exists and it matches the service's. Most
	 * controls and receivers are gated on this.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Empty or null URIs, or no cache service, count as not present. Otherwise it checks that the
	 * file at the service's local path exists.
	 */
	private boolean isCachedFilePresent(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getLocalPath(uri)).exists();
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Pause shows only when isPlaying is true and the service holds this playlist; every other
	 * case shows play. For example, playing on another playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingThisPlaylist = false;
		if (isPlaying) {
			isPlayingThisPlaylist = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's copy, then redraws, updates the
	 * indicator, persists the mode and shows the toast. A null toastText, as from the options
	 * menu, shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			} else {
				playlist.unshuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		// The service copy is not shuffled again when its contents equal the local playlist's, so
		// the same tracks are not shuffled twice. Unshuffling is always applied.
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shouldShuffle = true;
				if (playlist != null) {
					if (audioPlaylist.hasSameContents(playlist)) {
						shouldShuffle = false;
					}
				}
				if (shouldShuffle) {
					audioPlaylist.shuffle();
				}
			} else {
				audioPlaylist.unshuffle();
			}
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateShuffleIndicator(shuffleMode);
		// Stored as the enum name under PLAYLIST_MODE, the key getShuffleMode reads back.
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor =
					preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE only recolours the icon to the active colour. The other cases also reset the
	 * drawable and use the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon and differ
	 * in colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(
							this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the service and the local playlist, refreshes the indicator and persists the mode
	 * under REPEAT_MODE, which getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor =
					preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Built when the activity is created, so posted Runnables run on the main thread.
	 */
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * On connect it takes the service from the binder and refreshes the controls. If the service
	 * holds a matching non-empty playlist, this screen adopts the service's instance. If the
	 * service holds none or an empty one, it receives this playlist. A different non-empty
	 * playlist is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {

			// The binder must be a ServiceBinder; any other binder type fails the cast.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			audioServiceBound = true;

			updateSeekBar();

			if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// A null local playlist means the manager is still loading, and
			// PlaylistManagerReceiver syncs the service later.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.matches(currentPlaylist)) {
						// Use the service's copy of this playlist.
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// The service has no playlist yet, so give it this one.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// A start requested earlier waits until both service and playlist exist, and then
				// plays from the first track.
				if (expandPending) {
					playTrack(0);
					expandPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			audioServiceBound = false;
		}
	};
	private boolean audioServiceBound = false;
	private boolean bindPending = false;
	/**
	 * On connect it selects this screen's cache file, Audio213873_cache.dat, in the cache service.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.switchCache("Audio213873_cache.dat");

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			audioCache = null;
		}
	};
	private boolean cacheServiceBound;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Re-posts itself every 1000 ms while the service plays, and stops rescheduling once playback
	 * stops or the service or seek bar is gone.
	 */
	private Runnable seekBarUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					// A position of -1 shows 0:00 on the time label.
					if (progress != -1) {
						seekBar.setProgress(progress);

						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);

						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};
	private AudioCache audioCache;
	/**
	 * Each tick flips the current-time label between visible and invisible, so a paused player's
	 * time blinks. The state handlers call stop and force it visible again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Looks the label up lazily and does nothing while it is absent from the layout.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Before Android 6 (M) this is granted at install, so it returns true. From M on it asks
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Stores the pending request. After confirmation it opens the system write-settings screen for
	 * this package, and onActivityResult resumes the request under REQUEST_CAN_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {

		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev674155.app689954"));
						startActivityForResult(intent, REQUEST_CAN_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * One Toast is reused, so quick successive messages replace its text instead of queueing new
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no explicit colour, so the active colour comes from the toolbar theme's primary
	 * text colour when that attribute resolves. Otherwise the given colour is used.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
		} else {
			activeColor = primaryColor;
		}
		// Inactive starts equal to active and becomes the theme's secondary text colour when a
		// toolbar theme exists. Controls and time labels get the active colour; the shuffle and
		// repeat indicators get the inactive one.
		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int toolbarTextColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, toolbarTheme),
					activeColor);
			inactiveColor = toolbarTextColor;
		}

		// Update color filters.
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		titleView = (TextView) findViewById(R.id.time_current);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		titleView = (TextView) findViewById(R.id.time_total);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
	}

	/**
	 * Builds the share text from the title plus any artist, album and year in parentheses, then
	 * the URL if showUrl allows it, all wrapped in listening_to. With no title only the URL is
	 * used, and a null item wraps an empty string.
	 */
	private String getListeningText(AudioItem item) {
		String selectedText = "";
		if (item != null) {
			selectedText = item.title;
			if (selectedText != null && selectedText.length() > 0) {
				// Always add any other stuff in parenthesis.
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() >0;
				boolean hasYear = year != null && year.length() >0;
				// Examples: title T, artist A, year Y gives T (A, Y). Album B alone gives T (B).
				// With none of the three present, no parentheses are added.
				if (hasArtist || hasAlbum || hasYear) {
					selectedText += " (";
					if (hasArtist) {
						selectedText += artist;
						if (hasAlbum) {
							selectedText += ", " + album;
						}
						if (hasYear) {
							selectedText += ", " + year;
						}
					} else {
						if (hasAlbum) {
							selectedText += album;
							if (hasYear) {
								selectedText += ", " + year;
							}
						} else {
							if (hasYear) {
								selectedText += year;
							}
						}
					}
					selectedText += ")";
				}

				if (item.showUrl()) {
					if (selectedText.length() > 0) {
						selectedText += " ";
					}
					selectedText += item.url;
				}
			} else {
				// An untitled item falls back to its URL, and a null URL becomes an empty string.
				selectedText = item.url;
				if (selectedText == null || selectedText.length() == 0) {
					selectedText = "";
				} else {
					selectedText = item.url;
				}
			}
		}
		selectedText = getString(R.string.listening_to, selectedText);
		return selectedText;
	}

	/**
	 * Needs mounted external storage. Live streams are refused, and the ringtone type is refused
	 * when isPhone() is false. Anything else is handed to SetRingtoneService with the item, the
	 * playlist folder and the sound type.
	 */
	private void setRingtone(int index, int type) {

		// External storage must be mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// An index outside the playlist leaves item null, which is reported as
			// could-not-get-item.
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent service = new Intent(this, SetRingtoneService.class);
							service.putExtra("com.mivorio.dev674155.app689954.SetRingtoneService.AUDIO_ITEM", item);
							service.putExtra("com.mivorio.dev674155.app689954.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							service.putExtra("com.mivorio.dev674155.app689954.SetRingtoneService.RINGTONE_TYPE", type);
							startService(service);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the local cursor, then plays only if the adapter has an item at that index and the
	 * service reference exists. The same play intent is used to bind when not yet bound.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(itemIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(), null,
					Audio213873.this, audioService.getClass());
			audioIntent.putExtra("com.mivorio.dev674155.app689954.extra.TRACK_INDEX", itemIndex);
			startService(audioIntent);

			// Clearing the cached view makes updateSeekBar fetch the new track title.
			trackTitleView = null;
			if (!audioServiceBound) {
				// Bind to LocalService
				bindPending = true;
				bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no telephony.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void savePreferences() {
		// Save the current list position.
		int firstVisibleItemIndex = -1;
		// Runs only when the layout manager exists. With no fully visible row, -1 is stored as 0.
		if (layoutManager != null) {
			firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemIndex == -1) {
				firstVisibleItemIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemIndex);
					if (playlist != null) {
						// Player state and current track are stored only when a playlist exists;
						// listIndex is always written.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Seeds the manager with a playlist built from the cache key and modes, without calling
	 * withTracks. It then sends the resource ids of the four arrays and the JSON filename, with
	 * saving after expansion turned on. The result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent playlistExpanderIntent = new Intent(
				"com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio213873_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.cacheKey = "Audio213873/playlist_689954_674155_213873";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		// The manager receives the seed playlist through its static setter before the service
		// intent is sent.
		Audio213873_PlaylistManager.setPlaylist(builder.build());

		playlistExpanderIntent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio213873_track_files);
		playlistExpanderIntent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio213873_track_titles);
		playlistExpanderIntent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio213873_track_descriptions);
		playlistExpanderIntent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio213873_track_types);
		playlistExpanderIntent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME",
				"Audio213873_playlist.json");
		playlistExpanderIntent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistExpanderIntent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps in the new playlist. Then it
	 * scrolls to the stored listIndex, 0 by default.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(
						this, this, this, playlist, R.layout.audio_list_row_audio213873));
			} else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Example: with the service stopped, track 0 starts. If it is paused on this same
			// playlist, nothing starts. Either way the pending start is cleared.
			if (expandPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Start this playlist if the service is stopped, or paused on another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				expandPending = false;
			}
		}
	}

	/**
	 * The stored value defaults to OFF, so the fallbacks below run only when no preferences object
	 * is returned. A stored string that is not a RepeatMode name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatType = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			repeatType = Playlist.RepeatMode.valueOf(
					preferences.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		if (repeatType == null) {
			if (playlist != null) {
				repeatType = playlist.repeatMode;
			} else if (audioService != null) {
				repeatType = audioService.getRepeatMode();
			} else {
				repeatType = Playlist.RepeatMode.OFF;
			}
		}
		return repeatType;
	}

	/**
	 * Mirrors getRepeatMode with key PLAYLIST_MODE and default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleType = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			shuffleType = Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleType == null) {
			if (playlist != null) {
				shuffleType = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleType = audioService.getShuffleMode();
			} else {
				shuffleType = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleType;
	}

	/**
	 * Hands the current playlist to the manager through its static setter, then asks it to write
	 * the JSON file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.action.SAVE",
				null, this, Audio213873_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME",
				"Audio213873_playlist.json");
		Audio213873_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * If the service has a playlist, Playlist.prepare runs first. When that playlist matches
	 * neither this.playlist nor newPlaylist, the method returns without touching the service. When
	 * it matches only newPlaylist, the service's current track is selected in newPlaylist. The
	 * player state is then copied and newPlaylist given to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// A match with this.playlist skips the remapping of the current track.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}
					// Keep the service's current track selected in the new playlist.
					int index = audioPlaylist.getCurrentIndex();
					// The service playlist's current index is kept only if its item is the
					// service's current item. Otherwise the item is searched for in newPlaylist,
					// first as the same item and then by URL. An index of -1 from both searches
					// leaves the selection as it is.
					if (index == -1 || !AudioItem.isSame(audioPlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem audioPlaylistItem = audioService.getCurrentItem();
						if (audioPlaylistItem != null) {
							index = newPlaylist.indexOf(audioPlaylistItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(audioPlaylistItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Reached whenever the service had a playlist and the early return did not apply.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Looks the seek bar up again on each call and enables it only while the service plays this
	 * playlist. It fills max, position and both time labels, schedules seekBarUpdater while
	 * playing, and attaches a listener that seeks only on user drags.
	 */
	private void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refilled only when the cached view was cleared, for example by
					// playTrack or onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {

						setTotalTime(TimeFormatter.format(duration));

					} else {

						setTotalTime("0:00");
					}
					// Starts the one-second update loop; seekBarUpdater keeps re-posting itself
					// while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Add Listener to detect progress change
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

						// Programmatic progress updates are ignored. The service seeks only for
						// this playlist, but the time label follows any drag while a service
						// exists.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				// The buttons are synced here so they match the player after every refresh.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the manager to read the saved JSON file with the given maximum age; the result arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev674155.app689954.Audio213873.PlaylistManager.action.LOAD",
				null, this, Audio213873_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME",
				"Audio213873_playlist.json");
		loadIntent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(loadIntent);
	}

	/**
	 * Clears the lookup state at once, then posts the dialog work to the main-thread handler. That
	 * work removes the progress dialog, fills the fields and opens the info dialog.
	 */
	void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
		final AudioItem finalItem = item;
		final TrackInfo info = trackInfo;

		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Compared by reference, so only the shared empty instance counts as no info.
					if (info != null && info != TrackInfo.empty()) {
						String EOL = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = finalItem.title + EOL + EOL + info.getSongTitle();
						} else {
							trackInfoTitle = finalItem.title;
						}

						// The stream block lists status, current and unique listeners, peak,
						// maximum and bitrate, separated by the platform line separator.
						trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + EOL +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + EOL +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + EOL +
								getString(R.string.metadata_max_listeners, info.maxListeners) + EOL +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = finalItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Artist, album and year are always blanked here, so only title, description
					// and the stream block can appear.
					trackInfoDescription = finalItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(finalItem.url);
				}
			});
		}
	}

	boolean showingTrackInfo;

	/** Clears the track-info texts before a new item's are set. */
	void clearTrackInfo() {
		trackInfoTitle = null;
		trackInfoArtist = null;
		trackInfoAlbum = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
	}

	/** New track-info texts are shown from their top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** The lookup is over: no task runs and no item waits for its info any more. */
	void endTrackInfoLookup() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * True for any non-null URL other than lastBadHtml; a null URL gives false.
	 */
	private boolean isNewHtml(String uri) {

		if (uri != null && !uri.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Until the menu exists, only the request is recorded, and onCreateOptionsMenu replays it.
	 */
	private void showRefreshAction() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears any deferred request, so a later menu build does not restart the spinner.
	 */
	private void hideRefreshAction() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * statusText is updated even when the title view is missing, so it can still be saved and
	 * compared later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
}
