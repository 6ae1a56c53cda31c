/*
 * Screen that lists one fixed set of audio tracks, drives a shared AudioService through intents
 * and a bound connection, and shows track info dialogs. The playlist comes straight from resource
 * arrays or, when expandable, from Audio213870_PlaylistManager, which loads a saved JSON copy or
 * expands the arrays and answers with broadcasts. Service broadcasts update title, seek bar and
 * buttons only while the service holds a playlist matching this one. Dialog 3's preparation starts
 * a lookup whose callback fills the info fields and opens dialog 2. Shuffle and repeat modes live
 * in shared preferences and are read back on every use.
 */
package com.mivorio.dev674155.app689954;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Acts as click listener for the control buttons registered in onCreate and as the track list's
 * select and context menu listener.
 */
public class Audio213870 extends MivorioActivity
	implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackContextMenuListener
{
	/**
	 * Player broadcast receiver, created and registered in onStart and unregistered in onStop, so
	 * it runs only while this screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about another screen's playlist never reach these controls.
			if (!isPlayingThisPlaylist()) return;
			if ("com.mivorio.dev674155.app689954.broadcast.STATE_CHANGED".equals(action))
			{
				// valueOf throws for a missing or unknown STATE, so the service always sends one.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(
					intent.getStringExtra("com.mivorio.dev674155.app689954.extra.STATE"));
				switch (playerState)
				{
					// Preparing already counts as playing for the buttons, and progress and time
					// restart from zero.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// Rebinding reads the new track's duration as the bar's max and its current
					// position.
					case Playing:
						bindSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// The blinker toggles the current time's visibility until a later state stops
					// it.
					case Paused:
						updatePlayPauseButtons(false);
						blinker.start();
						break;
					case Stopped:
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop blanks the title unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;
					default:
						break;
				}
				// Every state change redraws the whole list, whatever the state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev674155.app689954.broadcast.POSITION_CHANGED".equals(action))
			{
				// Without a bound seek bar, as after onStop, the position is dropped and the time
				// text is not updated either.
				if (seekBar != null)
				{
					// A missing position counts as 0; the same value drives the bar and the text.
					int position = intent.getIntExtra("com.mivorio.dev674155.app689954.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev674155.app689954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newText = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.NOW_PLAYING_TEXT");
				// An empty text shows no-track; while stopped a title other than no-track stays blank.
				if (newText == null || newText.length() == 0) newText = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track))) newText = "";
				setTrackTitle(newText);
			}
			else if ("com.mivorio.dev674155.app689954.broadcast.ERROR".equals(action))
			{
				// A null message leaves the title unchanged.
				String error = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.ERROR_MESSAGE");
				if (error != null) setTrackTitle(error);
			}
		}
	}

	/**
	 * Receiver for the manager's broadcasts. LOADED and EXPANDED both take the manager's current
	 * playlist, NOT_LOADED falls back to expanding, and ERROR stops the spinner only for an
	 * expansion failure.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean loaded = "com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			if (loaded || "com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Worked out before the swap: false only when the service holds another screen's
				// playlist, which is then left alone.
				boolean attached = !(audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				// The user's modes win over the ones stored with the playlist.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				// The playlist comes from the manager's static getter, not from the intent; a null
				// one changes nothing, though an expansion still stops its spinner below.
				Playlist newPlaylist = Audio213870_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// Returns early without touching the service when it plays another playlist.
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// An expansion was saved by the manager already (SAVE_AFTER_EXPANDING).
					if (loaded) savePlaylist();
					if (attached)
					{
						audioService.setPlaylist(playlist);
						// startIndex is reset to 0 every time this screen hands a playlist to the
						// service.
						audioService.startIndex = 0;
					}
					// Rebinding makes the seek bar follow whether the service now holds this
					// playlist.
					bindSeekBar();
				}
				// Only expandPlaylist starts the spinner, so only an expansion stops it here; a
				// plain load never showed one.
				if (!loaded) stopRefreshAnimation();
			}
			else if ("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist, or a stale one: build it again from the arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status must name a PlaylistStatus constant, as valueOf throws otherwise.
				String status = intent.getStringExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.STATUS");
				if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) stopRefreshAnimation();
			}
		}
	}

	// The playlist shown, and handed to the service when a track plays
	private Playlist playlist;
	/**
	 * Set from the binder in onServiceConnected; unbinding and disconnection leave it set, and
	 * only onDestroy clears it.
	 */
	private AudioService audioService;
	/**
	 * Both receivers are non-null exactly while registered: onStart creates them, onStop
	 * unregisters and clears them.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * true from onServiceConnected until onStop or onServiceDisconnected
	 */
	private boolean serviceBound;
	// true between bindService and onServiceConnected
	private boolean serviceBinding;

