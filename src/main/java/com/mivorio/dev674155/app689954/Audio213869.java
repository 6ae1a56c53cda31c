/*
 * Runs the audio playlist screen: a track list, play, pause, previous and next buttons, shuffle
 * and repeat toggles, a seek bar with time labels, a track info dialog and a per-track context
 * menu. onStart binds AudioService and registers three broadcast receivers, and onStop undoes
 * both; the service's broadcasts drive the buttons, seek bar and title through
 * AudioServiceReceiver. The playlist is either built directly from resource arrays in onCreate or
 * requested from Audio213869_PlaylistManager through LOAD, EXPAND and SAVE intents, whose result
 * broadcasts replace the playlist field, hand it to the service and rebind the list. Shuffle and
 * repeat modes are stored in a named preferences file and read back from there first, so the
 * stored value wins over the playlist's or the service's own mode.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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

/**
 * Acts as the click listener for every control button and as both track-list callbacks, so the
 * adapter created in refreshPlaylistView gets this activity for each role.
 */
public class Audio213869 extends MivorioActivity
	implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackContextMenuListener
{
	/**
	 * Registered in onStart and unregistered in onStop, so it only updates the controls while the
	 * activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is dropped unless the service holds a playlist that matches this
			// one, so playback of another screen's playlist leaves these controls alone.
			if (isPlayingThisPlaylist())
			{
				if ("com.mivorio.dev674155.app689954.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.STATE");
					intent.getIntExtra("com.mivorio.dev674155.app689954.extra.PLAYER_TYPE", 0);
					// Enum valueOf throws NullPointerException if the STATE extra is missing and
					// IllegalArgumentException if it is not a PlayerState name.
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
					switch (playerState)
					{
						case Stopped:
							// onStop nulls seekBar, so it is looked up again here before being
							// reset.
							if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							// stop blinking and show currentTimeView (which should contain 0:00)
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is cleared only when it is not already the "no track"
							// text, so that message stays visible after a stop.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						case Playing:
							// bindSeekBar re-reads duration and position from the service and,
							// while playing, starts the one-second progress updates.
							bindSeekBar();
							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							// A paused player makes the current time blink; the Stopped, Playing
							// and Preparing branches stop the blinker and force the view visible,
							// so it is not left hidden mid-blink.
							if (blinker != null) blinker.start();
							break;
						case Preparing:
							// Preparing already shows the pause button and the new track's title,
							// and resets the position to 0:00 before the service reports one.
							if (audioService != null) setTrackTitle(audioService.getTrackTitle());
							updatePlayPauseButtons(true);
							// stop blinking and show currentTimeView (which should contain 0:00)
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;
						default:
							break;
					}
					// Each state change rebinds every row so the list reflects the new player
					// state; recyclerView is assumed non-null here because onCreate sets it.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev674155.app689954.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position is in the same units as the seek bar maximum, which
						// bindSeekBar sets from getDuration; a missing extra gives 0.
						int position = intent.getIntExtra("com.mivorio.dev674155.app689954.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev674155.app689954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String newText = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.NOW_PLAYING_TEXT");
					// Missing or empty text becomes the "no track" string. Non-empty text is
					// blanked while the service is stopped and the title is not "no track",
					// matching the Stopped branch that clears it.
					if (newText == null || newText.length() == 0) newText = getString(R.string.no_track);
					else
					{
						if (audioService != null &&
							audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							newText = "";
						}
					}
					setTrackTitle(newText);
				}
				else if ("com.mivorio.dev674155.app689954.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev674155.app689954.broadcast.ERROR".equals(action))
				{
					// A null error message leaves the current title unchanged.
					String error = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.ERROR_MESSAGE");
					if (error != null) setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Receives the two SetRingtoneService results; both branches take no action on this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app689954.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev674155.app689954.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the replies to startPlaylistLoad, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// the manager has loaded a playlist ready for us to use - it may or may not be
				// the same as we already have, and we want to use our play preferences
				boolean attached = true;
				// Evaluated before playlist is replaced. With || and && precedence, attached is
				// false when there is no service, or when the service holds a playlist that does
				// not match the current one; a service with no playlist counts as attached.
				if (audioService == null ||
					audioService.getPlaylist() != null &&
					!audioService.getPlaylist().matches(playlist)) attached = false;
				// The loaded playlist carries its own modes; the stored preferences are read first
				// and reapplied so the user's choice wins over what was saved with the list.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio213869_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// attachPlaylistToService tries to keep the service's current track before the
					// list and icons are refreshed.
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the LOADED path saves again here; the EXPAND request asks the manager
					// to save after expanding.
					savePlaylist();
					if (attached)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					bindSeekBar();
					// After a load, a service paused on this playlist resumes the blinking time
					// display.
					if (audioService != null &&
						isPlayingThisPlaylist() &&
						audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						if (blinker != null) blinker.start();
					}
				}
			}
			else if ("com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// no previously stored playlist found, or it expired so we need to expand it
				expandPlaylist();
			}
			else if ("com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// the manager has loaded and expanded a playlist ready for use
				boolean attached = true;
				// Same attached test as the LOADED branch, taken before playlist is replaced.
				if (audioService == null ||
					audioService.getPlaylist() != null &&
					!audioService.getPlaylist().matches(playlist)) attached = false;
				// Preferences again override the modes stored with the expanded playlist.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio213869_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (attached)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Ends the animation expandPlaylist started, whether or not a playlist was
				// delivered.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// Only ERROR_EXPANDING stops the refresh animation; other error statuses leave
					// it as it is. valueOf throws on a status text that is not a PlaylistStatus
					// name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * An <code>AsyncTask</code> that checks the status of each track in the playlist
	 * against its status in the cache.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Must be set before execute, because doInBackground reads owner's fields without checking
		 * owner itself.
		 */
		Audio213869 owner;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			// Set whenever a cache entry is modified; onPostExecute redraws the list only when
			// this comes back true.
			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null)
			{
				// exists requires keepFiles, so with caching disabled every entry marked complete
				// is marked incomplete. Example: keepFiles false and two complete entries gives
				// two setComplete(url, false) calls and changed true.
				boolean keepFiles = CachePrefs.isEnabled();
				boolean autoDownload = CachePrefs.isResumeQueuedEnabled();
				if (owner.audioService != null)
				{
					boolean samePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// When the service plays another playlist, tracks are compared against the
					// empty item instead of the service's current one.
					AudioItem currentItem = samePlaylist? owner.audioService.getCurrentItem(): AudioItem.empty();
					int count = owner.playlist.size();
					// isCancelled is checked per item, so onStop's cancel(true) stops the scan
					// between tracks.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean sameAsCurrent = item.isSameTrack(currentItem);
							if (owner.cacheService.contains(url))
							{
								CacheItem cacheItem = owner.cacheService.getItem(url);
								if (cacheItem.complete)
								{
									// The cacheService and url checks come before building the
									// File, so a null or empty url counts as missing rather than
									// reaching getLocalPath.
									boolean exists = keepFiles && owner.cacheService != null &&
										url != null && url.length() > 0 && new File(owner.cacheService.getLocalPath(url)).exists();
									if (!exists)
									{
										// not actually in the cache
										owner.cacheService.setComplete(url, false);
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are downloaded only with auto-download on, and
								// only for downloadable, non-live items; the two boolean arguments
								// are passed as false.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									// if auto-download is enabled, ensure all queued item are downloaded
									if (item.isDownloadable() && !item.source.isLive())
									{
										owner.cacheService.download(item.url, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// An entry left PLAYING or STREAMING is reset to STOPPED
									// unless it is the service's current track in this same
									// playlist.
									if (!samePlaylist || !sameAsCurrent)
									{
										// other playlist, or track not playing
										owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// This runs whether or not the url was in the cache: the current track
							// gets STREAMING or PLAYING while playing, PAUSED while paused, and no
							// change when stopped.
							if (samePlaylist && sameAsCurrent)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// With no service bound, only the file-existence check runs.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							if (owner.cacheService.contains(url))
							{
								CacheItem cacheItem = owner.cacheService.getItem(url);
								if (cacheItem.complete)
								{
									boolean exists = keepFiles && owner.cacheService != null &&
										url != null && url.length() > 0 && new File(owner.cacheService.getLocalPath(url)).exists();
									if (!exists)
									{
										// not actually in the cache
										owner.cacheService.setComplete(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// A task cancelled after finishing its work does no UI update.
			if (isCancelled()) return;
			if (result && owner.recyclerView != null)
			{
				// the cache status was modified - update the view
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// background task to check the cache status
	private Audio213869.PlaylistCacheTask cacheTask;
	// The playlist being played or prepared for playing
	private Playlist playlist;
	// The audioService used to control the player
	private AudioService audioService;
	// The receiver that handles messages from the audioService
	private AudioServiceReceiver audioReceiver;
	// The receiver that handles messages from the SetRingtoneService
	private SetRingtoneReceiver ringtoneReceiver;
	// The receiver that handles messages from the PlaylistManager
	private PlaylistManagerReceiver playlistReceiver;
	// true if we are bound to the AudioService
	private boolean serviceBound;
	// true while a bind to the AudioService has been requested
	private boolean serviceBinding = false;
	// the cache service for downloaded files
	private AudioCacheService cacheService;
	// true if we are bound to the AudioCacheService
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCache audioCache;
	// Audio track info dialog and subviews
	private View infoDialogView;
	/**
	 * Scroll offset of the track info text; saved with the instance state and applied by a posted
	 * scrollTo in onPrepareDialog.
	 */
	int infoScrollY;
	/**
	 * Track info dialog fields; for artist, album, year, shoutcast and description, a null or
	 * empty value hides that section's heading, line and text.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose info is being fetched. It is saved in the instance state so a recreated activity
	 * restarts the lookup when dialog 3 is prepared again.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running info lookup; cancelled in onDestroy and when the progress dialog is cancelled.
	 */
	TrackInfoTask trackInfoTask;

	// url for which the track info is not fetched again
	volatile String lastBadHtml;
	// toolbar and status music controls
	private SeekBar seekBar;
	/**
	 * The view references below are found lazily and cached; onStop and playTrack null some of
	 * them to force a fresh lookup.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Null while the options menu has no refresh item; startRefreshAnimation then defers through
	 * progressPending.
	 */
	private MenuItem refreshItem;

	int fallbackTitleRes = -1;
	// true if the playlist is (or may be) expandable
	private boolean playlistExpandable;
	// true if we will need to refresh (expand) the playlist
	private boolean refreshNeeded;
	// true if the next playlist refresh should play the first item
	private boolean pendingRefresh;
	// true if the refresh animation should start once the refresh menu item exists
	private boolean progressPending;
	// true if we are showing track info (the track info dialog is visible or about to be)
	boolean showingTrackInfo;
	// Code of a pending permission request
	private int pendingRequestCode = -1;
	// Track position of a pending ringtone request
	private int pendingRingtonePosition = -1;

	// context menu options
	private boolean ringtoneEnabled = false;
	/**
	 * With these starting values, the context menu only adds the track info and share entries.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	// true if the share action is shown in the options menu
	private boolean shareVisible = true;

	/**
	 * Created in onCreate; most list code calls getAdapter on it without a null check.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// true if onRetainCustomNonConfigurationInstance has been called
	private boolean retainingInstance;

	// background color of the music controls
	private int toolbarColor;

	// player mode from the podcast preferences
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the shown one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio213869_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * @return true
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/*
	 * Returns {@code false}
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/// the normal tool bar tint
	private int normalTint = 0xdfffffff;
	/// the tint of the shuffle and repeat indicators when they are off
	private int accentTint = normalTint;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds the controls, restores saved state, then either builds the playlist directly or asks
	 * the manager to load or expand it; when the manager is busy, its broadcasts will deliver the
	 * playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio213869_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated view keep the id from its own layout root instead of taking
			// one from the stub.
			stub.setInflatedId(ViewStub.NO_ID);
			View v = stub.inflate();
			if (v == null) stub.setVisibility(View.GONE);
		}
		// Only play and pause are kept in fields, because updatePlayPauseButtons toggles their
		// visibility.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is assumed to exist in audio_main; the next line would throw otherwise.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore our state
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup or a visible dialog means track info is being restored, which
			// changes the max age passed to the load below.
			restoringTrackInfo = pendingInfoItem != null || showingTrackInfo;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingRefresh = false;
		// When the manager is idle, this activity decides between loading and building. When it is
		// busy, the restored flags are kept and the result arrives through
		// PlaylistManagerReceiver.
		if (!Audio213869_PlaylistManager.isLoadingOrExpanding(this))
		{
			// not busy already
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio213869_track_types,
				R.array.Audio213869_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;

				// try to load an existing playlist (fall back to expanding
				// from predefined data if we can't)
				long maxAge = showingTrackInfo || restoringTrackInfo ? 0 : 1000L * 60 * 60 * 24; // 1 day
				// The max age is 0 while track info is being restored, otherwise 1000 × 60 × 60 ×
				// 24 = 86,400,000 ms.
				startPlaylistLoad(maxAge);
			}
			else
			{
				// the playlist is not expandable and we already have the data - use it
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.cacheKey = "Audio213869/playlist_689954_674155_213869";
				builder = builder.withTracks(this,
					R.array.Audio213869_track_files,
					R.array.Audio213869_track_titles,
					R.array.Audio213869_track_descriptions,
					R.array.Audio213869_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// Without saved state there are no restored flags, so expandability is computed here;
			// refreshNeeded follows it so the refresh menu item is kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio213869_track_types,
					R.array.Audio213869_track_files);
				refreshNeeded = playlistExpandable;
			}

			// If the manager is expanding, the spinner is requested now; with no menu yet, it is
			// deferred through progressPending.
			if (Audio213869_PlaylistManager.isExpanding(this))
			{
				// already expanding - show the refresh animation until it completes
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display)
		{
			// The display rotation is recorded once, at creation.
			rotation = display.getRotation();
		}

		// -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Stop the background task to load track info
		if (trackInfoTask != null)
		{
			// cancel(true) may interrupt the background fetch; the task field and pending item are
			// cleared so nothing restarts it.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;

		audioService = null;
	}

	/**
	 * Binds the audio service and registers the receivers; onStop releases both, so each start
	 * pairs with one stop.
	 */
	@Override
	protected void onStart()
	{
		// Connect to service etc.
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bind while the first connection is still pending;
		// onServiceConnected sets serviceBound.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the intent carries the
			// START action and player type 0.
			Intent intent = new Intent("com.mivorio.dev674155.app689954.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev674155.app689954.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register a receiver to handle audioService messages.
		if (audioReceiver == null)
		{
			// Exactly the five actions AudioServiceReceiver handles, plus the default category.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app689954.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev674155.app689954.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev674155.app689954.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev674155.app689954.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev674155.app689954.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				// Not exported: only this app's player reaches these controls.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					registerReceiver(audioReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
				else
					registerReceiver(audioReceiver, intentFilter);
			}
		}
		// Register a receiver to handle ringtone setting messages.
		if (ringtoneReceiver == null)
		{
			// The two SetRingtoneService results; this receiver is registered without the
			// not-exported flag used above.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app689954.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev674155.app689954.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}
		// register a receiver to receive message from the PlaylistManager
		if (playlistReceiver == null)
		{
			// The five replies PlaylistManagerReceiver handles.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}
		// Before the service connects this disables the seek bar; onServiceConnected calls
		// bindSeekBar again.
		bindSeekBar();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the list scroll position and the player state so refreshPlaylistView can scroll
		// back later.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is reconsidered on restart: an EXPANDED status re-expands,
		// SAVED reloads with the one-day limit, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus status = Audio213869_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(1000L * 60 * 60 * 24); // 1 day
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code requestSettingsPermission uses for the write-settings screen. If access
		// was granted, the flow moves on to the storage permission with the saved code and
		// position.
		if (requestCode == 50)
		{
			// result of ACTION_MANAGE_WRITE_SETTINGS
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRingtonePosition != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingRingtonePosition);
				}
			}
			else
			{
				// the user denied permission - clear the pending state
				pendingRequestCode = -1;
				pendingRingtonePosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// Codes 1 to 3 are the context menu group ids passed through requestStoragePermission;
			// each maps to one RingtoneManager type for the pending row.
			case 1: // Ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // Notification sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // Alarm sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// always clear the pending request
		pendingRequestCode = -1;
		pendingRingtonePosition = -1;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// if we are expandable, save the playlist preserving any changes made
		if (playlistExpandable && !Audio213869_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

		// Cancelling stops the cache scan between items, and dropping the reference lets a later
		// task replace it.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when a bind is only pending, and clears both flags so the next onStart
		// binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Each receiver is unregistered and nulled, so onStart's null checks register it again.
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again on next use; bindSeekBar refreshes the title only when
		// trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		// Removes the spinner action view and clears any deferred start.
		stopRefreshAnimation();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(outState);

		// Stored only when non-null, so onCreate reads null and restoringTrackInfo depends on
		// ShowingTrackInfo alone.
		if (pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is captured only while the dialog is up; otherwise the last
		// stored offset is saved.
		if (showingTrackInfo && infoDialogView != null)
		{
			View view = infoDialogView.findViewById(R.id.scrollview);
			if (view != null)
			{
				infoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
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

		// The share item is either forced into the toolbar with its icon or removed from the menu.
		if (shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (null != item)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != item)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only while a refresh may be needed; a refresh started before
		// the menu existed gets its spinner here through progressPending.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				startRefreshAnimation();
			}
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
		int checkedId = -1;

		// select the current shuffle mode
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null)
			{
				// Every mode except SEQUENTIAL checks the "on" item, because the default case
				// falls through to SHUFFLE.
				switch (getShuffleMode())
				{
					case SEQUENTIAL:
						checkedId = R.id.shuffle_mode_off;
						break;
					default:
					case SHUFFLE:
						checkedId = R.id.shuffle_mode_on;
						break;
				}
				MenuItem modeItem = subMenu.findItem(checkedId);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}

		// select the current repeat mode
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null)
			{
				checkedId = -1;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// An unknown repeat mode falls to OFF through the default label.
				switch (repeatMode)
				{
					default:
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = subMenu.findItem(checkedId);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		Intent intent = null;

		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				consumed = true;
				break;
			case R.id.share:
				// Build a sharing Intent and share with the app
				String shareText = "";
				// With a track in the service, the text is "listening to" plus the title (unless
				// it is the "no track" text), followed by the url when the item allows showing it.
				// Otherwise the playlist's current item is used.
				if (audioService != null && audioService.hasTrack())
				{
					String linkTitle = audioService.getTrackTitle();
					if (linkTitle != null && linkTitle.length() > 0 &&
						!linkTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, linkTitle);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.showUrl())
					{
						if (shareText.length() > 0) shareText += " ";
						shareText += current.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem current = playlist.getCurrentItem();
					shareText = buildNowPlayingText(current);
				}
				// An empty share text falls back to "listening to" the app name.
				if (shareText.length() == 0) shareText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleRes));
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				consumed = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat items are only handled when a playlist exists; otherwise they fall
				// through to super.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.goto_current_track:
				consumed = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// Saves the scroll position and player state before the playlist is rebuilt by the
				// manager.
				savePlaylistState();

				expandPlaylist();
				consumed = true;

				getEventName();
				getActivityTitleForAnalytics();

				break;
		}
		if (consumed) return true;
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched;
	 * onPrepareDialog fills 2 and starts the fetch for 3.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2: // track info
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
				infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(infoDialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Clearing the flag on OK or cancel stops the dialog from being
							// reshown after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3: // get track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog also cancels the fetch, but only while a
						// task exists. removeDialog makes the next showDialog(3) create a fresh
						// dialog.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2: // Track info
				// Each optional section is shown only when its text is non-empty; otherwise its
				// heading, divider line and text are all hidden.
				if (showingTrackInfo && infoDialogView != null)
				{
					TextView tv;

					tv = (TextView) infoDialogView.findViewById(R.id.title_text);
					if (tv != null)
					{
						if (infoTitle != null && infoTitle.length() > 0)
						{
							tv.setText(infoTitle);
						}
						else
						{
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					View infoView;
					View infoLine;

					// artist info
					infoView = infoDialogView.findViewById(R.id.artist_heading);
					infoLine = infoDialogView.findViewById(R.id.artist_line);
					tv = (TextView) infoDialogView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0)
					{
						if (infoView != null) infoView.setVisibility(View.VISIBLE);
						if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(infoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (infoView != null) infoView.setVisibility(View.GONE);
						if (infoLine != null) infoLine.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					// album info
					infoView = infoDialogView.findViewById(R.id.album_heading);
					infoLine = infoDialogView.findViewById(R.id.album_line);
					tv = (TextView) infoDialogView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0)
					{
						if (infoView != null) infoView.setVisibility(View.VISIBLE);
						if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(infoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (infoView != null) infoView.setVisibility(View.GONE);
						if (infoLine != null) infoLine.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					// year info
					infoView = infoDialogView.findViewById(R.id.year_heading);
					infoLine = infoDialogView.findViewById(R.id.year_line);
					tv = (TextView) infoDialogView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0)
					{
						if (infoView != null) infoView.setVisibility(View.VISIBLE);
						if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(infoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (infoView != null) infoView.setVisibility(View.GONE);
						if (infoLine != null) infoLine.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					// shoutcast info
					infoView = infoDialogView.findViewById(R.id.shoutcast_heading);
					infoLine = infoDialogView.findViewById(R.id.shoutcast_line);
					tv = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0)
					{
						if (infoView != null) infoView.setVisibility(View.VISIBLE);
						if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(infoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (infoView != null) infoView.setVisibility(View.GONE);
						if (infoLine != null) infoLine.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					// track description
					infoView = infoDialogView.findViewById(R.id.description_heading);
					infoLine = infoDialogView.findViewById(R.id.description_line);
					tv = (TextView) infoDialogView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0)
					{
						if (infoView != null) infoView.setVisibility(View.VISIBLE);
						if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(infoDescription);
							tv.setVisibility(View.VISIBLE);

							// Posting defers scrollTo until after the view has been laid out with
							// the new text, so the restored offset can be reached.
							final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, infoScrollY);
									}
								});
						}
					}
					else
					{
						if (infoView != null) infoView.setVisibility(View.GONE);
						if (infoLine != null) infoLine.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
				break;
			case 3: // load track info
				if (pendingInfoItem != null)
				{
					final AudioItem item = pendingInfoItem;
					// Live sources are queried only if the url is not the last one that failed; a
					// known bad url shows the title and description at once.
					if (item.source.isLive())
					{
						if (isNewHtml(item.url))
						{
							pendingInfoItem = item;
							TrackInfoStreamTask.StreamInfoCallback listener = new TrackInfoStreamTask.StreamInfoCallback()
							{
								@Override
								public void onResult(TrackInfo result)
								{
									showTrackInfo(item, result);
								}

								// An error records the url as bad and shows the info with an
								// empty result.
								@Override
								public void onError(String url, int code)
								{
									// Recording the url makes isNewHtml false for it, so the same
									// stream is not queried again.
									lastBadHtml = item.url;
									showTrackInfo(item, TrackInfo.empty());
								}
							};
							TrackInfoStreamTask statusTask = new TrackInfoStreamTask(listener);
							trackInfoTask = statusTask;
							statusTask.execute(item.url);
						}
						else showTrackInfo(item, TrackInfo.empty());
					}
					else
					{
						pendingInfoItem = item;
						// A file's tags fill artist, album and year (null tags leave them empty).
						InfoCallback listener = new Audio213869InfoListener(this, item);
						String url;
						// Asset items are opened through the asset manager, relative to the
						// playlist's folder. Example: folder "audio" and url "a.mp3" open
						// "audio/a.mp3".
						if (item.isAsset())
						{
							TrackInfoAssetTask assetInfoTask = new TrackInfoAssetTask(listener);
							trackInfoTask = assetInfoTask;
							try
							{
								url = item.url;
								// A restored dialog can come before the playlist has loaded again.
								if (playlist == null) throw new IOException("No playlist yet");
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder))
								{
									url = folder + "/" + url;
								}
								// openFd throws IOException for a missing asset, which is handled
								// like a missing playlist.
								AssetFileDescriptor afd = getAssets().openFd(url);
								assetInfoTask.execute(afd);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingInfoItem = null;
								// Posted so the progress dialog is removed after this prepare call
								// returns, not while it is running.
								if (handler != null) handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}
						}
						else
						{
							// Non-asset, non-live items are fetched by url in the background.
							TrackInfoUrlTask fileInfoTask = new TrackInfoUrlTask(listener);
							trackInfoTask = fileInfoTask;
							fileInfoTask.execute(item.url);
						}
					}
				}
				else
				{
					// No pending item, for example after a restore whose lookup already ended,
					// means dialog 3 is dismissed.
					if (handler != null)
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
				}
				break;
		}
	}

	@Override
	protected void onToolbarSwatchReady(int argb, int tint)
	{
		// -1 keeps the existing background and only re-tints the controls.
		if (argb != -1)
		{
			toolbarColor = argb;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(tint);
	}

	/**
	 * Apply the specified {@code tint} to the toolbar controls
	 *
	 * @param tint the tint to use, or -1 to take it from the toolbar theme
	 */
	private void applyToolbarTheme(int tint)
	{
		// -1 means the tint comes from the toolbar theme's primary text color; a theme attribute
		// of 0 leaves normalTint unchanged.
		if (tint == -1)
		{
			int iconTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (iconTheme != 0) normalTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, iconTheme));
		}
		else
		{
			normalTint = tint;
		}
		accentTint = normalTint;
		int iconAccentTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		// The shuffle and repeat indicators take the secondary color, with normalTint as fallback;
		// updateShuffleIcon and updateRepeatIcon switch an enabled mode to normalTint.
		if (iconAccentTheme != 0) accentTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, iconAccentTheme), normalTint);

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		playView = (ImageView) findViewById(R.id.pause);
		if (playView != null)
		{
			playView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(normalTint);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(normalTint);

		ImageView imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) tv.setTextColor(normalTint);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// With no bound service, play does nothing. Otherwise the service gets this
				// playlist and plays its current index, or 0 when there is no playlist.
				if (audioService != null)
				{
					// set the playlist and start playing
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// Specify the track using a track index
					i.putExtra("com.mivorio.dev674155.app689954.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

					i.putExtra("com.mivorio.dev674155.app689954.extra.PLAYER_TYPE", 0);

					startService(i);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// When the service is on this playlist, previous goes to the service. Otherwise
				// only the local current index moves and the list is redrawn.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				// Same split as previous: the service skips the track, or the local playlist
				// advances with a manual reason.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between its two modes, and the toast text names the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onTrackSelected(int position)
	{
		// Negative positions are ignored.
		if (position >= 0)
		{
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				// Every entry uses the action as its group id and the row position as its item id;
				// onContextItemSelected decodes both.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// disable set ringtone for non-phones
			if (ringtoneEnabled && isPhone()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		AudioItem audioItem;
		int position = item.getItemId();
		// Item id -1 marks a menu item not built by onCreateContextMenu.
		if (position == -1) return super.onContextItemSelected(item);

		// ContextMenu categories are "hard-coded"
		switch (item.getGroupId())
		{
			case 1:
				if (ringtoneEnabled)
				{
					// Setting a sound goes through write-settings access first, then the storage
					// permission, then setRingtone; each step keeps the group id and position as
					// the pending request.
					if (canWriteSettings()) requestStoragePermission(1, position);
					else requestSettingsPermission(1, position);
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings()) requestStoragePermission(2, position);
					else requestSettingsPermission(2, position);
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings()) requestStoragePermission(3, position);
					else requestSettingsPermission(3, position);
				}
				break;
			case 4:
				if (shareEnabled)
				{
					intent = null;
					if (playlist != null)
					{
						audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) shareText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleRes));
							// Build a sharing Intent and share with the app
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.source.isLive();
						// Setting the pending item before showDialog(3) is what makes
						// onPrepareDialog start the lookup.
						pendingInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						if (cacheService != null)
						{
							// Group 11 downloads with the last argument true; the fallback
							// intent's AUTOPLAY extra carries the same choice when the cache
							// service is not bound.
							cacheService.download(audioItem.url, false, true);
						}
						else
						{
							// not bound - start the service to handle the download
							intent = new Intent("com.mivorio.dev674155.app689954.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev674155.app689954.extra.AUTOPLAY", true);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						if (cacheService != null)
						{
							// Group 12 is the same download with autoplay off.
							cacheService.download(audioItem.url, false, false);
						}
						else
						{
							// not bound - start the service to handle the download
							intent = new Intent("com.mivorio.dev674155.app689954.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev674155.app689954.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				if (playlist != null && cacheService != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;

			case 14: // play now
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 15: // play later
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // pause
				// Pause and stop act only when the row is the current item of the playlist the
				// service is using.
				if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;

			case 18: // reset the progress of the item
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// For the service's current item, playback seeks to 0 and the cached progress
					// is cleared. For any other row, only the cached progress is cleared, which
					// needs the cache service.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(position), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUri(position), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // delete
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (null != audioItem)
					{
						// A bound cache service deletes the file directly; otherwise a DELETE
						// intent starts the service to do it.
						if (null != cacheService)
						{
							cacheService.deleteCachedFile(audioItem.url);
						}
						else
						{
							intent = new Intent("com.mivorio.dev674155.app689954.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the "listening to" text for an item: its title with any further details
	 * in brackets, and its url if it may be shown
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text;
		if (item != null)
		{
			text = item.title;
			if (text != null && text.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String s = text + " (";
					if (hasArtist)
					{
						s = s + artist;
						if (hasAlbum) s = s + ", " + album;
						if (hasYear) s = s + ", " + year;
					}
					else if (hasAlbum)
					{
						s = s + album;
						if (hasYear) s = s + ", " + year;
					}
					else if (hasYear)
					{
						s = s + year;
					}
					text = s + ")";
				}
				if (item.showUrl())
				{
					if (text.length() > 0) text = text + " ";
					text = text + item.url;
				}
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0) text = item.url;
				else text = "";
			}
		}
		else
		{
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Fires an intent to set the ringtone
	 */
	private void setRingtone(int position, int type)
	{
		// check for external storage - if there isn't any, we can't set the ringtone!
		boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		// Each failed check shows a toast: no mounted external storage, no playlist, invalid row,
		// a live stream, or a ringtone on a device without a phone. Only then is
		// SetRingtoneService started.
		if (mediaMounted)
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position)) item = playlist.getItem(position);
				if (null != item)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The service gets the item, the playlist folder for asset paths, and
							// the ringtone type.
							intent.putExtra("com.mivorio.dev674155.app689954.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev674155.app689954.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev674155.app689954.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the display reported total time of the current track
	 */
	private void setTotalTime(String total)
	{
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(total);
	}

	/**
	 * Sets the display of the current position time
	 */
	private void setCurrentTime(String current)
	{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(current);
	}

	// the now playing text
	private String statusText;

	/**
	 * Sets the display of the now playing text
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * Creates the translated name for the Audio ringtone type
	 *
	 * @param type the value of ringtoneType
	 */
	private String getTypeName(int type)
	{
		String name;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			default:
				// Callers here pass only the three RingtoneManager types; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Sends the playlist to the audio service and starts playing the given track
	 */
	private void playTrack(int index)
	{
		// The index is set before the service gets the playlist, so the playlist handed over
		// already points at the chosen track.
		if (playlist != null) playlist.setCurrentIndex(index);

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			// The item is read through the adapter; a null item or a missing service sends
			// nothing.
			item = adapter.getItem(index);
		}
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				// Specify the track using a track index
				i.putExtra("com.mivorio.dev674155.app689954.extra.TRACK_INDEX", index);
				startService(i);

				// Nulling the title view makes bindSeekBar refresh the title from the service.
				trackTitleView = null;
				// If the service is not bound yet, the play intent is also used to bind;
				// onServiceConnected then calls bindSeekBar.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else bindSeekBar();
			}
		}
	}

	/**
	 * Connects the seek bar and the time displays to the audioService
	 */
	private void bindSeekBar()
	{
		// The seek bar is enabled only while the service plays this playlist. Its max is the track
		// duration; a position of -1 shows 0:00, and a duration of -1 shows a total of 0:00.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null &&
				isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					int current = audioService.getPosition();
					if (current != -1)
					{
						seekBar.setProgress(current);
						setCurrentTime(TimeFormatter.format(current));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else setTotalTime("0:00");

					if (audioService.isPlaying())
					{
						// progressRunnable is started only while playing; it then reposts itself
						// every second.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean changed)
					{
						// We're not interested in programmatically generated changes to
						// the progress bar's position.
						if (!changed) return;
						if (audioService != null)
						{
							// Only seek if the player is playing this playlist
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
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Returns true if the audioService is using this playlist
	 */
	private boolean isPlayingThisPlaylist()
	{
		// Used as the gate for every service-driven UI update and for sending prev/next to the
		// service.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Returns false only if the device has no phone
	 */
	private boolean isPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE reports no phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Controls the audio service
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Stores the service, syncs the seek bar and blinker, then reconciles playlists. A service
		// with an empty playlist gets ours; a service with a matching one has its instance
		// adopted, and the adapter is pointed at it so both show the same state.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// get binder
			ServiceBinder binder = (ServiceBinder) service;
			// get service
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			bindSeekBar();

			if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				if (blinker != null) blinker.start();
			}

			if (playlist != null &&
				audioService != null)
			{
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist == null || oldPlaylist.size() == 0)
				{
					// the service has no playlist yet - give it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else
				{
					// use the service's playlist if it matches ours
					if (playlist.matches(oldPlaylist))
					{
						playlist = oldPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(oldPlaylist);
						}
					}
				}

				// A refresh that wanted to auto-play starts track 0 once the service is available.
				if (pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// Icons are refreshed from the stored modes after any playlist swap.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Controls the audio cache service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// get binder
			ServiceBinder binder = (ServiceBinder) service;
			// get service
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The cache service is switched to this screen's cache file as soon as it connects.
			cacheService.switchCache("Audio213869_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCache = null;
		}
	};

	/**
	 * Hands a newly loaded playlist to the audioService, keeping the current track
	 * if it is still part of the playlist
	 */
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		// Called after playlist is replaced, so newPlaylist and playlist are the same list here.
		// If the service's list differs and does not match, the method returns and the service
		// keeps its own list. A matching list keeps the old index while it still points at the
		// service's current item; otherwise the item is searched by identity, then by url.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();
				if (!oldPlaylist.isEqualTo(playlist))
				{
					if (!oldPlaylist.matches(newPlaylist)) return;
					// the new playlist may not contain the current item, so look for the
					// currently playing item in it
					int index = oldPlaylist.getCurrentIndex();
					// Example: old index 3 holds the service's current item, so the new list gets
					// index 3. Old index -1 with the item at 5 in the new list gives 5. Not found
					// gives -1, which isValidIndex rejects, leaving the index unchanged.
					if (index == -1 || !AudioItem.isSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1) index = newPlaylist.indexOfUrl(item.url);
						}
						else index = -1;
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the new list reports what the service is doing.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles seekbar updates when the audioService is playing.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		// Reposts itself every 1000 ms only while the service is playing, so updates stop at pause
		// or stop until bindSeekBar restarts them.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int current = audioService.getPosition();
					if (current != -1)
					{
						seekBar.setProgress(current);
						setCurrentTime(TimeFormatter.format(current));
					}
					else
					{
						seekBar.setProgress(current);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						// update the SeekBar again in a second
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * An enabled mode is drawn in normalTint, and sequential or unknown modes in accentTint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, then to the service's. If the service holds a list
	 * with the same contents, which onServiceConnected may make the same object, it is not
	 * shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
			else playlist.unshuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.hasSameContents(playlist)) servicePlaylist.shuffle();
			}
			else servicePlaylist.unshuffle();
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) adapter.notifyDataSetChanged();
		updateShuffleIcon(shuffleMode);
		// Stores the mode name that getShuffleMode reads back first, so it persists across screens
		// and restarts.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// Null or empty text shows no toast; menu selections pass null.
		if (null != text && text.length() > 0) showToast(text);
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
	{
		// The repeat mode goes to both the service and the local playlist, then to the icon and
		// the preferences.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (null != text && text.length() > 0) showToast(text);
	}

	/**
	 * Retrieves the repeat mode from the preferences if possible, or
	 * falls back to obtaining it from the playlist or the service
	 *
	 * @return The current repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", MODE_PRIVATE);
		if (null != prefs)
		{
			// The stored name is parsed with valueOf, with OFF as the default, so a name that is
			// not a RepeatMode throws.
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (null == result)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Retrieves the shuffle mode from the preferences if possible, or
	 * falls back to obtaining it from the playlist or the service
	 *
	 * @return The current shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", MODE_PRIVATE);
		if (null != prefs)
		{
			// Same lookup for shuffle, with SEQUENTIAL as the default.
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (null == result)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private static String getEventName()
	{
		String typeName = "Audio";
		// Example: "Audio" lowercased plus the suffix gives "audio_event".
		return typeName.toLowerCase() + "_event";
	}

	// blinks the current time display
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// The Toast is created once, on first use, and reused afterwards.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	// true if the blinking time display is shown on the next blink
	private boolean blinkOn = false;
	// handler for posting to the UI thread
	private final Handler handler = new Handler();
	// the display rotation when the activity was created
	private int rotation = -1;

	/**
	 * Asks the playlist manager to load the saved playlist
	 */
	private void startPlaylistLoad(long maxAgeInMillis)
	{
		// The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second triggers
		// expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.action.LOAD", null,
			this, Audio213869_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME", "Audio213869_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	/**
	 * Task callbacks can call this from any thread; the fields are filled and dialog 2 is shown
	 * inside a Runnable posted to the UI thread, after the progress dialog is removed.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo result)
	{
		trackInfoTask = null;
		pendingInfoItem = null;
		// post a message to the UI thread to display the fields of the track info
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio213869.this.removeDialog(3);

					String separator = System.getProperty("line.separator");
					// An empty result shows only the item title. Otherwise the song title follows
					// two separators, e.g. "Station", a blank line, then "Song", and the stream
					// section lists status, listeners, peak, max and bitrate on separate lines.
					if (null == result || result == TrackInfo.empty())
					{
						infoTitle = item.title;
						infoShoutcast = "";
					}
					else
					{
						if (result.getSongTitle().length() > 0)
							infoTitle = item.title + separator + separator + result.getSongTitle();
						else infoTitle = item.title;
						infoShoutcast =
							(result.online != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) +
								separator +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for this path.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	private boolean isNewHtml(String location)
	{
		// False for null and for the last url whose lookup failed; any other url counts as new.
		return location != null && !location.equals(lastBadHtml);
	}

	/** Blanks the track info before new values are filled in. */
	void clearTrackInfo()
	{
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

	/**
	 * Updates the playlist view after the playlist changed
	 */
	private void refreshPlaylistView()
	{
		// Creates the adapter on first use with this activity as context and both listeners; later
		// calls only swap its playlist.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio213869));
			}
			else
			{
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.setPlaylist(playlist);
				}
			}
			// get the scroll position from the preferences
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int pos = prefs.getInt("listIndex", 0);
				if (null != layoutManager)
				{
					layoutManager.scrollToPosition(pos);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null)
			{
				// Don't restart if we're already playing this playlist
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// A pending auto-play starts track 0 only when the service is stopped, or paused
				// on another playlist; the flag is cleared in either case.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Shows the pause button while this playlist is playing, the play button otherwise
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Example: the service playing another screen's playlist gives showing false, so the play
		// button stays visible.
		boolean showing = playing && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void expandPlaylist()
	{
		// A skeleton playlist with the stored modes is placed in the manager's shared slot, then
		// the intent sends the resource ids to fill it; the reply is PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio213869_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.cacheKey = "Audio213869/playlist_689954_674155_213869";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = this.getClass().getName();
		Audio213869_PlaylistManager.setPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILES_RES_ID", R.array.Audio213869_track_files);
		intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio213869_track_titles);
		intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio213869_track_descriptions);
		intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio213869_track_types);
		intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME", "Audio213869_playlist.json");
		// The manager is asked to save after expanding, which is why the EXPANDED branch of the
		// receiver does not save.
		intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until the receiver stops it on EXPANDED or ERROR_EXPANDING.
		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev674155.app689954.Audio213869.PlaylistManager.action.SAVE", null,
			this, Audio213869_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME", "Audio213869_playlist.json");

		// The intent carries only the file name, so the playlist is handed over through the
		// manager's shared slot before the service starts.
		Audio213869_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void startRefreshAnimation()
	{
		// Without a refresh item the start is deferred, and onCreateOptionsMenu starts the spinner
		// once the item exists.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	}

	/**
	 * Saves the list position and the state of the playlist to the preferences.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, the player state and the current track index.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, 0 is stored instead.
			if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void requestSettingsPermission(final int requestCode, final int position)
	{
		// Both values are -1 when nothing is pending.
		pendingRequestCode = requestCode;
		pendingRingtonePosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRingtonePosition = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the system write-settings page for this package; the result
							// returns to onActivityResult with code 50.
							intent.setData(Uri.parse("package:com.mivorio.dev674155.app689954"));
							startActivityForResult(intent, 50);
							break;

						default:
							pendingRequestCode = -1;
							pendingRingtonePosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRingtonePosition = -1;
				}
			});
	}

	private boolean canWriteSettings()
	{
		boolean result = true;
		// Below API 23 no grant is needed, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) result = Settings.System.canWrite(this);
		return result;
	}

	private void requestStoragePermission(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingRingtonePosition = position;

		// Without the storage permission, either a rationale dialog appears first or the system
		// request is made directly; the answer reaches onRequestPermissionsResult with the same
		// code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user, then request the permission
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingRingtonePosition = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									// The rationale's OK uses the stored pending code, which is
									// the same value as requestCode unless another request
									// replaced it in between.
									ActivityCompat.requestPermissions(Audio213869.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;

								default:
									pendingRequestCode = -1;
									pendingRingtonePosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRingtonePosition = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// permission already granted
			switch (requestCode)
			{
				// With the permission already held, the matching sound is set at once and the
				// pending state is cleared.
				case 1:
					setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRingtonePosition = -1;
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by its which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

}
