/*
 * Drives a playlist screen: it loads or builds its Playlist, lists it in a RecyclerView, and
 * mirrors and controls playback in a bound AudioService. Loading and expanding are sent to the
 * playlist manager as service intents, and their results come back as broadcasts; service state
 * arrives through a second receiver. Both receivers and the binding exist only between onStart and
 * onStop. Track info follows a fixed order: a context choice stores pendingTrackItem and shows the
 * progress dialog, preparing that dialog starts a lookup task, and the result fills the info
 * fields and shows the info dialog. When the service already holds a matching list, this screen
 * adopts the service's Playlist object, so both then work on one instance.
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
import android.content.res.AssetFileDescriptor;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The audio playlist screen 213866: its tracks come from the Audio213866_track_* arrays, built
 * (and, for feeds, expanded) by Audio213866_PlaylistManager, and play through AudioService.
 */
public class Audio213866 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackContextMenuListener {
    /**
     * File name handed to the manager on every load, save and expand, so all three work on the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio213866_playlist.json";
    /**
     * Cache key given to each expander this screen builds.
     */
    private static final String PLAYLIST_KEY = "Audio213866/playlist_689954_674155_213866";
    /**
     * Prefix of the manager's actions and broadcasts; the receiver filter and the outgoing intents
     * must use the same strings.
     */
    private static final String MANAGER = "com.mivorio.dev674155.app689954.Audio213866.PlaylistManager";
    private static final String EXTRA = "com.mivorio.dev674155.app689954.PlaylistManager.extra.";
    /**
     * Prefix of the service's actions, broadcasts and extras, and of the preferences file that
     * holds the shuffle and repeat modes.
     */
    private static final String AUDIO = "com.mivorio.dev674155.app689954.";
    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Null until the manager delivers a playlist or onCreate builds one; every method that reads
     * it checks for null first.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private MenuItem refreshMenuItem;
    /**
     * Set once in onCreate; it picks the load-or-expand path and decides whether the refresh menu
     * item exists.
     */
    private boolean playlistExpandable;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed.
     */
    private boolean showRefreshProgress;
    /**
     * The last text shown as the track title, kept so onCreate can put it back after recreation.
     */
    private String statusText;
    private Toast toast;
    /**
     * Both tints start at the same value and only differ once onToolbarSwatchReady has run.
     */
    private int activeTintColor = 0xdfffffff;
    private int inactiveTintColor = 0xdfffffff;
    /**
     * bindRequested turns true as soon as bindService is called, and serviceBound only when the
     * connection arrives; onStop unbinds if either is set.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Runs track info runnables later on the thread that created the activity.
     */
    private final Handler handler = new Handler();
    private boolean blinkOn = false;

    private View trackInfoView;
    /**
     * The track info fields below feed the info dialog and are saved and restored with the
     * instance state.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoUrl;
    /**
     * True while the info dialog has content to show; onPrepareDialog refills dialog 2 only when
     * this is set, and closing the dialog clears it.
     */
    boolean trackInfoReady;
    /** The stream address whose status page failed last; it is not asked again. */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched; it is saved with the instance state, so a restored
     * progress dialog starts its lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoLoader;