	// Track info dialog (2) and the lookup behind the progress dialog (3)
	private View infoDialogView;
	/**
	 * Dialog 2's scroll offset: read from the live view in onSaveInstanceState and scrolled back
	 * to after the dialog is prepared.
	 */
	int infoScrollY;
	/**
	 * Fields shown by dialog 2, where a null or empty one hides its row; all of them survive
	 * recreation through the saved state.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * The item dialog 3 looks up: set before showDialog(3), cleared by endTrackInfoLookup, and
	 * saved so a recreated dialog 3 starts the lookup again.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running lookup, kept so cancelling dialog 3 or onDestroy can cancel it; asset, url and
	 * stream tasks are all stored here.
	 */
	TrackInfoTask trackInfoTask;
	// the station url whose status could not be read; it is not asked again
	volatile String lastBadHtml;
	/**
	 * True from just before showDialog(2) until OK or cancel; onPrepareDialog fills dialog 2 only
	 * while it is true.
	 */
	boolean showingTrackInfo;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshItem;
	/**
	 * The last title set, kept even before the title view exists; receivers compare it with the
	 * no-track text.
	 */
	private String statusText;

	/**
	 * Whether the arrays need the manager to expand them; decides load versus direct build in
	 * onCreate and the save in onStop.
	 */
	private boolean playlistExpandable;
	// true if the options menu offers refresh
	private boolean refreshNeeded;
	// true if the refresh animation should start once the refresh item exists
	private boolean progressPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Shared by all instances of this screen; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Control tint: starts at this literal until applyToolbarTheme replaces it with a given tint
	 * or the toolbar theme's colour.
	 */
	private int normalTint = 0xdfffffff;
	// the tint of the shuffle and repeat indicators when they are off
	private int inactiveTint = normalTint;
	/**
	 * Created on first use in showToast and reused afterwards.
	 */
	private Toast toast;
	/**
	 * Bound to the looper of the thread that builds the activity, so runnables posted from lookup
	 * callbacks run there.
	 */
	private final Handler handler = new Handler();
	private boolean blinkOn;
	// blinks the current time while paused
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips visibility; stopBlinking makes the time visible again whatever phase
			// it stopped in.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio213870_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Builds the controls, restores info and refresh state, then loads, builds or waits for the
	 * playlist, in that order, since the load's maximum age depends on the restored info flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio213870_activity_title);

