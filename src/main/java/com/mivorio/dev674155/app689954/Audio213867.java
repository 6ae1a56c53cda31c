/*
 * Runs a player screen for one playlist. The list comes from Audio213867_PlaylistManager, which
 * this screen asks by intent to load a saved file, to expand the list from string arrays or to
 * save it; its answers arrive through PlaylistManagerReceiver and the manager's static
 * current-playlist slot. AudioService, bound in onStart, plays the list, and its broadcasts of
 * state, position, now-playing text and errors drive the buttons, seek bar and title line through
 * AudioServiceReceiver. Shuffle and repeat modes live in shared preferences and are copied into
 * both this list and the service's. A context menu starts a track info lookup in a task that
 * reports back through showTrackInfo, and the dialog and any pending lookup survive recreation
 * through the saved instance state.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The playlist screen of tones, a live stream and a podcast: Audio213867_PlaylistManager loads,
 * expands and saves its list, AudioService plays it, and the track info of a row is looked up
 * with Audio213867StreamInfoListener (stream status), Audio213867InfoListener (file tags),
 * Audio213867EmptyInfoTask (no lookup) and Audio213867ToastTask (lookup failed).
 */
public class Audio213867 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackContextMenuListener {
    /**
     * Prefix of every action, extra and broadcast name this screen sends to AudioService or
     * filters from it.
     */
    private static final String PREFIX = "com.mivorio.dev674155.app689954.";
    /**
     * Prefix of the playlist manager's actions and broadcasts, as in MANAGER + "action.LOAD" or
     * MANAGER + "broadcast.PLAYLIST_LOADED".
     */
    private static final String MANAGER = PREFIX + "Audio213867.PlaylistManager.";
    /**
     * Prefix of the manager's intent extras, such as FILENAME, MAX_AGE_MILLISECS and the array
     * resource ids.
     */
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
    /**
     * Sent with every load, save and expand request, so all three act on the same stored playlist.
     */
    private static final String PLAYLIST_FILE = "Audio213867_playlist.json";
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the key material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * After onServiceConnected this can be the very instance the service holds, so cursor moves
     * made here then act on the service's list as well.
     */
    private Playlist playlist;
    /**
     * Its adapter is created on the first refreshPlaylistView; until then getAdapter() returns
     * null, which setShuffleMode checks for.
     */
    protected RecyclerView playlistView;
    /**
     * Used both to scroll back to the stored row and to record the first fully visible row under
     * listIndex.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again on every updateSeekBar and null before the first such call, which is why the
     * receiver and progressUpdater check it.
     */
    private SeekBar seekBar;
    /**
     * Also the view the blinker hides and shows while playback is paused.
     */
    private TextView currentTimeView;
    /**
     * Null until onCreateOptionsMenu runs, and always null when the playlist is not expandable;
     * starting and stopping the spinner both check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreate asks the manager to load or builds the list in place, and whether
     * onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Read by onCreateOptionsMenu to keep or remove the refresh item; onCreate sets it equal to
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu starts it
     * and startRefreshAnimation clears it.
     */
    private boolean showRefreshProgress;
    /**
     * True from bindService until onStop, so a second onStart before the connection arrives does
     * not bind twice.
     */
    private boolean bindRequested;
    /**
     * Cleared by onServiceDisconnected and onStop; together with bindRequested it decides whether
     * onStop unbinds.
     */
    private boolean serviceBound;
    /**
     * The visibility the next blinker tick applies: true shows the time, false hides it, and each
     * tick flips it.
     */
    private boolean blinkOn;
    /**
     * Last text put in the title line, kept even without a view; saved with the instance state and
     * compared with no_track when playback stops.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, created on first use.
     */
    private Toast toast;
    /**
     * Tint of the control buttons, the time and title texts, and a mode indicator that is on;
     * onToolbarSwatchReady replaces it.
     */
    private int activeTintColor = 0xdfffffff;
    /**
     * Tint of a mode indicator that is off.
     */
    private int inactiveTintColor = 0xdfffffff;

    /**
     * Set in onServiceConnected and cleared in onDestroy; clicks and broadcasts can arrive before
     * the connection, so callers check it for null first.
     */
    private AudioService audioService;
    /**
     * Non-null only while registered, so onStart registers it once and onStop unregisters it once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Non-null only while registered, on the same pattern as audioServiceReceiver.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * there.
     */
    final Handler handler = new Handler();