    /* Toggles the current time display while playback is paused */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                // blinkOn starts false, so the first tick hides the time and the second shows it
                // again, and so on while the blinker runs.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Mirrors service broadcasts into the controls; it is registered in onStart and unregistered
     * in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Playback of another screen's playlist does not drive these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ((AUDIO + "broadcast.STATE_CHANGED").equals(action)) {
                // The STATE extra must hold the exact name of a PlayerState, because valueOf
                // accepts nothing else.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(intent.getStringExtra(AUDIO + "extra.STATE"));
                // The blinker stops on every state change and the time is made visible, so a stop
                // that lands mid-blink never leaves the time hidden.
                blinker.stop();
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                if (state == AudioService.PlayerState.Paused) {
                    blinker.start();
                } else if (state == AudioService.PlayerState.Stopped) {
                    seekBar.setProgress(0);
                    currentTimeView.setText("0:00");
                }
                // Swaps play and pause and reloads duration and position for the new state.
                updateSeekBar();
                playlistView.getAdapter().notifyDataSetChanged();
            } else if ((AUDIO + "broadcast.POSITION_CHANGED").equals(action)) {
                // The position is in the same units as the seek bar's maximum, which updateSeekBar
                // sets from the service's duration.
                int position = intent.getIntExtra(AUDIO + "extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                currentTimeView.setText(TimeFormatter.format(position));
            } else if ((AUDIO + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(AUDIO + "extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track rather than a blank title.
                setTrackTitle(text == null || text.length() == 0 ? getString(R.string.no_track) : text);
            } else if ((AUDIO + "broadcast.ERROR").equals(action)) {
                String errorText = intent.getStringExtra(AUDIO + "extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles the manager's results for the requests made by loadPlaylist and
            // expandPlaylist.
            if ((MANAGER + ".broadcast.PLAYLIST_LOADED").equals(action)) {
                showPlaylist(Audio213866_PlaylistManager.getPlaylist());
            } else if ((MANAGER + ".broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist, or a stale one: it is built again from the arrays.
                expandPlaylist();
            } else if ((MANAGER + ".broadcast.PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(Audio213866_PlaylistManager.getPlaylist());
                stopRefreshAnimation();
            } else if ((MANAGER + ".broadcast.ERROR").equals(action)
                    && PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                stopRefreshAnimation();
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance, which lets this screen call
            // it directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null) {
                // An idle service takes this playlist; one that already holds it is followed.
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // As in playTrackAt, auto start is turned off before the playlist is handed
                    // over.
                    audioService.setAutoStart(false);
                    audioService.setPlaylist(playlist);
                } else if (playlist.matches(audioPlaylist)) {
                    // Adopts the service's instance, so track changes made by the service show in
                    // this list.
                    playlist = audioPlaylist;
                    ((TrackListAdapter) playlistView.getAdapter()).setPlaylist(playlist);
                }
            }
            // A connection made while this playlist is paused starts the blinking that a pause
            // broadcast would otherwise have started.
            if (isPlayingCurrentPlaylist() && audioService.isPaused()) {
                blinker.start();
            }
            updateSeekBar();
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Takes a playlist from the manager with the stored shuffle and repeat modes. A service that
     * plays the same playlist gets the new one, pointing at the track it is playing.
     */
    private void showPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        // The stored modes override any modes the delivered playlist carried.
        newPlaylist.repeatMode = getRepeatMode();
        newPlaylist.shuffleMode = getShuffleMode();
        Playlist playing = (audioService != null ? audioService.getPlaylist() : null);
        // The swap happens only when the service plays a matching list held in a different object;
        // when it is the same object, there is nothing to swap.
        if (playing != null && playing.matches(newPlaylist) && playing != newPlaylist) {
            // Keeps the service on the track it is playing; the index is applied only if that
            // track exists in the new list.
            int index = newPlaylist.indexOf(audioService.getCurrentItem());
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrentIndex(index);
            }
            audioService.setPlaylist(newPlaylist);
        }
        // This screen takes the new list whether or not the service was updated.
        playlist = newPlaylist;
        refreshPlaylistView();
        updateModeIndicators();
        updateSeekBar();
    }

    private boolean isPlayingCurrentPlaylist() {
        // False while the service is unbound or before a playlist exists; the controls, seek bar
        // and broadcasts all act only when this is true.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /** False for a null URL and for the stream address whose status page failed last. */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The title, then artist, album and year in parentheses where known, then the link of a web
     * track, wrapped in listening_to; only the link when there is no title.
     */
    private String getListeningText(AudioItem item) {
        String text = (item.title != null ? item.title : "");
        if (text.length() > 0) {
            // Joins the non-empty artist, album and year with commas, e.g. title Song, artist A,
            // no album, year 1999 gives Song (A, 1999).
            StringBuilder details = new StringBuilder();
            for (String part : new String[] {item.artist, item.album, item.year}) {
                if (part != null && part.length() > 0) {
                    details.append(details.length() > 0 ? ", " : "").append(part);
                }
            }
            if (details.length() > 0) {
                text += " (" + details + ")";
            }
            if (item.showUrl()) {
                text += " " + item.url;
            }
        } else if (item.url != null) {
            // A track with no title is described by its URL alone, or by an empty string when it
            // has no URL either.
            text = item.url;
        }
        return getString(R.string.listening_to, text);
    }

    private void share(AudioItem item) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // With no item to share, the text names the app instead; -1 makes AppInfo use the
        // application label.
        intent.putExtra(Intent.EXTRA_TEXT, item != null ? getListeningText(item)
                : getString(R.string.listening_to, AppInfo.getAppName(this, -1)));
        startActivity(intent);
    }

    /**
     * Hands the whole playlist to the service and plays the track at index. Nothing plays while
     * the service is not bound or the index is outside the playlist.
     */
    private void playTrackAt(int index) {
        if (audioService == null || playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The index is set on the playlist before it is handed over, and it is also sent as
        // TRACK_INDEX in the play intent.
        playlist.setCurrentIndex(index);
        audioService.setAutoStart(false);
        audioService.setPlaylist(playlist);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra(AUDIO + "extra.TRACK_INDEX", index);
        // The same PLAYER_TYPE value as the bind intent in onStart.
        playIntent.putExtra(AUDIO + "extra.PLAYER_TYPE", 0);
        startService(playIntent);
    }

    /** Sends a pause, stop, prev or next action to the bound service. */
    private void sendToService(String action) {
        // Callers must make sure audioService is set; every call site checks it directly or
        // through isPlayingCurrentPlaylist.
        startService(new Intent(action, null, this, audioService.getClass()));
    }

    /**
     * Shows a stream's status from its SHOUTcast page (TrackLoadCallback): the song it plays under
     * the title and the station status as the comment. Artist, album and year stay blank.
     */
    static void showTrackInfo(Audio213866 activity, AudioItem item, TrackInfo info) {
        // Closes the progress dialog before the result is shown.
        activity.removeDialog(3);
        // The fields are blanked first, so nothing from an earlier lookup carries over into this
        // one.
        clearTrackInfo(activity);
        String newline = System.getProperty("line.separator");
        activity.infoTitle = item.title;
        // A null result or the shared empty instance leaves only the item title; the check against
        // empty() is by identity.
        if (info != null && info != TrackInfo.empty()) {
            if (info.getSongTitle().length() > 0) {
                // Title Radio with song X becomes Radio, a blank line, then X.
                activity.infoTitle = item.title + newline + newline + info.getSongTitle();
            }
            activity.infoComment = (info.online != 0 ? activity.getString(R.string.metadata_status_online)
                    : activity.getString(R.string.metadata_status_offline))
                    + newline + activity.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newline + activity.getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newline + activity.getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newline + activity.getString(R.string.metadata_bitrate, info.bitrate);
        }
        activity.infoUrl = item.url;
        // This fills the dialog's view only when dialog 2 was built before; on the first showing,
        // onPrepareDialog fills it because trackInfoReady is set next.
        updateTrackInfoText(activity);
        activity.trackInfoReady = true;
        // Clearing pendingTrackItem here stops a recreated activity from starting the lookup
        // again.
        endTrackInfoLookup(activity);
        activity.showDialog(2);
    }

    /** Blanks the track info before new values are filled in. */
    static void clearTrackInfo(Audio213866 activity) {
        activity.infoTitle = activity.infoArtist = activity.infoAlbum = activity.infoYear = "";
        activity.infoComment = activity.infoUrl = "";
    }

    /** The lookup is over: no loader to cancel and no pending item to restore. */
    static void endTrackInfoLookup(Audio213866 activity) {
        activity.trackInfoLoader = null;
        activity.pendingTrackItem = null;
    }

    /**
     * Puts the track info into the dialog's view once it exists. Empty sections are hidden; the
     * comment goes in the stream section and the description of the track at infoUrl in the last.
     */
    static void updateTrackInfoText(Audio213866 activity) {
        View root = activity.trackInfoView;
        // The view exists only after onCreateDialog has built dialog 2, so an earlier call changes
        // nothing.
        if (root == null) {
            return;
        }
        ((TextView) root.findViewById(R.id.title_text)).setText(activity.infoTitle != null && activity.infoTitle.length() > 0
                ? activity.infoTitle : activity.getString(R.string.track_has_no_title));
        showSection(root, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.infoArtist);
        showSection(root, R.id.album_heading, R.id.album_line, R.id.album_text, activity.infoAlbum);
        showSection(root, R.id.year_heading, R.id.year_line, R.id.year_text, activity.infoYear);
        showSection(root, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.infoComment);
        Playlist playlist = activity.playlist;
        // The description is looked up in the playlist by infoUrl each time, so it needs no field
        // of its own in the saved state.
        AudioItem item = playlist != null ? playlist.getItem(playlist.indexOfUrl(activity.infoUrl)) : null;
        showSection(root, R.id.description_heading, R.id.description_line, R.id.description_text,
                item != null ? item.description : null);
        // The view is reused between showings, so it is scrolled back to the top each time.
        root.scrollTo(0, 0);
    }

    /**
     * A null or empty text hides the heading, the line and the text view together; any other text
     * shows all three.
     */
    private static void showSection(View root, int headingId, int lineId, int textId, String text) {
        int visibility = (text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        root.findViewById(headingId).setVisibility(visibility);
        root.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) root.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    public final void onTrackSelected(int index) {
        // A negative index from the adapter is ignored.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // The item id carries the track index and the group id the action: 6 info, 4 share.
        AudioItem item = (playlist != null ? playlist.getItem(index) : null);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index stored by onCreateContextMenu.
        AudioItem selected = (playlist != null ? playlist.getItem(item.getItemId()) : null);
        if (selected == null) {
            // Menu items that belong to no track here go to the superclass.
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 4:
                share(selected);
                return true;
            case 6:
                // onPrepareDialog starts the lookup of pendingTrackItem behind the progress dialog.
                pendingTrackItem = selected;
                showDialog(3);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio213866_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            if (playlist != null) {
                // With no current track (index -1), play starts at the first track.
                playTrackAt(Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (id == R.id.pause && audioService != null) {
            sendToService(audioService.getPauseAction());
        } else if (id == R.id.prev || id == R.id.next) {
            // With the service on another playlist, only this list's cursor moves.
            if (isPlayingCurrentPlaylist()) {
                sendToService(id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction());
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
            // Any mode other than SEQUENTIAL counts as on, so a click turns shuffle off.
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
        setToolbarTitle(R.string.Audio213866_activity_title);

        // The play, pause, step and mode controls must exist after this, because the loop below
        // sets their listeners and would fail on a missing view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id given in the inflated layout.
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        currentTimeView = (TextView) findViewById(R.id.time_current);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek, and only within this playlist.
                if (fromUser && isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                    currentTimeView.setText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // The keys read here must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoComment = savedInstanceState.getString("TrackInfoComment");
            infoUrl = savedInstanceState.getString("TrackInfoUrl");
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once rather than waiting for the service to send it
            // again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }
        // Computed before the playlist decision below, and before onCreateOptionsMenu uses it.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio213866_track_types, R.array.Audio213866_track_files);
        // No second load or expand starts while the manager is busy; its result arrives through
        // PlaylistManagerReceiver.
        if (!Audio213866_PlaylistManager.isLoading(this)) {
            if (playlistExpandable) {
                // A saved playlist up to a day old (any age while track info is restored).
                loadPlaylist(trackInfoReady || pendingTrackItem != null ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A playlist that cannot be expanded is built here from the arrays, with no
                // manager and no broadcast.
                playlist = newExpander().withTracks(this, R.array.Audio213866_track_files, R.array.Audio213866_track_titles,
                        R.array.Audio213866_track_descriptions, R.array.Audio213866_track_types).build();
                refreshPlaylistView();
            }
        } else if (Audio213866_PlaylistManager.isExpanding(this)) {
            // The manager is expanding already, so only the spinner is shown; PLAYLIST_EXPANDED
            // will deliver the list.
            startRefreshAnimation();
        }
        // The volume keys on this screen adjust music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                // The progress shown while track info loads; cancelling it stops the lookup.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                        }
                        // The lookup state is ended and the dialog removed, so the next
                        // showDialog(3) builds a fresh one and prepares it again.
                        endTrackInfoLookup(Audio213866.this);
                        removeDialog(3);
                    }
                });
                return progress;
            case 2:
                // The inflated view is kept for updateTrackInfoText, which fills it on every
                // showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnCancelListener closed = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing by back or by touching outside clears the flag just as OK
                        // does, so a recreated activity does not refill the dialog.
                        trackInfoReady = false;
                    }
                };
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoReady = false;
                            }
                        })
                        .setOnCancelListener(closed)
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showing, including the dialogs the activity restores after recreation.
        if (id == 2 && trackInfoReady) {
            updateTrackInfoText(this);
        } else if (id == 3) {
            // Every showing of the progress dialog starts a lookup, so a restored dialog restarts
            // it for the saved pendingTrackItem.
            startTrackInfoLookup(pendingTrackItem);
        }
    }

    /**
     * A stream's status comes from its SHOUTcast page (TrackLoadCallback), a file's tags from the
     * asset or the web (InfoLoadCallback). A stream whose page failed before shows only what the
     * item knows (EmptyInfoRunnable); an asset that can't be opened gives TrackInfoErrorRunnable.
     */
    private void startTrackInfoLookup(final AudioItem item) {
        if (item == null) {
            // Without an item the error runnable is posted; the lookup never runs.
            handler.post(new TrackInfoErrorRunnable(this));
        } else if (item.source.isLive()) {
            // A stream whose status page failed last is not asked again; its info comes from the
            // item alone.
            if (isNewHtml(item.url)) {
                final TrackLoadCallback callback = new TrackLoadCallback(this, item);
                TrackInfoStreamTask task = new TrackInfoStreamTask(new TrackInfoStreamTask.StreamInfoCallback() {
                    @Override
                    public void onResult(TrackInfo result) {
                        callback.onResult(result);
                    }

                    @Override
                    public void onError(String url, int code) {
                        // The callback remembers the failing address, so it is not asked again.
                        callback.onError(url, code);
                        // The empty info runs right away inside onError, so the dialog still opens
                        // with the item's own text.
                        new EmptyInfoRunnable(Audio213866.this, item).run();
                    }
                });
                // Stored before execute, so a cancel of the progress dialog can reach the running
                // task.
                trackInfoLoader = task;
                task.execute(item.url);
            } else {
                handler.post(new EmptyInfoRunnable(this, item));
            }
        } else if (item.isAsset()) {
            TrackInfoAssetTask task = new TrackInfoAssetTask(new InfoLoadCallback(this, item));
            try {
                // A restored dialog can come before the playlist has loaded again.
                if (playlist == null) throw new IOException("No playlist yet");
                // Asset paths are relative to the playlist folder.
                AssetFileDescriptor asset = getAssets().openFd(playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.url : item.url);
                // The loader is stored only once the asset has opened, so the catch below has no
                // task to cancel.
                trackInfoLoader = task;
                task.execute(asset);
            } catch (IOException e) {
                // On failure, the lookup state is cleared and the error runnable is posted.
                endTrackInfoLookup(this);
                handler.post(new TrackInfoErrorRunnable(this));
            }
        } else {
            // Any other item is fetched from its URL, with the same callback as an asset.
            TrackInfoUrlTask task = new TrackInfoUrlTask(new InfoLoadCallback(this, item));
            trackInfoLoader = task;
            task.execute(item.url);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        menu.findItem(R.id.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The refresh item exists only for expandable playlists.
        if (playlistExpandable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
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
        // Marks the radio items that match the stored modes each time the menu opens.
        menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)
                .setChecked(true);
        Playlist.RepeatMode repeat = getRepeatMode();
        menu.findItem(repeat == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeat == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    sendToService(audioService.getStopAction());
                }
                return true;
            case R.id.share:
                // The service's track when it has one, else this list's current track.
                share(audioService != null && audioService.hasTrack() ? audioService.getCurrentItem()
                        : (playlist != null ? playlist.getCurrentItem() : null));
                return true;
            case R.id.refresh:
                // Scroll position and current track are saved first, then the list is rebuilt from
                // the arrays.
                savePlaylistState();
                expandPlaylist();
                return true;
            case R.id.shuffle_mode_on:
                // Menu choices pass no message, so they show no toast, unlike the indicator
                // clicks.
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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position, player state and current track to this screen's preferences.
        savePlaylistState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expanded playlist is expanded again, a saved one reloaded when older than a day.
        if (playlistExpandable) {
            PlaylistStatus status = Audio213866_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only while a lookup is pending; when it is absent, onCreate reads
        // null back.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The failed address is kept across recreation, so that stream's page is still skipped
        // afterwards.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoReady);
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoComment", infoComment);
        outState.putString("TrackInfoUrl", infoUrl);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // bindRequested turns true before the connection arrives, so a second onStart in between
        // does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent(AUDIO + "audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(AUDIO + "extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running yet.
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO + "broadcast.STATE_CHANGED");
            filter.addAction(AUDIO + "broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(AUDIO + "broadcast.POSITION_CHANGED");
            filter.addAction(AUDIO + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Not exported: only this app's player reaches these controls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(audioServiceReceiver, filter);
        }
        // The manager receiver is registered here as well, so manager results reach the screen
        // only while it is started.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(MANAGER + ".broadcast.PLAYLIST_LOADED");
            filter.addAction(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(MANAGER + ".broadcast.PLAYLIST_EXPANDED");
            filter.addAction(MANAGER + ".broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }
        // Before the service connects, this shows play and disables the seek bar.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No save is started while the manager is still saving.
        if (playlistExpandable && playlist != null && !Audio213866_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Covers a bind still waiting for its connection as well as a finished one.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            // The receivers are set to null, so the next onStart registers new ones.
            audioServiceReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the pause blink and the refresh spinner, because no broadcast arrives to end them
        // while the screen is stopped.
        blinker.stop();
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any running lookup is cancelled and the lookup state cleared, so no task keeps writing
        // to this activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
        }
        endTrackInfoLookup(this);
        // Drops the service reference, which onServiceDisconnected leaves in place.
        audioService = null;
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int vibrantColor) {
        // -1 means the toolbar swatch found no color, and the controls keep their background.
        if (dominantColor != -1) {
            ((LinearLayout) findViewById(R.id.music_controls)).setBackgroundColor(dominantColor);
        }
        // -1 takes the tints from the toolbar theme; shuffle and repeat show the inactive one when
        // they are off.
        int res = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        // With no vibrant color and no toolbar theme, the active tint keeps its current value and
        // the inactive tint becomes equal to it.
        if (vibrantColor != -1) {
            activeTintColor = vibrantColor;
        } else if (res != 0) {
            activeTintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, res));
        }
        inactiveTintColor = (res != 0 ? ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, res), activeTintColor)
                : activeTintColor);
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ((ImageView) findViewById(id)).setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            ((TextView) findViewById(id)).setTextColor(activeTintColor);
        }
        updateModeIndicators();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void savePlaylistState() {
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully shown; that is
        // stored as 0.
        editor.putInt("listIndex", Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0));
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes the preferences before returning.
        editor.commit();
    }

    private void setTrackTitle(String text) {
        // Stored for onSaveInstanceState, so the title survives recreation.
        statusText = text;
        ((TextView) findViewById(R.id.track_title)).setText(text);
    }

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            showRefreshProgress = false;
        } else {
            /* Menu not created yet; show progress once it is */
            showRefreshProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Also drops a pending request, so a menu created later shows no spinner.
        showRefreshProgress = false;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so quick successive messages replace each other.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Play shows unless the service plays this playlist; the seek bar works only then, with the
     * track's duration as its maximum.
     */
    private void updateSeekBar() {
        boolean current = isPlayingCurrentPlaylist();
        // audioService is only touched after current is true, because current is false while the
        // service is unbound.
        boolean playing = current && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        seekBar.setEnabled(current);
        if (current && audioService.hasTrack()) {
            int duration = audioService.getDuration();
            int position = audioService.getPosition();
            // A duration of -1 sets the maximum to 0, and the time labels then show 0:00.
            seekBar.setMax(Math.max(duration, 0));
            seekBar.setProgress(Math.max(position, 0));
            currentTimeView.setText(position != -1 ? TimeFormatter.format(position) : "0:00");
            ((TextView) findViewById(R.id.time_total)).setText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            // The title follows the service's track whenever it is refreshed here.
            setTrackTitle(audioService.getTrackTitle());
        }
    }

    /**
     * Applies the mode to this playlist and to the service's, stores it under PLAYLIST_MODE, and
     * toasts the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // This playlist is shuffled or restored to its order at once, not only when the
                // service next advances.
                playlist.shuffle();
            } else {
                playlist.unshuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            // The service's list may be a different object that matches this one, or a list from
            // another screen; it gets the same mode.
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when it is not the one shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && servicePlaylist != playlist) {
                servicePlaylist.shuffle();
            } else if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                servicePlaylist.unshuffle();
            }
        }
        // The stored mode is what getShuffleMode and newExpander read on every later call.
        getSharedPreferences(AUDIO + "AudioActivity", MODE_PRIVATE).edit().putString("PLAYLIST_MODE", mode.name()).commit();
        if (playlistView.getAdapter() != null) {
            // The adapter is null until the first playlist is shown, so rows redraw only once it
            // exists.
            playlistView.getAdapter().notifyDataSetChanged();
        }
        updateModeIndicators();
        showToast(message);
    }

    /** Sets the mode on the service and on this playlist, and stores it under REPEAT_MODE. */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service gets the mode through its own setter, while this list only has its field
            // set.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        getSharedPreferences(AUDIO + "AudioActivity", MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
        updateModeIndicators();
        showToast(message);
    }

    private void updateModeIndicators() {
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        shuffle.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? activeTintColor : inactiveTintColor,
                PorterDuff.Mode.SRC_IN);
        Playlist.RepeatMode repeat = getRepeatMode();
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        // ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ
        // only in tint.
        repeatIndicator.setImageResource(repeat == Playlist.RepeatMode.ONE_TRACK
                ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeatIndicator.setColorFilter(repeat == Playlist.RepeatMode.OFF ? inactiveTintColor : activeTintColor,
                PorterDuff.Mode.SRC_IN);
    }

    /** The stored repeat mode, shared by all audio screens; OFF when none is stored. */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored string always comes from mode.name(), which keeps valueOf working.
        return Playlist.RepeatMode.valueOf(getSharedPreferences(AUDIO + "AudioActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /** The stored shuffle mode, shared by all audio screens; SEQUENTIAL when none is stored. */
    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(getSharedPreferences(AUDIO + "AudioActivity", MODE_PRIVATE)
                .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        /* Provide a sub-directory and a key for caching */
        expander.cacheKey = PLAYLIST_KEY;
        // Expanders from this screen expand automatically and carry the current stored modes.
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The owner class name is recorded on every playlist that this expander builds.
        expander.ownerClass = getClass().getName();
        return expander;
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(MANAGER + ".action.LOAD", null, this, Audio213866_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
        // The manager compares the saved playlist's age with this limit; onCreate passes 0 to
        // accept a saved list of any age.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(MANAGER + ".action.SAVE", null, this, Audio213866_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
        // The manager saves the playlist handed to it through setPlaylist.
        Audio213866_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /** The manager builds the playlist from the arrays, fetching the feeds, and saves it. */
    private void expandPlaylist() {
        // The application context is used, so the manager's work is not tied to this activity.
        Intent intent = new Intent(MANAGER + ".action.EXPAND", null, getApplicationContext(), Audio213866_PlaylistManager.class);
        // An empty playlist carrying this screen's settings goes to the manager first, and the
        // manager fills it from the array ids below.
        Audio213866_PlaylistManager.setPlaylist(newExpander().build());
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio213866_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio213866_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio213866_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio213866_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
        // The manager saves the result, so a later loadPlaylist can find it.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if (playlistView.getAdapter() == null) {
            // The first call creates the adapter with this screen as its context and both
            // listeners; later calls only swap the list.
            playlistView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio213866));
        } else {
            ((TrackListAdapter) playlistView.getAdapter()).setPlaylist(playlist);
        }
        // Scrolls back to the first fully visible row saved by savePlaylistState.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }
}