		// The controls layout is inflated into the stub; every later lookup of a control id relies
		// on it being there.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id of the inflated layout's root.
			stub.setInflatedId(ViewStub.NO_ID);
			stub.inflate();
		}
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat })
		{
			View button = findViewById(id);
			// A missing button is skipped, so a layout without some controls still works.
			if (button != null) button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingInfoItem != null || showingTrackInfo;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title text is back on screen before the service reports anything.
			if (statusText != null) setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// While the manager is busy its broadcast brings the playlist; nothing new is started.
		if (!Audio213870_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio213870_track_types, R.array.Audio213870_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// A saved playlist up to a day old is used; any age while track info is restored.
				startPlaylistLoad(showingTrackInfo || restoringTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// A non-expandable playlist is built here from the four arrays, with no manager
				// round trip and no refresh item.
				playlist = newPlaylistBuilder().withTracks(this,
					R.array.Audio213870_track_files,
					R.array.Audio213870_track_titles,
					R.array.Audio213870_track_descriptions,
					R.array.Audio213870_track_types).build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Only a fresh start reads the arrays; after recreation the saved flags stand.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio213870_track_types, R.array.Audio213870_track_files);
			}
			// A running expansion gets its spinner back; a plain load shows none.
			if (Audio213870_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 means no toolbar tint yet, so the theme's colours are used.
		applyToolbarTheme(-1);
	}

	/**
	 * The binding and receivers were already released in onStop, so only the lookup and the
	 * references are dropped here.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// serviceBinding keeps a second bind from starting before the first one connects.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev674155.app689954.audio.action.START", null, this, AudioService.class);
			// The same player type 0 is sent with play intents from the play button.
			intent.putExtra("com.mivorio.dev674155.app689954.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app689954.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev674155.app689954.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev674155.app689954.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev674155.app689954.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			// Not exported: only this app's player reaches these controls.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				registerReceiver(audioReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			else
				registerReceiver(audioReceiver, intentFilter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistReceiver, intentFilter);
		}
		// audioService can still hold the reference from an earlier bind, so the seek bar may bind
		// before onServiceConnected runs.
		bindSeekBar();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and playlist state are saved every time the screen leaves the
		// foreground.
		savePlaylistState();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Picks up what the manager finished while this screen was stopped.
		if (playlistExpandable)
		{
			PlaylistStatus status = Audio213870_PlaylistManager.getStatus(this);
			// An EXPANDED status expands again, a SAVED one loads the file if it is at most a day
			// old, and any other status does nothing.
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED) startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Skipped while the manager is already saving, so two saves are not queued.
		if (playlistExpandable && !Audio213870_PlaylistManager.isSaving(this)) savePlaylist();
		// Unbinding also covers a bind still in progress; both flags are cleared so onStart binds
		// again.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Looked up again after a restart; a null title view makes bindSeekBar ask the service.
		trackTitleView = null;
		seekBar = null;
		// Also clears progressPending, so a menu rebuilt later does not restart the spinner.
		stopRefreshAnimation();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved only while a lookup waits, so onCreate's null check tells whether the lookup has
		// to run again.
		if (pendingInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Only while dialog 2 shows is the offset read and saved; otherwise the key is left out
		// and onCreate reads 0.
		if (showingTrackInfo && infoDialogView != null)
		{
			View view = infoDialogView.findViewById(R.id.scrollview);
			if (view != null) outState.putInt("TrackInfoScrollY", infoScrollY = view.getScrollY());
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem = menu.findItem(R.id.share);
		// Share always shows in the toolbar, with a fixed icon.
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		shareItem.setIcon(R.drawable.ic_share_black_24dp);
		// Refresh exists only for an expandable playlist; a pending animation starts now.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the entries of the stored modes each time the menu opens.
		SubMenu shuffleMenu = menu.findItem(R.id.shuffle_mode).getSubMenu();
		// Any mode other than SEQUENTIAL checks the shuffle-on entry.
		shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
			R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
		int checkedId;
		// Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
		switch (getRepeatMode())
		{
			case ONE_TRACK:
				checkedId = R.id.repeat_mode_single;
				break;
			case ALL_TRACKS:
				checkedId = R.id.repeat_mode_all;
				break;
			default:
				checkedId = R.id.repeat_mode_off;
				break;
		}
		menu.findItem(R.id.repeat_mode).getSubMenu().findItem(checkedId).setChecked(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.stop:
				// Stop goes as an intent to the service's own stop action; with no service
				// reference it does nothing.
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;
			case R.id.share:
				// The service's title and url while a track is loaded, else the playlist's current
				// item, else the app's name.
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String linkTitle = audioService.getTrackTitle();
					// A title equal to the no-track text is not shared.
					if (linkTitle != null && linkTitle.length() > 0 && !linkTitle.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, linkTitle);
					AudioItem current = audioService.getCurrentItem();
					// The url follows only for items that show it, after a space when a title came
					// first; for example title "Song" and url "u" give the listening_to text for
					// "Song" followed by " u".
					if (current != null && current.showUrl()) text += (text.length() > 0 ? " " : "") + current.url;
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				// With nothing usable the text names the app instead.
				if (text.length() == 0) text = getString(R.string.listening_to, AppInfo.getAppName(this, -1));
				share(text);
				return true;
			case R.id.refresh:
				// The list position is saved first, so refreshPlaylistView scrolls back to it once
				// the expanded playlist arrives.
				savePlaylistState();
				expandPlaylist();
				return true;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				return true;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				return true;
			case R.id.repeat_mode_off:
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			case R.id.repeat_mode_single:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			case R.id.repeat_mode_all:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			case R.id.goto_current_track:
				// This screen never jumps to the current track; it always shows this toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Managed dialogs: each is created once and reused until removeDialog, and onPrepareDialog
	 * runs before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2: // track info
				// Kept so onPrepareDialog and onSaveInstanceState can reach its fields and its
				// scroll view.
				infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				DialogInterface.OnCancelListener closed = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// OK and cancel both clear the flag, so later preparations and saved
						// states no longer treat the dialog as showing.
						showingTrackInfo = false;
					}
				};
				return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(infoDialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(closed)
					.create();
			case 3: // getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the lookup, so a late answer opens no dialog.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							endTrackInfoLookup();
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs before every showDialog: for 2 it copies the info fields into the view, for 3 it starts
	 * the lookup that later replaces 3 with 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2 && showingTrackInfo && infoDialogView != null)
		{
			TextView tv = (TextView) infoDialogView.findViewById(R.id.title_text);
			// A null or empty title falls back to the no-title text, while the other rows just
			// hide.
			tv.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
			showInfoRow(infoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
			showInfoRow(infoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
			showInfoRow(infoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
			showInfoRow(infoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
			showInfoRow(infoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);
			final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
			// Posted, so it scrolls once the text is laid out.
			scrollView.post(new Runnable()
			{
				@Override
				public void run()
				{
					scrollView.scrollTo(0, infoScrollY);
				}
			});
		}
		else if (id == 3)
		{
			// Preparing dialog 3 starts the lookup for pendingInfoItem, also after recreation.
			final AudioItem item = pendingInfoItem;
			if (item == null)
			{
				// Cancelled or already answered: the dialog just closes.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
			else if (item.source.isLive())
			{
				// A station's status page, unless it failed before: then title and description only.
				if (isNewHtml(item.url))
				{
					TrackInfoStreamTask statusTask = new TrackInfoStreamTask(new Audio213870StreamInfoListener(this, item));
					trackInfoTask = statusTask;
					statusTask.execute(item.url);
				}
				else handler.post(new Audio213870EmptyInfoTask(this, item));
			}
			else
			{
				// A file's tags fill artist, album and year.
				InfoCallback listener = new Audio213870InfoListener(this, item);
				// Assets are opened as a file descriptor; a missing asset throws IOException and
				// ends in the toast.
				if (item.isAsset())
				{
					try
					{
						// A restored dialog can come before the playlist has loaded again.
						if (playlist == null) throw new IOException("No playlist yet");
						// Asset urls are relative to the playlist folder: "Audio213870/tone.wav".
						String path = playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + item.url : item.url;
						TrackInfoAssetTask assetInfoTask = new TrackInfoAssetTask(listener);
						trackInfoTask = assetInfoTask;
						assetInfoTask.execute(getAssets().openFd(path));
					}
					catch (IOException e)
					{
						// The lookup ends before the toast, so a saved state does not restart it.
						endTrackInfoLookup();
						handler.post(new Audio213870ToastTask(this));
					}
				}
				else
				{
					// Any other file is read from its url by the task in the background.
					TrackInfoUrlTask fileInfoTask = new TrackInfoUrlTask(listener);
					trackInfoTask = fileInfoTask;
					fileInfoTask.execute(item.url);
				}
			}
		}
	}

	/** Shows a row of the track info dialog with its heading and line, or hides all three when empty. */
	private void showInfoRow(String text, int headingId, int lineId, int textId)
	{
		// Null and empty count the same: an artist of "" hides heading, line and text together.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		infoDialogView.findViewById(headingId).setVisibility(visibility);
		infoDialogView.findViewById(lineId).setVisibility(visibility);
		TextView tv = (TextView) infoDialogView.findViewById(textId);
		tv.setText(text);
		tv.setVisibility(visibility);
	}

	/**
	 * Shows a station's status: may be called from the lookup's callback, so the dialog work is
	 * posted to the UI thread. A null or empty result shows title and description only.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo result)
	{
		// Ended at once, outside the post, so a state saved before the post runs no longer holds
		// the item.
		endTrackInfoLookup();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(3);
				clearTrackDetails();
				infoTitle = item.title;
				// The empty result is matched by reference, so only the instance TrackInfo.empty()
				// returns takes the title-only path, like null.
				if (result != null && result != TrackInfo.empty())
				{
					String separator = System.getProperty("line.separator");
					// A current song goes two line breaks below the station's title.
					if (result.getSongTitle().length() > 0)
						infoTitle = item.title + separator + separator + result.getSongTitle();
					// Five lines joined by the line separator: online or offline, current and
					// unique listeners, peak, max, and bitrate.
					infoShoutcast =
						(result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
						getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
						getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
						getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
						getString(R.string.metadata_bitrate, result.bitrate);
				}
				infoDescription = item.description;
				resetTrackInfoScroll();
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/** Null counts as not new, and so does the url that last failed to give track info. */
	private boolean isNewHtml(String location)
	{
		return location != null && !location.equals(lastBadHtml);
	}

	/** Blanks the track info before new values are filled in. */
	void clearTrackDetails()
	{
		// All six fields are blanked at once, so values of an earlier item never show.
		infoTitle = infoArtist = infoAlbum = infoYear = infoShoutcast = infoDescription = "";
	}

	/** New track info text starts scrolled to the top. */
	void resetTrackInfoScroll()
	{
		infoScrollY = 0;
	}

	/** The lookup is over: no task to cancel and no pending item to restore. */
	void endTrackInfoLookup()
	{
		trackInfoTask = null;
		pendingInfoItem = null;
	}

	@Override
	protected void onToolbarSwatchReady(int argb, int tint)
	{
		// -1 means no colour: the controls keep their background and the theme gives the tint.
		if (argb != -1)
		{
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(argb);
		}
		// The tint is applied even when no colour came with it.
		applyToolbarTheme(tint);
	}

	/** Tints the music controls: {@code tint}, or the toolbar theme's colour for -1. */
	private void applyToolbarTheme(int tint)
	{
		// A theme attribute of 0 means no toolbar theme; normalTint then stays as it was unless a
		// tint was given.
		int iconTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (tint != -1) normalTint = tint;
		else if (iconTheme != 0) normalTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, iconTheme));
		// Shuffle and repeat show inactiveTint while they are off.
		inactiveTint = iconTheme != 0 ? ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, iconTheme), normalTint) : normalTint;
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next })
		{
			ImageView imageView = (ImageView) findViewById(id);
			if (imageView != null) imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total })
		{
			TextView tv = (TextView) findViewById(id);
			if (tv != null) tv.setTextColor(normalTint);
		}
		// Indicators are redrawn so they take the new tints.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if (id == R.id.play)
		{
			// Hands this playlist to the service and plays its current track.
			if (audioService != null)
			{
				// Play always hands this playlist to the service first, even when it held another
				// screen's list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 without a playlist.
				playIntent.putExtra("com.mivorio.dev674155.app689954.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev674155.app689954.extra.PLAYER_TYPE", 0);
				startService(playIntent);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev || id == R.id.next)
		{
			// The service moves only while it plays this playlist; otherwise the list's cursor does.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction(),
					null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				if (id == R.id.prev) playlist.previous();
				else playlist.advance(Playlist.AdvanceReason.MANUAL);
				// The list is redrawn so the moved cursor shows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Each tap toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (getRepeatMode())
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public void onTrackSelected(int position)
	{
		// Negative positions are ignored.
		if (position >= 0) playTrack(position);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// The item id carries the track position and the group id the action: 6 info, 4 share.
		if (playlist != null && playlist.isValidIndex(position))
		{
			menu.setHeaderTitle(playlist.getItem(position).title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position set in onCreateContextMenu; a position no longer valid
		// falls to the base class.
		int position = item.getItemId();
		AudioItem audioItem = playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (audioItem == null) return super.onContextItemSelected(item);
		switch (item.getGroupId())
		{
			case 4:
				share(buildNowPlayingText(audioItem));
				return true;
			case 6:
				// Preparing dialog 3 starts the lookup for this item.
				pendingInfoItem = audioItem;
				showDialog(3);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	private void share(String text)
	{
		// A plain-text send intent is started directly, with no chooser.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(intent);
	}

	/**
	 * The listening-to text of an item: its title, then artist, album and year in parentheses
	 * (empty ones left out), then its url where it is shown; only the url without a title.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String details = "";
				// For example artist "A", album "" and year "1999" give "Title (A, 1999)".
				for (String part : new String[] { item.artist, item.album, item.year })
					if (part != null && part.length() > 0) details += (details.length() > 0 ? ", " : "") + part;
				text = item.title + (details.length() > 0 ? " (" + details + ")" : "");
				if (item.showUrl()) text += " " + item.url;
			}
			else if (item.url != null) text = item.url;
		}
		// The result is always wrapped in listening_to, even when empty for a null item or one
		// with no title and no url.
		return getString(R.string.listening_to, text);
	}

	private void setTotalTime(String total)
	{
		// The view is looked up once and kept; while it is missing the text is dropped.
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(total);
	}

	private void setCurrentTime(String current)
	{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(current);
	}

	private void setTrackTitle(String title)
	{
		// Kept even without a view, so onSaveInstanceState still saves it.
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/** Sends the playlist to the audio service and plays the track at index. */
	private void playTrack(int index)
	{
		// The cursor moves even with no service, so a later play button press starts from here.
		if (playlist != null) playlist.setCurrentIndex(index);
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		// Nothing is sent unless the adapter has an item at the index and a service reference
		// exists.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev674155.app689954.extra.TRACK_INDEX", index);
			startService(playIntent);
			// A null title view makes bindSeekBar take the new track's title from the service.
			trackTitleView = null;
			// Without a binding the play intent itself binds, and onServiceConnected then binds
			// the seek bar.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else bindSeekBar();
		}
	}

	/** Connects the seek bar and the time displays to the service while it plays this playlist. */
	private void bindSeekBar()
	{
		// Looked up on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;
		// The bar is disabled, not hidden, while no service is known or it plays another playlist.
		if (audioService == null || !isPlayingThisPlaylist())
		{
			seekBar.setEnabled(false);
			return;
		}
		seekBar.setEnabled(true);
		seekBar.setProgress(0);
		if (audioService.hasTrack())
		{
			// The range is the duration, in the unit of getPosition; -1 means unknown.
			seekBar.setMax(audioService.getDuration());
			// The title is taken from the service only after onStop or playTrack cleared the title
			// view.
			if (trackTitleView == null) setTrackTitle(audioService.getTrackTitle());
			int current = audioService.getPosition();
			// A position of -1 shows as 0 on the bar and "0:00" as text.
			seekBar.setProgress(Math.max(current, 0));
			setCurrentTime(current != -1 ? TimeFormatter.format(current) : "0:00");
			int duration = audioService.getDuration();
			setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only the user's drags seek, and only within this playlist.
				if (fromUser && audioService != null)
				{
					if (isPlayingThisPlaylist()) audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
		// The buttons follow the service's current play state on every bind.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void stopBlinking()
	{
		blinker.stop();
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
	}

	/** True when the service holds a playlist that matches this screen's. */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Callbacks for the bind made in onStart or playTrack.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The cast assumes the in-process ServiceBinder, whose reference holds the service.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			bindSeekBar();
			// A service already paused makes the time blink straight away.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused) blinker.start();
			if (playlist != null)
			{
				Playlist oldPlaylist = audioService.getPlaylist();
				// An empty service takes this playlist; one holding the same playlist lends this
				// screen its instance, so both share one cursor.
				if (oldPlaylist == null || oldPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(oldPlaylist))
				{
					playlist = oldPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(oldPlaylist);
				}
			}
			// Indicators are redrawn from the stored modes once the service is known.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Hands a newly loaded playlist to the service, keeping its current track if the new playlist
	 * still holds it. A service playing another screen's playlist keeps it.
	 */
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null) return;
		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null)
		{
			Playlist.prepare();
			// An equal playlist keeps its own cursor, and only the player state is copied.
			if (!oldPlaylist.isEqualTo(newPlaylist))
			{
				if (!oldPlaylist.matches(newPlaylist)) return;
				// The old cursor counts only while it points at the item the service plays;
				// otherwise that item is looked up in the new list, as an item, then by url.
				int index = oldPlaylist.getCurrentIndex();
				AudioItem item = audioService.getCurrentItem();
				if (index == -1 || !AudioItem.isSame(oldPlaylist.getItem(index), item))
				{
					// For example, the old cursor at 2 while the service plays an item now at 5 in
					// the new list gives 5; an item found neither way gives -1, and the new list
					// keeps its own cursor.
					index = item == null ? -1 : newPlaylist.indexOf(item);
					if (index == -1 && item != null) index = newPlaylist.indexOfUrl(item.url);
				}
				if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
			}
			// The new list takes the service's state, so savePlaylistState stores what the service
			// is doing.
			newPlaylist.playerState = audioService.getPlayerState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		// The icon is the same in both modes; only SHUFFLE uses the normal tint.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setImageResource(R.drawable.ic_shuffle_black_24dp);
			shuffleButton.setColorFilter(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? normalTint : inactiveTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this playlist and the service's, keeps it under PLAYLIST_MODE in the
	 * preferences all audio screens share, and toasts the text unless it is null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
			else playlist.unshuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled only when it isn't the one shuffled just above.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.matches(playlist))) servicePlaylist.shuffle();
			else if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) servicePlaylist.unshuffle();
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) adapter.notifyDataSetChanged();
		updateShuffleIcon(shuffleMode);
		// commit writes before returning, and getShuffleMode reads the new value from here on.
		getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", MODE_PRIVATE).edit()
			.putString("PLAYLIST_MODE", shuffleMode.name()).commit();
		showToast(text);
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		// ONE_TRACK gets its own icon; OFF shows only through the inactive tint.
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ?
				R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
			repeatButton.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? inactiveTint : normalTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/** Sets the mode on the service and this playlist, and keeps it under REPEAT_MODE. */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
	{
		// The service gets the mode through its setter, this playlist through its field.
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", MODE_PRIVATE).edit()
			.putString("REPEAT_MODE", repeatMode.name()).commit();
		showToast(text);
	}

	/** The stored repeat mode, OFF when none is stored; an unknown name throws. */
	private Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", MODE_PRIVATE)
			.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/** The stored shuffle mode, SEQUENTIAL when none is stored; an unknown name throws. */
	private Playlist.ShuffleMode getShuffleMode()
	{
		return Playlist.ShuffleMode.valueOf(getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", MODE_PRIVATE)
			.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	/** One toast is reused, so quick taps replace its text instead of queueing. */
	private void showToast(String text)
	{
		// Null or empty text, as the options menu passes, shows nothing.
		if (text != null && text.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(text);
			toast.show();
		}
	}

	private Playlist.PlaylistExpander newPlaylistBuilder()
	{
		// Every build carries the currently stored modes, so a rebuilt playlist starts with them.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// The key's folder is the tracks' asset folder.
		builder.cacheKey = "Audio213870/playlist_689954_674155_213870";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		return builder;
	}

	/** Asks the manager for the saved playlist; PLAYLIST_NOT_LOADED leads to expandPlaylist. */
	private void startPlaylistLoad(long maxAgeInMillis)
	{
		Intent intent = new Intent("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.action.LOAD", null,
			this, Audio213870_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME", "Audio213870_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	/** Has the manager build the playlist from the track arrays (fetching feeds) and save it. */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio213870_PlaylistManager.class);
		// The manager takes the blank playlist's id and title from here, not from the intent.
		Audio213870_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
		intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILES_RES_ID", R.array.Audio213870_track_files);
		intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio213870_track_titles);
		intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio213870_track_descriptions);
		intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio213870_track_types);
		intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME", "Audio213870_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev674155.app689954.Audio213870.PlaylistManager.action.SAVE", null,
			this, Audio213870_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME", "Audio213870_playlist.json");
		// The playlist reaches the manager through its static setter before the SAVE intent is
		// sent.
		Audio213870_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshPlaylistView()
	{
		// The adapter is created on first use; afterwards only its playlist is swapped.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio213870));
		else ((TrackListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		// Back to the first row that was fully visible (savePlaylistState).
		layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only while this playlist plays, play in every other case.
		boolean showing = playing && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(showing ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(showing ? View.VISIBLE : View.GONE);
	}

	private void startRefreshAnimation()
	{
		// Without the menu item yet, onCreateOptionsMenu starts it.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else progressPending = true;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, null);
		progressPending = false;
	}

	/** Saves the list position and the playlist's state to this screen's preferences. */
	private void savePlaylistState()
	{
		// -1 when no row is fully visible, which is stored as 0.
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		editor.putInt("listIndex", firstVisible == -1 ? 0 : firstVisible);
		if (playlist != null)
		{
			// playerState must not be null here, since name() is called on it.
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		// commit writes before returning, so the position is stored before the screen goes on.
		editor.commit();
	}
}