    /**
     * Content of dialog 2, inflated in onCreateDialog; null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info, saved and restored so a recreated dialog opens at the same
     * place.
     */
    int trackInfoScrollY;
    /**
     * These fields are saved and restored with the instance state and shown by onPrepareDialog(2),
     * where a null or empty field hides its section; showTrackInfo blanks them all, then sets
     * title, comment and description.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    /** The stream's status, shown in the dialog's stream section; blank for files. */
    String trackInfoComment;
    String trackInfoDescription;
    /**
     * Guards onPrepareDialog(2), so the view is filled only while the info is meant to be on
     * screen; it is saved with the instance state.
     */
    boolean trackInfoVisible;
    /**
     * The item whose info is being looked up; it is parcelled into the saved state, so a recreated
     * screen starts the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so that onDestroy and the progress dialog's cancel can stop
     * it; endTrackInfoLookup forgets it.
     */
    TrackInfoTask trackInfoLoader;
    /** The stream address whose status page failed last; it is not asked again. */
    volatile String lastBadHtml;

    /* Toggles the current time display while playback is paused */
    private final BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Before onCreate has looked up the time view, a tick changes nothing, not even
            // blinkOn.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Maps the service's broadcasts onto the controls: STATE_CHANGED sets the buttons, seek bar
     * and blinking; POSITION_CHANGED moves the bar and the time; NOW_PLAYING_TEXT_CHANGED and
     * ERROR set the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Playback of another screen's playlist does not drive these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(action)) {
                // valueOf throws for a missing extra or a name that is not an
                // AudioService.PlayerState constant.
                switch (AudioService.PlayerState.valueOf(intent.getStringExtra(PREFIX + "extra.STATE"))) {
                    case Preparing:
                        // A new track is starting: its title shows, pause replaces play, and the
                        // bar and time go back to zero.
                        setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        resetSeekBar();
                        break;
                    case Playing:
                        // updateSeekBar reads duration and position, enables seeking and starts
                        // the once-a-second progress loop.
                        updateSeekBar();
                        stopBlinking();
                        break;
                    case Paused:
                        // Play shows again and the elapsed time blinks until a Preparing, Playing
                        // or Stopped broadcast stops it.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                    // Any unlisted state is treated as Stopped. The title is blanked unless it is
                    // null or already reads no_track, so that message stays.
                    default:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                playlistView.getAdapter().notifyDataSetChanged();
            } else if ((PREFIX + "broadcast.POSITION_CHANGED").equals(action)) {
                // The position defaults to 0 when the extra is missing, and it drives both the bar
                // and the time label.
                int position = intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                }
                setCurrentTimeText(TimeFormatter.format(position));
            } else if ((PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track rather than a blank title.
                setTrackTitle(text == null || text.length() == 0 ? getString(R.string.no_track) : text);
            } else if ((PREFIX + "broadcast.ERROR").equals(action)) {
                String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                // An error without a message leaves the title as it was.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * A loaded list is shown and saved again; a load that found nothing starts an expansion; an
     * expanded list is shown and stops the spinner; an expansion error only stops the spinner.
     * PLAYLIST_SAVED is registered but not acted on.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // The playlist travels through the manager's static slot, not through the intent.
                // takePlaylist returns false when the slot is empty, and then nothing is saved.
                if (takePlaylist(Audio213867_PlaylistManager.getCurrentPlaylist())) {
                    // Saving again keeps the file fresh; EXPAND saves by itself.
                    savePlaylist();
                    updateSeekBar();
                }
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist, or a stale one: it is built again from the arrays.
                expandPlaylist();
            } else if ((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // The returned flag is ignored here, so the spinner stops even when the slot is
                // empty.
                takePlaylist(Audio213867_PlaylistManager.getCurrentPlaylist());
                stopRefreshAnimation();
            } else if ((MANAGER + "broadcast.ERROR").equals(action)
                    && PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                // Reached only for ERROR with status ERROR_EXPANDING; errors with any other status
                // leave the spinner running.
                stopRefreshAnimation();
            }
        }
    }

    /**
     * Receives the bound AudioService, then brings the service's playlist, the seek bar, blinking
     * and the mode indicators in line with this screen.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the reference the binder holds, not through the
            // binder itself.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null) {
                // An idle service takes this playlist; one that holds it lends this screen its
                // instance, so the service's index and state show in the list. Another screen's
                // playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    ((TrackListAdapter) playlistView.getAdapter()).setPlaylist(playlist);
                }
                // Resetting the start index and switching autostart off also happens when the
                // service keeps another screen's playlist, as long as this screen has one.
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
            }
            // Runs after the playlist swap, because the seek bar is enabled only when the service
            // plays this very playlist.
            updateSeekBar();
            // Paused playback of this playlist shows the blinking time from the moment of
            // connection, without waiting for a broadcast.
            if (isPlayingCurrentPlaylist() && audioService.isPaused()) {
                startBlinking();
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /** Shows a loaded or expanded playlist with the stored modes; false when there is none. */
    private boolean takePlaylist(Playlist newPlaylist) {
        if (newPlaylist == null) {
            return false;
        }
        // The stored modes override whatever the loaded or built list carried, so the list agrees
        // with the indicators and menu checks.
        newPlaylist.repeatMode = getRepeatMode();
        newPlaylist.shuffleMode = getShuffleMode();
        playlist = newPlaylist;
        // Syncing first gives newPlaylist the service's current index and player state, which the
        // view drawn next then shows.
        syncServicePlaylist(newPlaylist);
        refreshPlaylistView();
        updateModeIndicators();
        return true;
    }

    /**
     * Hands a new copy of this screen's playlist to a service that plays it, keeping the playing
     * track current and the player state. A service playing another playlist keeps it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null) {
            return;
        }
        // A missing or empty service playlist simply takes the new one; a non-empty one is
        // replaced only when it matches.
        Playlist playing = audioService.getPlaylist();
        if (playing != null && playing.size() > 0) {
            if (!playing.matches(newPlaylist)) {
                return;
            }
            Playlist.prepare();
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
                // When indexOf(current) gives -1, the row with the same URL is taken instead;
                // whatever indexOfUrl returns is passed on unchanged.
                int index = newPlaylist.indexOf(current);
                newPlaylist.setCurrentIndex(index != -1 ? index : newPlaylist.indexOfUrl(current.url));
            }
            newPlaylist.playerState = audioService.getPlayerState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * The gate used by the broadcasts, the seek bar, prev and next, and the pause button: true
     * only with a service, a playlist and a match.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /** Moves this playlist's cursor, hands the playlist to the service and plays the track at index. */
    private void playTrackAt(int index) {
        // Does nothing when getItem returns null for the index, for example on an empty list.
        if (playlist == null || playlist.getItem(index) == null || audioService == null) {
            return;
        }
        // The cursor moves before the hand-over, so the service receives a list that already
        // points at the chosen track.
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        // The index also travels in the play intent as TRACK_INDEX.
        startAudioAction(audioService.getPlayAction(), index);
        updateSeekBar();
    }

    /** Sends an action to the service; a play action carries the track index. */
    private void startAudioAction(String action, int trackIndex) {
        // An explicit intent to AudioService whose action string is one the service itself
        // supplies.
        Intent intent = new Intent(action, null, this, AudioService.class);
        // This compares against the service's play action, so audioService must be set; every
        // caller in this class checks it first.
        if (action.equals(audioService.getPlayAction())) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
            // Player type 0 goes with every play, the same value the bind intent in onStart
            // carries.
            intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        }
        // Delivered as a start command, not a binder call, so the action reaches the service's
        // intent handling.
        startService(intent);
    }

    /**
     * Shows the track info once a lookup answered: for a live stream the song on air follows the
     * title and the status goes into the comment. TrackInfo.empty() means nothing was found. This
     * comes from task callbacks, so the dialogs switch on the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Cleared before the post, so a cancel that comes in meanwhile finds no loader to cancel.
        endTrackInfoLookup();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog 3 goes first, then every field is blanked so nothing from an
                // earlier track remains.
                removeDialog(3);
                clearTrackInfo();
                trackInfoTitle = item.title;
                // Stream status is used only for a live source with a real answer; a null or empty
                // answer, or any other source, sets only title and description.
                if (info != null && info != TrackInfo.empty() && item.source.isLive()) {
                    String newline = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        // For example, item "Radio" with song "Tune" gives "Radio", then a blank
                        // line, then "Tune".
                        trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                    }
                    // Five lines: online or offline, depending on whether online is non-zero, then
                    // the listener counts, the peak, the maximum and the bitrate.
                    trackInfoComment = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newline + getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackInfoDescription = item.description;
                resetTrackInfoScroll();
                trackInfoVisible = true;
                showDialog(2);
            }
        });
    }

    /** Blanks the track info before new values are filled in. */
    void clearTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoGenre = trackInfoComment = trackInfoDescription = "";
    }

    /** New track info starts scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** The lookup is over: no loader to cancel and no pending item to restore. */
    void endTrackInfoLookup() {
        trackInfoLoader = null;
        pendingTrackItem = null;
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes are dropped here, before playTrackAt sees them.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // The group id carries the action (6 track info, 4 share) and the item id the track.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist index set in onCreateContextMenu; with no playlist or no
        // item there, the superclass handles the selection.
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 4:
                share(getListeningText(item));
                return true;
            case 6:
                // onPrepareDialog(3) starts the lookup of the pending item.
                pendingTrackItem = item;
                showDialog(3);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * The title, then artist, album and year in parentheses, then the link: "Song (Band, 1999)
     * http://…". Without a title only the link. Wrapped in listening_to.
     */
    private String getListeningText(AudioItem item) {
        // Starts as the URL, or as empty without one, which is also the text that remains when the
        // title is missing.
        String text = item.url != null ? item.url : "";
        if (item.title != null && item.title.length() > 0) {
            StringBuilder details = new StringBuilder();
            // For example, artist "Band", an empty album and year "1999" give "Band, 1999"; null
            // and empty details are skipped with no stray comma.
            for (String detail : new String[] {item.artist, item.album, item.year}) {
                if (detail != null && detail.length() > 0) {
                    details.append(details.length() > 0 ? ", " : "").append(detail);
                }
            }
            // The URL is appended only when item.showUrl() allows it; otherwise the text ends with
            // the title or the parenthesised details.
            text = item.title + (details.length() > 0 ? " (" + details + ")" : "") + (item.showUrl() ? " " + item.url : "");
        }
        return getString(R.string.listening_to, text);
    }

    private void share(String text) {
        // A plain-text ACTION_SEND, so the system offers the apps that accept shared text.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio213867_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Asks the shared checker, with the key material, whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Play and pause need the service; without it those taps do nothing.
        if (id == R.id.play && audioService != null) {
            // Resumes this playlist at its current track; without one nothing plays.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // The index sent is this list's cursor, not the service's, so play resumes where this
            // screen points.
            startAudioAction(audioService.getPlayAction(), playlist != null ? playlist.getCurrentIndex() : 0);
        } else if (id == R.id.pause && audioService != null) {
            // -1 because only play actions carry a track index.
            startAudioAction(audioService.getPauseAction(), -1);
        } else if (id == R.id.prev || id == R.id.next) {
            // When the service plays another playlist or none, only this list's cursor moves.
            if (isPlayingCurrentPlaylist()) {
                startAudioAction(id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction(), -1);
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                playlistView.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // A tap flips between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio213867_activity_title);

        // The controls are inflated into the stub before any of their views are looked up below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id given in the inflated layout.
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }
        // This activity is the one listener for all six controls; onClick tells them apart by id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        currentTimeView = (TextView) findViewById(R.id.time_current);
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // True when the screen returns with the track info showing or a lookup pending.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            trackInfoVisible = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = trackInfoVisible || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoGenre = savedInstanceState.getString("TrackInfoGenre");
            trackInfoComment = savedInstanceState.getString("TrackInfoComment");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title line is restored only when one was saved; otherwise the layout's own text
            // stays.
            if (savedInstanceState.getString("StatusText") != null) {
                setTrackTitle(savedInstanceState.getString("StatusText"));
            }
        }
        // Decided from the track types and files arrays.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio213867_track_types, R.array.Audio213867_track_files);
        needRefreshAction = playlistExpandable;
        // No second load or expand starts while the manager is busy; its result arrives through
        // PlaylistManagerReceiver.
        if (Audio213867_PlaylistManager.isLoadingOrExpanding(this)) {
            if (Audio213867_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else if (playlistExpandable) {
            // One day, or 0 while a track info dialog is being restored.
            loadPlaylist(restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
        } else {
            // Without expandable entries, the list is built here from the arrays in one step, with
            // no manager round-trip and no saved file.
            playlist = newExpander().withTracks(this, R.array.Audio213867_track_files, R.array.Audio213867_track_titles,
                    R.array.Audio213867_track_descriptions, R.array.Audio213867_track_types).build();
            refreshPlaylistView();
        }
        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the start action and the
            // player type travel in the bind intent.
            Intent startIntent = new Intent(PREFIX + "audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
                filter.addAction(PREFIX + "broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Not exported: only this app's player reaches these controls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(MANAGER + "broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }
        // Syncs the seek bar again, because position and state broadcasts were not received while
        // the screen was stopped.
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here records the row even when the screen is only covered, before onStop runs.
        saveListPosition();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No save while the manager is still saving or expanding; an expansion asked to save by
        // itself.
        if (playlistExpandable && !Audio213867_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Unbinds even when the connection has not yet arrived, because the bind request itself
        // has to be undone.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Without the receivers, no broadcast reaches a stopped screen; onStart registers them
        // again.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The spinner has to stop here, since the unregistered receiver can no longer get
        // PLAYLIST_EXPANDED to stop it.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running lookup is cancelled with interruption allowed; endTrackInfoLookup then forgets
        // it along with the pending item.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
        }
        endTrackInfoLookup();
        // The blinker stops and the service reference is dropped along with the screen.
        blinker.stop();
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is kept only while a lookup runs, so dialog 3 restarts it.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Kept so that a recreated screen still skips the stream address that failed.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoVisible);
        // The offset is read from the live view only while the dialog shows; otherwise none is
        // saved, and restoring gives 0.
        if (trackInfoVisible && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoGenre", trackInfoGenre);
        outState.putString("TrackInfoComment", trackInfoComment);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved so onCreate can show the title line before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            // The progress shown while the track info is looked up; cancelling it stops the lookup.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoLoader != null) {
                        trackInfoLoader.cancel(true);
                    }
                    endTrackInfoLookup();
                    // removeDialog drops the managed dialog, so it is not restored along with the
                    // activity.
                    removeDialog(3);
                }
            });
            return progress;
        } else if (id == 2) {
            // Closing the track info either way keeps it from coming back after recreation.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Wraps trackInfoView, which is kept in a field because onPrepareDialog fills it on
            // every showing.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackInfoVisible = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoVisible = false;
                        }
                    })
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && trackInfoVisible && trackInfoView != null) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty or null title shows track_has_no_title instead.
            title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, trackInfoGenre);
            // trackInfoComment, the stream status, fills the section whose ids carry the name
            // shoutcast.
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoComment);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // The year section is not part of this screen's info.
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted so the scroll runs after layout, when the scroll view has measured its
            // content.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == 3) {
            // Every showing of dialog 3, including one restored after recreation, starts a lookup
            // of the pending item.
            lookUpTrackInfo(pendingTrackItem);
        }
    }

    /** A section of the track info dialog shows only when its text is not empty. */
    private void showSection(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        // The text is set even for a hidden section, so a null clears any old value.
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Starts the lookup for the track info dialog: a live stream's status page unless it failed
     * last time, else an asset's or a file's tags. Without an item the progress just closes.
     */
    private void lookUpTrackInfo(AudioItem item) {
        if (item == null) {
            // Posted rather than called directly, because this runs inside onPrepareDialog while
            // dialog 3 is being shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                }
            });
        } else if (item.source.isLive()) {
            // A stream without a URL, or with the URL that failed last, gets the empty-info task
            // posted instead of a status page request.
            if (item.url != null && !item.url.equals(lastBadHtml)) {
                TrackInfoStreamTask task = new TrackInfoStreamTask(new Audio213867StreamInfoListener(this, item));
                trackInfoLoader = task;
                task.execute(item.url);
            } else {
                handler.post(new Audio213867EmptyInfoTask(this, item));
            }
        } else if (item.isAsset()) {
            try {
                // A restored dialog can come before the playlist has loaded again.
                if (playlist == null) throw new IOException("No playlist yet");
                // For example, folder "audio" and url "a.mp3" give "audio/a.mp3"; a null or empty
                // folder leaves "a.mp3".
                String file = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
                TrackInfoAssetTask task = new TrackInfoAssetTask(new Audio213867InfoListener(this, item));
                // openFd throws IOException for a missing asset, which lands in the catch and
                // posts the toast task.
                task.execute(getAssets().openFd(file));
                trackInfoLoader = task;
            } catch (IOException e) {
                endTrackInfoLookup();
                handler.post(new Audio213867ToastTask(this));
            }
        } else {
            // Any other item has its tags read from its URL.
            TrackInfoUrlTask task = new TrackInfoUrlTask(new Audio213867InfoListener(this, item));
            trackInfoLoader = task;
            task.execute(item.url);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // Share always sits in the toolbar, with its icon set here.
        MenuItem shareItem = menu.findItem(R.id.share);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
        // The refresh item exists only for expandable playlists; a spinner asked for before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the entries of the stored modes each time the menu opens.
        MenuItem item = menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        // A null result, for a menu without that entry, is skipped.
        if (item != null) {
            item.setChecked(true);
        }
        Playlist.RepeatMode repeat = getRepeatMode();
        // ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all, and anything
        // else checks repeat_mode_off.
        item = menu.findItem(repeat == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeat == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
        if (item != null) {
            item.setChecked(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as an action, just as play and pause do.
                    startAudioAction(audioService.getStopAction(), -1);
                }
                return true;
            case R.id.share:
                // The service's track while it has one, else this list's current track, else the
                // app's name.
                String text = "";
                // For example, title "Song" with a URL that may be shown gives
                // listening_to("Song"), a space and the URL; a no_track title gives the URL alone.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.showUrl()) {
                        text += (text.length() > 0 ? " " : "") + current.url;
                    }
                } else if (playlist != null && playlist.getCurrentItem() != null) {
                    text = getListeningText(playlist.getCurrentItem());
                }
                // An empty text falls back to the app's name wrapped in listening_to.
                share(text.length() > 0 ? text : getString(R.string.listening_to, AppInfo.getAppName(this, -1)));
                return true;
            case R.id.refresh:
                // The row is saved first, so the list drawn after expansion scrolls back to it.
                saveListPosition();
                expandPlaylist();
                return true;
            case R.id.shuffle_mode_on:
                // Menu choices pass no message, so no toast shows for them.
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
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int vibrantColor) {
        // -1 means no colour: the controls keep their background and take the toolbar theme's tint.
        if (dominantColor != -1) {
            ((LinearLayout) findViewById(R.id.music_controls)).setBackgroundColor(dominantColor);
        }
        // 0 means no toolbar theme was resolved; the active tint then stays as it was unless a
        // vibrant colour came.
        int res = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (vibrantColor != -1) {
            activeTintColor = vibrantColor;
        } else if (res != 0) {
            activeTintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, res));
        }
        // Without a toolbar theme, the inactive tint equals the active one, and only the repeat
        // image still tells its modes apart.
        inactiveTintColor = res != 0
                ? ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, res), activeTintColor) : activeTintColor;
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ((ImageView) findViewById(id)).setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            ((TextView) findViewById(id)).setTextColor(activeTintColor);
        }
        // The indicators are redrawn with the new tints.
        updateModeIndicators();
    }

    /** Applies the mode to this playlist and the service's, keeps it under PLAYLIST_MODE and toasts message if any. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            } else {
                playlist.unshuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // A matching service list is left alone here; only a different one gets the same mode
        // applied to it.
        if (servicePlaylist != null && !servicePlaylist.matches(playlist)) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            } else {
                servicePlaylist.unshuffle();
            }
        }
        // Stored so that later loads, expansions, indicators and menu checks all read the new
        // mode.
        getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE).edit().putString("PLAYLIST_MODE", mode.name()).commit();
        // The adapter does not exist yet when a mode is chosen before the list arrives.
        if (playlistView.getAdapter() != null) {
            playlistView.getAdapter().notifyDataSetChanged();
        }
        updateModeIndicators();
        showToast(message);
    }

    /** Applies the mode to the service and this playlist, keeps it under REPEAT_MODE and toasts message if any. */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service is told through its own setter, whichever playlist it holds, unlike
            // shuffle.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
        updateModeIndicators();
        showToast(message);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name goes through valueOf, with SEQUENTIAL as the default when none was
        // stored.
        return Playlist.ShuffleMode.valueOf(getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name goes through valueOf, with OFF as the default when none was stored.
        return Playlist.RepeatMode.valueOf(getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /** Shuffle and repeat show their mode by image and by the active or inactive tint. */
    private void updateModeIndicators() {
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        shuffle.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? activeTintColor : inactiveTintColor, PorterDuff.Mode.SRC_IN);
        Playlist.RepeatMode repeat = getRepeatMode();
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        // The repeat-one image shows only for ONE_TRACK; OFF and ALL_TRACKS share the plain image
        // and differ only by tint.
        repeatIndicator.setImageResource(repeat == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeatIndicator.setColorFilter(repeat == Playlist.RepeatMode.OFF ? inactiveTintColor : activeTintColor, PorterDuff.Mode.SRC_IN);
    }

    /** One toast is reused, so quick messages replace each other; nothing shows for an empty text. */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.show();
        }
    }

    /** An expander of this screen's playlist with its cache key and the stored modes. */
    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        /* Provide a sub-directory and a key for caching */
        expander.cacheKey = "Audio213867/playlist_689954_674155_213867";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The owner is recorded as this activity's runtime class name.
        expander.ownerClass = getClass().getName();
        return expander;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to read PLAYLIST_FILE, with maxAgeMillis as MAX_AGE_MILLISECS; the
        // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio213867_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(MANAGER + "action.SAVE", null, this, Audio213867_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // The list is put in the manager's static slot before the intent starts, because the
        // intent carries only the file name.
        Audio213867_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** The manager builds the playlist again from the arrays, fetching the podcast, and saves it. */
    private void expandPlaylist() {
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(), Audio213867_PlaylistManager.class);
        // The slot gets a new list from the expander, with its cache key and stored modes, while
        // the array ids and the file name travel in the intent.
        Audio213867_PlaylistManager.setCurrentPlaylist(newExpander().build());
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio213867_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio213867_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio213867_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio213867_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if (playlistView.getAdapter() == null) {
            // The first call creates the adapter, with this activity as context and as both
            // listeners; later calls only swap its playlist.
            playlistView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio213867));
        } else {
            ((TrackListAdapter) playlistView.getAdapter()).setPlaylist(playlist);
        }
        // Back to the first row that was fully visible when the screen was left.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }

    private void saveListPosition() {
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
        // example on an empty list, and max turns that into 0.
        int firstVisible = Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0);
        // getPreferences is this activity's own file, separate from the AudioActivity preferences
        // that hold the modes.
        getPreferences(MODE_PRIVATE).edit().putInt("listIndex", firstVisible).commit();
    }

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // The refresh item's action view becomes the indeterminate progress layout.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            showRefreshProgress = false;
        } else {
            /* Menu not created yet; show progress once it is */
            showRefreshProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // A null action view brings back the item's plain icon.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        showRefreshProgress = false;
    }

    private void setTrackTitle(String text) {
        // Kept even without a view: the receivers compare against it and it is saved.
        statusText = text;
        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void startBlinking() {
        blinker.start();
    }

    private void stopBlinking() {
        blinker.stop();
        // The time is left visible, because blinking may have stopped while it was hidden.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The label is set to "0:00" directly rather than through TimeFormatter.
        setCurrentTimeText("0:00");
    }

    /** Pause shows only while the service plays this playlist; play shows otherwise. */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = playing && isPlayingCurrentPlaylist();
        findViewById(R.id.play).setVisibility(playingThis ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playingThis ? View.VISIBLE : View.GONE);
    }

    /* Follows the playing position once a second while the service plays */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // Negative positions show as 0 on both the bar and the label.
                seekBar.setProgress(Math.max(position, 0));
                setCurrentTimeText(TimeFormatter.format(Math.max(position, 0)));
                // Reposts itself only while playing, so a pause ends the loop until updateSeekBar
                // starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Brings the seek bar, times, title and buttons in line with the service. Seeking is possible
     * only while the service plays this playlist; the bar's maximum is the track's duration.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            int duration = audioService.getDuration();
            int position = audioService.getPosition();
            // For example, a duration of -1 gives a maximum of 0 and a total label of
            // TimeFormatter.format(0).
            seekBar.setMax(Math.max(duration, 0));
            seekBar.setProgress(Math.max(position, 0));
            setCurrentTimeText(TimeFormatter.format(Math.max(position, 0)));
            ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(Math.max(duration, 0)));
            setTrackTitle(audioService.getTrackTitle());
            // Any earlier loop is removed first, so repeated calls leave at most one loop running.
            seekBar.removeCallbacks(progressUpdater);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // Each call installs a new listener in place of the old one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only the user's drags seek; the time label follows them.
                if (fromUser && isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // The buttons follow isPlaying here, and updatePlayPauseButtons requires this playlist
        // once more.
        updatePlayPauseButtons(audioService.isPlaying());
    }
}
