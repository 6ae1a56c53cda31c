/*
 * Shows one screen's list of audio tracks and drives playback through a bound AudioService,
 * keeping the on-screen controls, seek bar and title in step with the broadcasts that service
 * sends. The playlist is either built at once from resource arrays or, when it counts as
 * expandable, loaded, expanded and saved as JSON by Audio213865_PlaylistManager, whose broadcasts
 * replace the shown playlist. Shuffle and repeat modes live in shared preferences and are pushed
 * to both the local and the service playlist. Context menu selections set sounds after a
 * settings-then-storage permission chain, share text, start or cancel cache downloads and open a
 * track info dialog filled by background tasks. Receivers and the service binding are set up in
 * onStart and torn down in onStop.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Serves as the click listener of the control buttons, and refreshPlaylistView passes this
 * activity three times to the TrackListAdapter constructor for track selection and context menus.
 */
public class Audio213865 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it about this activity with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Playlist shown in the list; null until onCreate builds it or a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast supplies it. When onServiceConnected finds a matching service
     * playlist it replaces this field with the service's own object, so later index and mode
     * changes reach both at once.
     */
    private Playlist playlist;
    /**
     * Set in onCreate; playTrackAt, setShuffleMode and the receivers dereference it without a null
     * check, so they must not run before onCreate.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * When true, onServiceConnected and refreshPlaylistView start track 0 and then clear it;
     * onCreate resets it to false.
     */
    private boolean playOnConnect;
    /**
     * Decides whether the playlist comes from the playlist manager (true) or is built from
     * resource arrays in onCreate (false); it also gates saving in onStop and refreshing in
     * onRestart, and is kept across recreation as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean configChanging;

    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved as
     * "StatusText" and compared with the no_track string by the state and now-playing handlers.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Starting tint only; applyToolbarTint replaces both values in onCreate and again when the
     * toolbar swatch arrives.
     */
    private int activeTintColor = 0xdfffffff;
    private int inactiveTintColor = 0xdfffffff;
    /**
     * True from a bindService call until onStop; onStart binds only when this and serviceBound are
     * both false, which stops a second bind while the first connection callback is still pending.
     */
    private boolean bindRequested = false;
    /**
     * Set by playlistConnection when the service connects and cleared on disconnect or in onStop;
     * playTrackAt binds again only while it is false.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu shows it once refreshMenuItem is found, and it is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean showRefreshProgress;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved as
     * "NeedRefreshAction".
     */
    private boolean needRefreshAction;

    /**
     * Assigned only by cacheConnection; every use checks for null, and the download and delete
     * actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private AudioService audioService;
    private AudioCache audioCache;
    /**
     * Background pass that reconciles cache entries with storage and playback; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags gate both the adding and the handling of context menu entries: the three sound
     * entries start disabled, sharing from the list and from the options menu starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Overwritten in every onStart with PodcastPreferences.getPlayerType.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Resource passed to AppInfo.getAppName when share text would otherwise be empty; -1 is its
     * starting value.
     */
    int fallbackTitleRes = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; task callbacks use it to add and remove dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * -1 in either field means no permission flow is in progress. pendingRequestCode holds the
     * context menu group (1, 2 or 3) and pendingTrackIndex holds the track index. Both are kept
     * across the permission dialogs and the system settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Phase of the blink cycle: the next blinker run shows the time when true and hides it when
     * false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Display rotation taken in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info text, saved as "TrackInfoScrollY" while dialog 2 is up and
     * applied by onPrepareDialog after layout; showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The info strings are filled by setTrackInfo and saved in onSaveInstanceState so a dialog
     * open during recreation is rebuilt with the same text; a null or empty value hides its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is fetching; saved as the "GettingTrackInfo" parcelable so
     * onPrepareDialog(3) restarts the lookup after recreation, and cleared once a result or error
     * arrives.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, kept so cancelling dialog 3 or onDestroy can call cancel(true) on it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URL of the last live stream whose info request failed; isNewHtml then refuses it, so the
     * next dialog shows empty info without a new request. volatile makes a write from one thread
     * visible to others, and the value is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is up; its OK and cancel handlers clear it, and onPrepareDialog leaves
     * the view alone while it is false.
     */
    boolean showingTrackInfo;

    /* Toggles the current time display while playback is paused */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Before the time view has been looked up the runnable does nothing and blinkOn keeps
            // its phase.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds the text for sharing one track. Title "Song", artist "Band", no album and year "1999"
     * gives "Song (Band, 1999)"; with showUrl() true the URL follows after a space. With no title
     * the URL alone is used, a null item gives an empty string, and the result is always wrapped
     * by the listening_to format.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of artist, album and year is
                // non-empty, and commas go only between parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.showUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                // Without a title the URL stands in; if that is also empty the text stays empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Handles playback broadcasts from the audio service. Every broadcast is ignored unless the
     * bound service is playing a playlist matching this one, so an unbound service or playback of
     * another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio213865.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev674155.app689954.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.STATE");
                intent.getIntExtra("com.mivorio.dev674155.app689954.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlayerState name; valueOf throws on a missing
                // or unknown value.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateValue);
                switch (state) {
                    // A new track is starting: show its title, switch to the pause button, stop
                    // blinking and rewind the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked unless it already shows the no_track message,
                    // so that message survives a stop.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (Audio213865.this.statusText != null &&
                                !Audio213865.this.statusText.equals(Audio213865.this.getString(R.string.no_track))) {
                            Audio213865.this.setTrackTitle("");
                        }
                        break;
                    // updateSeekBar sets max and position from the service and schedules
                    // progressUpdater for the once-a-second refresh.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused: the play button shows and the current time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change rebinds the rows from the playlist.
                RecyclerView.Adapter adapter = Audio213865.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev674155.app689954.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio213865.this.seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev674155.app689954.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    Audio213865.this.setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev674155.app689954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio213865.this.getString(R.string.no_track);
                } else if (Audio213865.this.audioService != null &&
                        Audio213865.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        Audio213865.this.statusText != null &&
                        !Audio213865.this.statusText.equals(Audio213865.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio213865.this.setTrackTitle(text);
            } else if ("com.mivorio.dev674155.app689954.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes the AudioCacheService out of the ServiceBinder and switches it to the file name
     * "Audio213865_cache.dat"; the binder must be a ServiceBinder or the cast throws.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio213865_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache of the lost connection is dropped.
            audioCache = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev674155.app689954.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev674155.app689954.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results for this screen: LOADED and EXPANDED replace the
     * shown playlist, NOT_LOADED starts an expansion, ERROR may stop the refresh spinner, and
     * SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service is bound and
                // either has no playlist or one matching the old playlist. The same test after
                // replacement would compare against the new list.
                boolean serviceUsesPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                /* Preserve currently set shuffle and repeat modes */
                Playlist.RepeatMode originalRepeat = Audio213865.this.getRepeatMode();
                Playlist.ShuffleMode originalShuffle = Audio213865.this.getShuffleMode();

                // The manager keeps its result in a static slot; a null result leaves everything
                // as it was.
                Playlist newPlaylist = Audio213865_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Modes come from preferences, not from the loaded file, so the user's last
                    // choice wins.
                    playlist.repeatMode = originalRepeat;
                    playlist.shuffleMode = originalShuffle;
                    // syncServicePlaylist runs first so the new list carries the service's current
                    // index and player state before the view, indicators and saved file are built
                    // from it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Only the loaded case saves here; the expansion request already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    // A service that was using the old list, or had none, is moved to the new one
                    // at start index 0.
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The seek bar and blinking are refreshed because the playlist object changed
                    // under them.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                /* Preserve currently set shuffle and repeat modes */
                Playlist.RepeatMode originalRepeat = Audio213865.this.getRepeatMode();
                Playlist.ShuffleMode originalShuffle = Audio213865.this.getShuffleMode();

                Playlist newPlaylist = Audio213865_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = originalRepeat;
                    playlist.shuffleMode = originalShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshButton();
            } else if (!"com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
                    // has an effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps this screen and the audio service in step once bound. An empty service gets this
     * playlist without autostart; a matching service playlist replaces the local one and the
     * adapter is pointed at it, so both share one object; otherwise the service keeps playing its
     * own list. playOnConnect then starts track 0.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // Resumes the blink when the service was already paused on connect.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                if (playOnConnect) {
                    playTrackAt(0);
                    playOnConnect = false;
                }
            }
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its old reference and bindRequested stays
        // true, so onStart will not bind again until onStop resets both.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Brings the service playlist in line with a newly loaded playlist and hands the
     * new playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepare();
                if (!playingPlaylist.isEqualTo(playlist)) {
                    if (!playingPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int playingIndex = playingPlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.isSame(playingPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        /* Invalid index or different current item, need to search */
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingIndex = newPlaylist.indexOf(currentItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // Reached when the service list is equal or matches; the new list takes over the
                // service's player state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Compares by matches(), not identity; false when the service is not bound or no playlist
     * exists yet.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * True only when the cache service is connected, the URL is non-empty and the file at the
     * service's local path exists.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getLocalPath(url)).exists();
    }

    /**
     * False for a null URL and for the one URL remembered after a failed lookup.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other
     * type throws IllegalArgumentException, so startSetRingtone must only be given these three.
     */
    private String getSoundTypeName(int soundType) {
        String name = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, trackIndex is valid, the
     * track is not live and, for ringtones only, that the device has a phone radio; each failed
     * check shows its own long toast. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the sound type.
     */
    private void startSetRingtone(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev674155.app689954.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev674155.app689954.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev674155.app689954.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            this.getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts playback of one row. The playlist index is set first so both the adapter and the
     * service see it. The item comes through the adapter, so an index it returns no item for sends
     * nothing. The service gets this playlist without autostart and a play intent carrying the
     * index; when not yet bound the same intent is used to bind.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev674155.app689954.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Forgetting the title view makes the next updateSeekBar write the service's track
            // title, since it sets the title only while this field is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // bindRequested keeps onStart from binding a second time before the connection
                // callback arrives.
                bindService(playIntent, this.playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Called from the info task callbacks. The loader and pending item are cleared at once so a
     * later save does not restart the lookup, and the dialog work is posted to the handler.
     * showingTrackInfo is set before showDialog(2) because onPrepareDialog fills the view only
     * while it is true.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackInfo info) {
        // Only the shared TrackInfo.empty() instance counts as no data, since it is compared by
        // identity, and only a live stream has a station status. Item title "Radio" with song
        // title "Hit" gives "Radio", a blank line, then "Hit".
        if (info != null && info != TrackInfo.empty() && item.source.isLive()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // For a live stream with data the station block has five lines: online or offline,
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            // Non-live tracks and empty or null info get only the item title and no station block,
            // which hides that section in dialog 2.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year come from a file's tags; without them their sections stay hidden.
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        // The description always comes from the playlist item, not from the fetched info.
        trackInfoDescription = item.description;
    }

    /** Blanks the track info before new values are filled in. */
    void clearTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /** New track info text starts scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** The lookup is over: no loader to cancel and no pending item to restore. */
    void endTrackInfoLookup() {
        trackInfoLoader = null;
        pendingTrackItem = null;
    }

    /**
     * Negative indexes are ignored; any other index plays that row.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its group id as the action and its item id as the track index, which
     * onContextItemSelected reads back. No playlist or an invalid index leaves the menu empty; a
     * null item still gets the sound and share entries but no track info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in startSetRingtone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item ids are track indexes and group ids are actions, as set in onCreateContextMenu. A long
     * press on row 4 followed by the notification entry arrives as group 2 and id 4, giving
     * checkStoragePermission(2, 4) when settings may already be written, or
     * requestWriteSettingsPermission(2, 4) first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        /* Group ids are the ones used when the track context menu is built */
        switch (item.getGroupId()) {
            // Groups 1 to 3 run the same chain: system write-settings permission on API 23 and up,
            // then the storage permission, then startSetRingtone; the feature flag is checked here
            // as well.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Shares the track's listening text as plain text through ACTION_SEND; an empty text
            // falls back to the app name.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            String text = Audio213865.this.getListeningText(selected);
                            if (text.length() == 0) {
                                text = Audio213865.this.getString(R.string.listening_to,
                                        AppInfo.getAppName(this, fallbackTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Remembers the track and shows progress dialog 3; onPrepareDialog(3) then starts the
            // lookup that ends in showTrackInfo.
            case 6:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        boolean isLive = selected.source.isLive();
                        pendingTrackItem = selected;
                        showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 differ only in the last download argument and the AUTOPLAY extra.
            // Live and non-downloadable tracks are skipped, and without a connected cache service
            // the request goes out as a DOWNLOAD intent that starts AudioCacheService.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() &&
                            !selected.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(selected.url, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev674155.app689954.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI", selected.url);
                            intent.putExtra("com.mivorio.dev674155.app689954.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() &&
                            !selected.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(selected.url, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev674155.app689954.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI", selected.url);
                            intent.putExtra("com.mivorio.dev674155.app689954.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a connected cache service; there is no intent path here.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.url);
                    }
                }
                break;
            // Groups 14 and 15 both start the chosen track.
            case 14:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop (groups 16 and 17) are sent only when the service is playing
                    // this playlist and the track is the current one, so they never act on
                    // playback of another playlist.
                    if (isPlayingCurrentPlaylist() && playlist.isCurrent(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (isPlayingCurrentPlaylist() && playlist.isCurrent(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Rewinds one track: if it is the current track of this playlist in the service, the
            // player seeks to 0 as well; the cache progress for the track's URI is set to 0
            // whenever the cache service is connected. The rows are redrawn only if something
            // changed, so with no cache service and another track nothing happens.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refreshNeeded = false;
                    if (isPlayingCurrentPlaylist() && playlist.isCurrent(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        refreshNeeded = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                            refreshNeeded = true;
                        }
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the track's cached file through the bound service, or by starting
            // AudioCacheService with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selected.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev674155.app689954.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI", selected.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports the selection as handled, even when a flag or a missing
        // playlist stopped the action.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio213865_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Dispatches the control buttons by view id. Play does nothing until the service is bound; it
     * hands over this playlist and starts at its current index, or 0 without a playlist. Pause and
     * stop also need the bound service.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev674155.app689954.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.mivorio.dev674155.app689954.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = Audio213865.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = Audio213865.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = Audio213865.this.getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Audio213865.this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    Audio213865.this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = Audio213865.this.getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        Audio213865.this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        Audio213865.this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        Audio213865.this.setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the system write settings screen
        if (requestCode == 50) {
            // With the permission granted, the stored group and track index continue into the
            // storage check; without it both are reset, ending the flow. Other request codes only
            // reach super.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wires up the controls and the list, restores the track info and refresh state, then gets a
     * playlist: an expandable one is requested from the playlist manager unless it is already
     * busy, and a plain one is built at once from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio213865_activity_title);

        // The music controls live in a ViewStub that is inflated here once; the buttons and views
        // found later by id exist only after this.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given in the inflated layout.
            stub.setInflatedId(View.NO_ID);
            View viewInflated = stub.inflate();
            if (viewInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // A button may already be cached, so each is looked up only if null and gets this activity
        // as click listener.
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
        ImageButton image = (ImageButton) findViewById(R.id.prev);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.next);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setOnClickListener(this);
        }

        boolean restoringTrackInfo;
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to its content do not change its own
        // size.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Keys must match those written in onSaveInstanceState, including "LastBad7Html" and
        // "GettingTrackInfo".
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup is being restored when dialog 2 was open or dialog 3 was still fetching.
            restoringTrackInfo = this.showingTrackInfo || pendingTrackItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown again at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        playOnConnect = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the playlist later.
        if (!Audio213865_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio213865_track_types, R.array.Audio213865_track_files);
            if (playlistExpandable) {
                // Expandable playlists get the refresh action and are loaded from the saved JSON;
                // DateUtils.DAY_IN_MILLIS is 86,400,000 ms.
                needRefreshAction = true;
                // 0 is passed instead of one day while a track info dialog is being restored.
                loadPlaylistIfStale((!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L));
            } else {
                // A plain playlist is built synchronously from the four resource arrays with the
                // same cache key and modes that expandPlaylist uses, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                /* Provide a sub-directory and a key for caching */
                expander.cacheKey = "Audio213865/playlist_689954_674155_213865";
                expander = expander.withTracks(this, R.array.Audio213865_track_files, R.array.Audio213865_track_titles, R.array.Audio213865_track_descriptions, R.array.Audio213865_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = Audio213865.this.getShuffleMode();
                expander.repeatMode = Audio213865.this.getRepeatMode();
                expander.ownerClass = this.getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is worked out here;
            // after recreation the saved values stay. A running expansion shows the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio213865_track_types,
                        R.array.Audio213865_track_files);
            }
            if (Audio213865_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 means no vibrant colour, so the tint comes from the theme.
        applyToolbarTint(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while info loads; cancelling it stops a running
     * loader with interruption and removes the dialog. Dialog 2 shows the info view; OK and cancel
     * both clear showingTrackInfo so it is not restored after recreation. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // A new info view is inflated each time the dialog is created; onPrepareDialog
                // fills it on every show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced into the action bar or removed; the refresh item is kept only when
     * needRefreshAction is set, and a spinner asked for earlier is shown now that the item exists.
     * Without the refresh item refreshMenuItem is null, so showing and hiding the spinner touch no
     * menu item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs after onSaveInstanceState, so clearing the pending item here does not affect the saved
     * state.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Stop needs the bound service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Share text is the service's track title (unless it is the no_track text) plus the
            // URL when showUrl() allows, else the listening text of the local current item, else
            // the app name. A service track "Song" with a shown URL gives the listening_to text
            // for "Song", a space and the URL.
            case R.id.share:
                String listeningTo = "";
                String title;
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.showUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += current.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppInfo.getAppName(this, fallbackTitleRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                break;
            // The scroll position is saved before the expansion so refreshPlaylistView can restore
            // it when the new list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Shuffle items, and repeat items when there is no playlist, leave handled false, so
            // super also receives them; repeat modes are only applied with a playlist.
            case R.id.shuffle_mode_on:
                Audio213865.this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                Audio213865.this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Audio213865.this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Audio213865.this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Audio213865.this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * The list scroll position, player state and current index are written to this activity's
     * preferences on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.configChanging = false;
    }

    /**
     * Fills dialog 2 from the stored strings, or starts the lookup for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled while dialog 2 is not meant to be showing or its view has not
                // been inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                View root = trackInfoView;
                TextView text;
                View heading;
                View line;

                text = (TextView)root.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title falls back to track_has_no_title; each later section hides
                    // its heading, line and text when its value is null or empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = root.findViewById(R.id.artist_heading);
                line = root.findViewById(R.id.artist_line);
                text = (TextView)root.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = root.findViewById(R.id.album_heading);
                line = root.findViewById(R.id.album_line);
                text = (TextView)root.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = root.findViewById(R.id.year_heading);
                line = root.findViewById(R.id.year_line);
                text = (TextView)root.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = root.findViewById(R.id.shoutcast_heading);
                line = root.findViewById(R.id.shoutcast_line);
                text = (TextView)root.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = root.findViewById(R.id.description_heading);
                line = root.findViewById(R.id.description_line);
                text = (TextView)root.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved scroll is applied only when there is a description; it is
                        // posted so it runs after the new text is laid out.
                        final ScrollView scrollView = (ScrollView) root.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                break;
            // Starts the lookup for pendingTrackItem. A live stream is queried by URL unless
            // isNewHtml refuses it, in which case empty info is shown straight away; an asset is
            // read through a file descriptor and any other track through its URL. With no pending
            // item the progress dialog is removed, posted because it is being prepared right now.
            case 3:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewHtml(item.url)) {
                            this.pendingTrackItem = item;
                            TrackInfoStreamTask.StreamInfoCallback listener = new TrackInfoStreamTask.StreamInfoCallback() {
                                @Override
                                public void onResult(TrackInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    /* Remember the failing address so it is not queried again */
                                    lastBadHtml = item.url;
                                    showTrackInfo(item, TrackInfo.empty());
                                }
                            };
                            TrackInfoStreamTask fetchTask = new TrackInfoStreamTask(listener);
                            trackInfoLoader = fetchTask;
                            fetchTask.execute(new String[] { item.url });
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        this.pendingTrackItem = item;
                        InfoCallback listener = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null result takes the error path.
                                if (info != null) showTrackInfo(item, info); else onError(null);
                            }

                            // Errors only remove the progress dialog; no info dialog appears.
                            public void onError(Exception err) {
                                Audio213865.this.trackInfoLoader = null;
                                Audio213865.this.pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            TrackInfoAssetTask assetTask = new TrackInfoAssetTask(listener);
                            trackInfoLoader = assetTask;
                            try {
                                String file = item.url;
                                // A restored dialog can come before the playlist has loaded again.
                                if (playlist == null) throw new IOException("No playlist yet");
                                String folder = playlist.folder;
                                // The playlist folder prefixes the asset path: folder "music" and
                                // URL "a.mp3" open "music/a.mp3". openFd throws IOException for an
                                // asset it cannot open, which lands in the catch below.
                                if (folder != null && !"".equals(folder)) {
                                    file = folder + "/" + file;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                this.pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            TrackInfoUrlTask urlTask = new TrackInfoUrlTask(listener);
                            trackInfoLoader = urlTask;
                            urlTask.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu items that match the modes read from preferences, so the menu shows the
     * stored choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        MenuItem subItem;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = Audio213865.this.getShuffleMode();
                subItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode mode = Audio213865.this.getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from checkStoragePermission. Any result, granted or not and for
     * any code, resets both pending values at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex carries the track index stored by
                    // checkStoragePermission; the request code decides the sound type.
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh here. An EXPANDED status is expanded again, and a
        // SAVED one is reloaded with a one-day limit.
        if (this.playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio213865_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The scroll position is taken from the live view only
     * while dialog 2 is showing; otherwise no scroll value is written and onCreate reads the
     * default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View root = trackInfoView;
            View v = root.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type and, unless a bind is active or pending, binds the audio service. Each
     * receiver is created and registered only when its field is null; onStop unregisters and nulls
     * them, so each start registers each receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev674155.app689954.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev674155.app689954.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app689954.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev674155.app689954.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev674155.app689954.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev674155.app689954.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev674155.app689954.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                // Not exported: only this app's player reaches these controls.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    registerReceiver(this.audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                else
                    registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app689954.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674155.app689954.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, then unbinds and unregisters what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio213865_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also when only bindRequested is set covers a bind whose connection callback
        // has not arrived yet.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playlistConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping seekBar also stops progressUpdater, which reschedules itself only while seekBar
        // is non-null; both views are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshButton();
    }

    /**
     * A dominant colour of -1 leaves the control background alone; the vibrant colour, or -1 for
     * the theme, sets the tints.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int vibrantColor) {
        if (dominantColor != -1) {
            this.toolbarColor = dominantColor;
            LinearLayout musicView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicView != null) {
                musicView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the first fully visible row as "listIndex", using 0 when none is fully visible (-1),
     * plus the player state name and current index; refreshPlaylistView scrolls back to listIndex.
     * commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Counts a device as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; without a
     * TelephonyManager it answers true.
     */
    private boolean hasPhoneService() {
        boolean phoneEnabled = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            phoneEnabled = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return phoneEnabled;
    }

    /**
     * WRITE_SETTINGS needs a runtime grant only from API 23; earlier versions always pass.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

    private void checkStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        // pendingTrackIndex receives the track index here. The request code (1
        // ringtone, 2 notification, 3 alarm) is what selects the sound type.
        // onRequestPermissionsResult and onActivityResult pass this index back into
        // startSetRingtone.
        pendingTrackIndex = trackIndex;
        // Without the storage permission, a rationale dialog comes first when the system suggests
        // one and its OK starts the request; otherwise the request starts at once. The request
        // code is the menu group, so onRequestPermissionsResult maps it back to a sound type.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when OK is pressed, after the
                                        // dialog; it still holds this call's requestCode.
                                        ActivityCompat.requestPermissions(Audio213865.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // With the permission already held, the action runs at once and the pending values are
            // reset; codes other than 1 to 3 do nothing.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * trackIndex comes from onContextItemSelected. Agreeing opens the
     * system WRITE_SETTINGS screen for this package with request code 50, and onActivityResult
     * continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String msg = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent modifyIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings page for this app's own
                        // package.
                        modifyIntent.setData(Uri.parse("package:com.mivorio.dev674155.app689954"));
                        startActivityForResult(modifyIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showPermissionDialog(msg, listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One handler serves both buttons and tells them apart by the which argument; back or touching
     * outside goes to cancelHandler.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler)
    {
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Applies a shuffle mode everywhere: the local playlist is shuffled or unshuffled, the service
     * playlist gets the mode, the rows are redrawn, the indicator updated, the mode stored as
     * "PLAYLIST_MODE" and a toast shown only for a non-empty message, which menu calls do not
     * pass.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            } else {
                playlist.unshuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            boolean needsShuffle = (mode == Playlist.ShuffleMode.SHUFFLE);
            if (needsShuffle) {
                // The service list is shuffled only when it does not match the local one; after
                // onServiceConnected they can be the same object, which has just been shuffled
                // above.
                boolean different = (playlist != null ? !servicePlaylist.matches(playlist) : true);
                if (different) {
                    servicePlaylist.shuffle();
                }
            } else {
                servicePlaylist.unshuffle();
            }
        }
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = Audio213865.this.getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            Audio213865.this.showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current image and only applies the active tint; SEQUENTIAL and any other
     * mode reset the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, updates the indicator and stores
     * it as "REPEAT_MODE"; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = Audio213865.this.getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            Audio213865.this.showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
     * ending with the inactive tint for OFF and the active tint for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators follow the modes stored in preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The stored "REPEAT_MODE" preference wins, defaulting to OFF when nothing is stored; the
     * playlist, the service and finally OFF are consulted only when no preferences object comes
     * back. valueOf throws if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rules for shuffle under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the maximum age it may have;
     * playlistReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that follows.
     */
    private void loadPlaylistIfStale(long maxAgeMilliSecs) {
        Intent playlistIntent = new Intent("com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.action.LOAD",
                null, this, Audio213865_PlaylistManager.class);

        playlistIntent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME", "Audio213865_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(playlistIntent);
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.action.SAVE",
                null, this, Audio213865_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME", "Audio213865_playlist.json");
        // The playlist is placed in the manager's static slot before the SAVE intent goes out, so
        // it is there when the manager handles the request.
        Audio213865_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Seeds the manager with an expander-built playlist carrying the cache key, modes and owner
     * class but built without withTracks; the four track arrays travel as resource ids in the
     * intent instead. The manager saves after expanding, and the spinner shows until EXPANDED,
     * ERROR_EXPANDING or onStop hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app689954.Audio213865.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio213865_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        /* Provide a sub-directory and a key for caching */
        expander.cacheKey = "Audio213865/playlist_689954_674155_213865";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = Audio213865.this.getShuffleMode();
        expander.repeatMode = Audio213865.this.getRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio213865_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILES_RES_ID", R.array.Audio213865_track_files);
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio213865_track_titles);
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio213865_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio213865_track_types);
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME", "Audio213865_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
     * saved by savePlaylistState. With playOnConnect set and the service bound, track 0 starts
     * when the service is stopped, or paused on another playlist; the flag is cleared either way.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio213865);
                playlistView.setAdapter(adapter);
            } else {
                TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playOnConnect && playlist != null && audioService != null) {
                boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !playingCurrentPlaylist)) {
                    playTrackAt(0);
                }
                playOnConnect = false;
            }
        }
    }

    /**
     * The active tint is the vibrant colour, or for -1 the toolbar theme's primary text colour;
     * the inactive tint is the theme's secondary text colour derived from it, or equal to it
     * without a toolbar theme. Play, pause, prev, next and both times get the active tint; the
     * shuffle and repeat indicators get the inactive one until their mode indicators are updated.
     */
    private void applyToolbarTint(int vibrantColor) {
        if (vibrantColor == -1) {
            int res = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (res != 0) {
                activeTintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, res));
            }
        } else {
            activeTintColor = vibrantColor;
        }
        inactiveTintColor = activeTintColor;
        int res = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (res != 0) {
            inactiveTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, res), activeTintColor);
        }

        // Music controls
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeTintColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeTintColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeTintColor);
        }
    }

    /**
     * The text is stored in statusText before the view is checked, so it is saved and compared
     * even when the view is missing; the view is looked up once and cached.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Like the title, the time views are looked up once and cached; onStop does not drop these
     * two.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Replaces the refresh icon with the indeterminate progress layout and clears the pending
     * flag.
     */
    private void showRefreshButton() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            showRefreshProgress = false;
        } else {
            /* Menu not created yet; show progress once it is */
            showRefreshProgress = true;
        }
    }

    /**
     * Removing the action view brings back the refresh icon; the pending flag is cleared even
     * without a menu item.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        showRefreshProgress = false;
    }

    /**
     * Does nothing while the time view has not been looked up; otherwise stops the cycle and
     * leaves the time visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks up the seek bar if needed and shows position zero with "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Polls the service once a second while it plays: a position of -1 is passed to the seek bar
     * as is but shown as "0:00". It stops rescheduling when playback stops, the service is gone or
     * onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int time = audioService.getPosition();
                if (time != -1) {
                    seekBar.setProgress(time);
                    Audio213865.this.setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    seekBar.setProgress(time);
                    Audio213865.this.setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * The pause button shows only while playing this screen's playlist; otherwise the play button
     * shows, so with the service playing another screen's list the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentPlaylist = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike the other views the seek bar is looked up on every call. It is enabled only when the
     * service is playing this playlist: max becomes the duration, position and times are shown, a
     * -1 position or duration shows "0:00", and polling starts while playing. The title is set
     * only while the title view is not cached.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && this.isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        Audio213865.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        Audio213865.this.setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        Audio213865.this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        Audio213865.this.setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek, so progress set by the code itself does not
                            // loop back into seekTo; the time text follows the thumb.
                            if (fromUser && audioService != null) {
                                if (Audio213865.this.isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                Audio213865.this.setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * Shows a toast with given text if text is not empty.
     *
     * @param text The text to be shown.
     */
    private void showToast(String text) {
        // One Toast object is reused, so a new message replaces the one showing instead of
        // queueing behind it.
        if(text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Brings the cache state of the playlist items in line with the files on storage
     * and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio213865 activity;

        /**
         * Runs off the main thread and reads the activity's playlist and services directly; the
         * loops check isCancelled so the cancel in onStop ends a pass early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both CachePrefs flags are read once and apply to every item of the pass.
                boolean storageAvailable = CachePrefs.isEnabled();
                boolean downloadAllowed = CachePrefs.isResumeQueuedEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list the items are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A complete entry is marked incomplete when storageAvailable is
                                // false or its file is gone.
                                if (cacheItem.complete && !(storageAvailable && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setComplete(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads of downloadable, non-live items are restarted
                                // when downloadAllowed is set; an entry marked PLAYING or
                                // STREAMING that is not the current track of this playlist is set
                                // to STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves it as it
                            // is.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).complete
                                    && !(storageAvailable && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            // The Boolean tells onPostExecute whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows are redrawn only for an uncancelled pass that changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
