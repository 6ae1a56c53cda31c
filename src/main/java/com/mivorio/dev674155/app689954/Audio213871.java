/*
 * Runs a screen that lists a playlist's tracks in a RecyclerView and drives a bound AudioService
 * through intents for play, pause, stop, previous, next and track selection. The list comes either
 * straight from resource arrays or through Audio213871_PlaylistManager, whose load, expand and
 * save results return as broadcasts to PlaylistManagerReceiver; player events return to
 * AudioServiceReceiver and update the seek bar, times, title and buttons. onStart binds the
 * service and registers the receivers, onStop undoes both, and playlist is kept in step with the
 * service's own list. Shuffle and repeat modes live in shared preferences, and each row offers
 * sound settings, sharing, cache actions and a track-info dialog.
 */
package com.mivorio.dev674155.app689954;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.graphics.Color;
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
 * Acts as the click listener of the control strip and as both TrackListAdapter callbacks.
 * refreshTrackListAdapter passes this activity to the adapter for all three roles, so row taps
 * arrive in onTrackSelected and row context menus are built in onCreateContextMenu.
 */
public class Audio213871 extends MivorioActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackSelectListener,
        TrackListAdapter.TrackContextMenuListener {
    /**
     * Ids for the managed dialogs. showDialog with DIALOG_GETTING_TRACK_INFO shows a spinner and,
     * through onPrepareDialog, starts the lookup; showTrackInfo later removes the spinner and
     * opens DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Passed unchanged to AppInfo.getAppName by both share paths when they need fallback text.
     */
    int fallbackTitleArg = -1;

    /**
     * Last non-white gradient color from onToolbarSwatchReady, painted behind the music controls
     * strip.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText, restored in onCreate, and compared with the no_track string before the title is
     * blanked.
     */
    private String statusText;
    private boolean cacheBound;
    /**
     * Set and cleared by cacheConnection. While it is null, the download and delete context
     * actions start AudioCacheService with DOWNLOAD or DELETE intents instead, and cancel (group
     * 13) does nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop; onPostExecute checks isCancelled, so a cancelled run does
     * not repaint the rows.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Content view of the DIALOG_TRACK_INFO dialog, inflated anew each time onCreateDialog builds
     * that dialog. onPrepareDialog fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is saved from the open dialog and
     * reapplied after layout by onPrepareDialog; 0 shows the top.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of the track-info dialog. An empty or null value hides that section's
     * heading, divider and text. All of them are saved and restored with the instance state, so a
     * recreated dialog shows the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. Non-null means the spinner dialog is pending, so it is
     * saved as GettingTrackInfo; once cleared, a late stream result no longer opens the info
     * dialog.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task. The spinner's cancel listener and onDestroy cancel it, and the
     * listeners clear it when they finish.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose lookup returned a real result without a song title.
     * onPrepareDialog skips the network lookup for a stream with this URL and shows empty info
     * straight away.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays need the playlist manager. When true, the list is loaded from or
     * saved to Audio213871_playlist.json, onRestart asks the manager again, and the refresh action
     * is offered.
     */
    private boolean playlistExpandable;
    private static boolean firstLaunch = true;
    /**
     * When set, onServiceConnected plays track 0, and refreshTrackListAdapter does so when the
     * service is stopped or paused on another list; both clear it afterwards. onCreate starts each
     * instance with it cleared.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was still null. onCreateOptionsMenu applies
     * it once the menu exists, and it is saved as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh menu item. Without it, onCreateOptionsMenu removes the item and
     * refreshItem stays null, so showRefreshItem only records the request.
     */
    private boolean needRefreshAction;
    /**
     * One checker shared by all instances, asked by isParentReachable with "material".
     */
    private static ParentChecker themeChecker = new ParentChecker();
    /**
     * Request code and row index of a sound setting that is waiting for a permission: 1 ringtone,
     * 2 notification, 3 alarm, as mapped in requestStorageThenSet. -1 means none. A decline, a
     * cancel, a failed settings check and every permission result reset both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPosition = -1;
    /**
     * Player type read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and then reused, so each showToast call only sets new text on the same
     * Toast and shows it again.
     */
    private Toast toast = null;
    /**
     * Translucent white until applyToolbarColors runs. activeColor tints the controls and time
     * texts; inactiveColor tints the shuffle and repeat indicators in their off state.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel. It gates
     * onPrepareDialog's filling of the view and, when restored, makes onCreate load the saved
     * playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so every registration pairs with one
     * unregistration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the connection arrives and cleared only in onDestroy. After onStop unbinds, it
     * still holds the last instance, and the methods here test it for null rather than testing
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Playlist shown by this screen. After onServiceConnected or syncServicePlaylist it can be the
     * same object as the service's list, so changes to its index, modes or order then also reach
     * the service.
     */
    private Playlist playlist;
    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives. onStart binds only while both are false, and onStop unbinds when either is true,
     * then clears both, so the service is never bound twice at once.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Reconciles activity and service once bound: stores the service, refreshes the progress
     * strip, starts blinking for a paused player, shares the playlists, then repaints both
     * indicators from the stored modes rather than from either list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            Audio213871.this.serviceBound = true;
            updateProgressUi();
            // A paused player blinks the current time, as AudioServiceReceiver's Paused case does.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list or an empty one takes this screen's list, positioned at
                // start index 0, without starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A refresh that was waiting for the service starts track 0 now that the service
                // is held.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Audio213871.this.serviceBound = false;
        }
    };
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * Binds the cache service and selects the Audio213871_cache.dat store as soon as the
     * connection arrives; a disconnect drops both the service flag and the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            Audio213871.this.cacheBound = true;
            cacheService.switchCache("Audio213871_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Audio213871.this.cacheBound = false;
            // The cache is dropped together with the cache service connection.
            audioCache = null;
        }
    };
    private AudioCache audioCache;
    /**
     * Toggled by the blinker's runnable, which flips the current-time view between visible and
     * invisible on each run. Every place that stops the blinker also sets the view back to
     * visible, so the time never stays hidden after playback resumes or stops.
     */
    private boolean blinkOn = false;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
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
    private TextView totalTimeView;
    /**
     * Created during construction, which runs on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    /**
     * Copies the service position to the seek bar and current-time text, then reposts itself one
     * second later only while the service is playing, so the loop ends by itself on pause or stop.
     * A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text: the title, then a parenthesised list of the non-empty artist, album and
     * year joined by ", ", then the URL when showUrl() is true. Title "Song", artist "A" and year
     * "1999" give "Song (A, 1999)"; only album "B" gives "Song (B)". Without a title the URL alone
     * is used, and a null item gives empty text; the result is then placed into the listening_to
     * string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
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
                } else {
                    text = title;
                }
                // The URL is appended only on the titled path; the untitled path below already
                // uses the URL as the whole text.
                if (item.showUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                text = item.url;
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Second step of setting a sound. It records the request code and row, then asks for
     * WRITE_EXTERNAL_STORAGE, first explaining in a dialog when Android says a rationale should be
     * shown. The grant answer arrives in onRequestPermissionsResult under the same code; when the
     * permission is already held, the sound is set at once and the pending values are cleared.
     */
    private void requestStorageThenSet(int requestCode, int index) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPosition = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK asks with pendingPermissionRequest, which equals
            // requestCode here; any other button or a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(
                                                Audio213871.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes map to types as in onRequestPermissionsResult: 1 ringtone, 2 notification, 3
            // alarm. Any other code sets nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Starts the playlist manager's LOAD action for Audio213871_playlist.json with the given
     * maximum age. The answer comes back as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the track arrays instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.action.LOAD",
                null,
                this,
                Audio213871_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME",
                "Audio213871_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a lookup and opens the info dialog. The task and item are cleared at once; the rest is
     * posted through handler to the main thread. It removes the spinner, composes the texts, sets
     * showingTrackInfo before showDialog so that onPrepareDialog fills the view, and resets the
     * scroll to the top.
     */
    void showTrackInfo(AudioItem item, TrackInfo result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        final TrackInfo fResult = result;
        final AudioItem fItem = item;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio213871.this.removeDialog(Audio213871.DIALOG_GETTING_TRACK_INFO);
                    // A non-empty result puts the stream's song title after a blank line, for
                    // example "Radio X", blank line, "Song". The status text has five lines:
                    // online or offline from online != 0, current and unique listeners, peak,
                    // maximum and bitrate.
                    if (fResult != null && fResult != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (fResult.getSongTitle().length() > 0) {
                            Audio213871.this.trackInfoTitle = fItem.title +
                                    newLine +
                                    newLine +
                                    fResult.getSongTitle();
                        } else {
                            Audio213871.this.trackInfoTitle = fItem.title;
                        }
                        Audio213871.this.trackInfoShoutcast = (fResult.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                newLine +
                                getString(R.string.metadata_current_listeners, fResult.currentListeners, fResult.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, fResult.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, fResult.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, fResult.bitrate);
                    } else {
                        // Without a result, or with TrackInfo.empty(), only the item title remains
                        // and the status section is hidden by its empty text.
                        Audio213871.this.trackInfoTitle = fItem.title;
                        Audio213871.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blank on this path, which hides their sections;
                    // the description comes from the item itself.
                    Audio213871.this.trackInfoArtist = "";
                    Audio213871.this.trackInfoAlbum = "";
                    Audio213871.this.trackInfoYear = "";
                    Audio213871.this.trackInfoDescription = fItem.description;
                    Audio213871.this.trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio213871.this.showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(fItem.url);
                }
            });
        }
    }

    /** Clears the track-info texts before a new item's are set. */
    static void resetTrackInfo(Audio213871 activity) {
        activity.trackInfoTitle = null;
        activity.trackInfoArtist = null;
        activity.trackInfoAlbum = null;
        activity.trackInfoYear = null;
        activity.trackInfoShoutcast = null;
        activity.trackInfoDescription = null;
    }

    /** New track-info texts are shown from their top. */
    static void resetTrackInfoScroll(Audio213871 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** The lookup is over: no task runs and no item waits for its info any more. */
    static void endTrackInfoLookup(Audio213871 activity) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, repaints the rows and
     * the indicator, and stores the mode name under PLAYLIST_MODE. The indicator click passes a
     * message for a toast; the menu items pass null, so no toast appears for them.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        Playlist localList = null;
        if (playlist != null) {
            localList = playlist;
            localList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                localList.shuffle();
            } else {
                localList.unshuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // The service list is shuffled only when its contents differ from the local list. When
            // onServiceConnected made both names refer to one object, that object was just
            // shuffled above and is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (localList == null || !serviceList.hasSameContents(localList))) {
                serviceList.shuffle();
            } else if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                serviceList.unshuffle();
            }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIndicator(shuffleMode);
        // The modes live in the shared AudioActivity file, read back by loadShuffleMode and
        // loadRepeatMode on every call; commit writes before returning.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern for repeat: the service gets setRepeatMode, the local list's field is set, the
     * indicator is repainted and the name is stored under REPEAT_MODE. A null or empty message
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it activeColor. SEQUENTIAL and any other value
     * reset the shuffle icon and tint it inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in inactiveColor. ONE_TRACK swaps in the repeat-one icon and
     * ALL_TRACKS the plain one, and both end tinted activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener serves both OK and Cancel, so it tells them apart by its which argument; back
     * or an outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when the service is playing and its list matches this screen's; in every
     * other case play shows. Both buttons are found lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml, so a null URL never starts a stream
     * lookup.
     */
    private boolean differsFromLastBad(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * First step of setting a sound on API 23 and later. After the user confirms, it opens the
     * system write-settings screen for this package with request code 50, which onActivityResult
     * matches in order to continue with requestStorageThenSet. Declining or cancelling clears the
     * pending code and row.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPosition = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev674155.app689954"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Derives the control colors from a foreground color. Color.WHITE, which onCreate passes,
     * means the toolbar theme's primary text color is used when the theme attribute resolves; any
     * other color is used as given. inactiveColor starts equal to activeColor and becomes the
     * theme's secondary text color when the attribute resolves.
     */
    private void applyToolbarColors(int color) {
        if (color == Color.WHITE) {
            int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get inactiveColor here; updateShuffleIndicator and
        // updateRepeatIndicator, called once the service connects, retint them by mode.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Hands a track to SetRingtoneService when external storage is mounted, the playlist has a
     * valid row at index, the item is not a live stream and, for ringtones only, the device has a
     * cellular radio. Each failed condition shows its own long toast, with getTypeLabel naming the
     * sound type where the message needs it.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist listPtr = playlist;
            if (listPtr != null) {
                AudioItem item = null;
                if (listPtr.isValidIndex(index)) {
                    item = listPtr.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // For example, a device whose getPhoneType() returns PHONE_TYPE_NONE can
                        // still set an alarm or notification sound, but for a ringtone it gets the
                        // unable_to_set_ringtone_on_wifi toast.
                        if (hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev674155.app689954.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev674155.app689954.SetRingtoneService.AUDIO_FOLDER", listPtr.folder);
                            intent.putExtra("com.mivorio.dev674155.app689954.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG
            ).show();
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
     * Makes index current in the local list and reads its item through the adapter. When both the
     * item and the service exist, the service gets this list with autostart off and the play
     * action carrying TRACK_INDEX. trackTitleView is cleared so that updateProgressUi looks the
     * view up again and sets the title from the service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev674155.app689954.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // Without a live binding, the connection's onServiceConnected runs updateProgressUi
            // once bound.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label for the three RingtoneManager types used here. Any other value throws
     * IllegalArgumentException; setAsRingtone, its only caller here, passes TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * Records the text in statusText before touching the view, so a title set while the layout
     * lacks the view is still saved and restored.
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

    @Override
    public void onTrackSelected(int index) {
        // Negative indices name no row and are ignored.
        if (index >= 0) {
            playTrackAt(index);
            String name = getAnalyticsEventName();
            String title = getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu. Each entry's group id names the action and its item id carries the row
     * index, which onContextItemSelected reads back: 6 track info (only for a non-null item), 1
     * ringtone (also needing a cellular radio), 2 notification, 3 alarm and 4 share, each behind
     * its enabled flag. An invalid row gets no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio213871_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings. If the system now reports write-settings
     * access and both pending values are set, the flow continues to the storage step; otherwise
     * the pending request is dropped. super still runs for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPosition != -1) {
                    requestStorageThenSet(pendingPermissionRequest, pendingPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control strip. Play gives the service this list and plays its current index;
     * pause and stop only forward actions. Previous and next go to the service when it plays this
     * list and otherwise move the local cursor and redraw the rows. The indicators toggle shuffle
     * and cycle repeat OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Without a playlist, track 0 is sent; the share action treats a current index
                    // of -1 as no current row, and here the value is sent unchanged.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev674155.app689954.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev674155.app689954.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String name = getAnalyticsEventName();
                    String title = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays a different list, only the local cursor moves and the
                // service keeps its own track.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the list field, so the preference
                // decides the next state.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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

    /**
     * Decodes the row menus: the item id is the row index and the group id the action. Groups 1 to
     * 3 set sounds, 4 shares, 6 opens the lookup spinner, 11 and 12 download with and without
     * autoplay, 13 cancels a download, 14 and 15 play, 16 to 18 pause, stop and rewind, 19 deletes
     * the cached copy. An id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        boolean handled;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // With write-settings access already granted, the flow goes straight to
                        // the storage permission step; otherwise the settings screen comes first
                        // and onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(index);
                            if (selected != null) {
                                String text = formatNowPlaying(selected);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, fallbackTitleArg));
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
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            boolean isLive = selected.source.isLive();
                            // Only the item is stored here; onPrepareDialog for
                            // DIALOG_GETTING_TRACK_INFO reads it and starts the matching lookup
                            // task.
                            trackInfoItem = selected;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads need a downloadable, non-live item. With the cache service bound,
                // download is called directly with true as its third argument, as the fallback
                // intent sends AUTOPLAY true; unbound, the DOWNLOAD action is started on
                // AudioCacheService.
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null &&
                                selected.isDownloadable() &&
                                !selected.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selected.url, false, true);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev674155.app689954.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI",
                                        selected.url);
                                cacheIntent.putExtra("com.mivorio.dev674155.app689954.extra.AUTOPLAY",
                                        true);
                                startService(cacheIntent);
                            }
                            String name = getAnalyticsEventName();
                            String title = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // As group 11, with false as the third argument and AUTOPLAY false in the fallback
                // intent.
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null &&
                                selected.isDownloadable() &&
                                !selected.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selected.url, false, false);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev674155.app689954.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI",
                                        selected.url);
                                cacheIntent.putExtra("com.mivorio.dev674155.app689954.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling runs only through the bound cache service.
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.url);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(index);
                    String name = getAnalyticsEventName();
                    String title = getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(index);
                    String eventName = getAnalyticsEventName();
                    String theTitle = getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service's list matches this one and the chosen
                // row is its current track, so another row's menu does not touch playback.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean matches = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(index);
                        if (matches) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean matches = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(index);
                        if (matches) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewind: the current track of a matching list is sought to 0 and its cached
                // progress reset; any other row only gets its cached progress reset, which needs
                // the cache service. The rows repaint only when one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean matches = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(index);
                        boolean changed = false;
                        if (matches) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound cache service or, while unbound, through the DELETE
                // action on AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selected.url);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev674155.app689954.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI",
                                        selected.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups return super's answer directly; every handled group reports true.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the views, restores saved state, then chooses where the playlist comes from. The
     * music controls stub is inflated and the strip's buttons and indicators are wired to onClick
     * before any state is restored, and a restored title is shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio213871_activity_title);
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id the inflated layout's root already has instead of replacing
            // it with the stub's inflated id.
            musicStub.setInflatedId(View.NO_ID);
            View layout = musicStub.inflate();
            if (layout == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys match those written in onSaveInstanceState and must stay identical,
            // including "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup and an open info dialog both count; either makes the saved playlist
            // load below with a zero max age.
            gettingTrackInfo = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // While the manager is idle, expandable arrays are loaded through the manager and the
        // refresh action is offered; fixed arrays are built here with the stored modes and shown
        // at once.
        if (!Audio213871_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio213871_track_types,
                    R.array.Audio213871_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While a track-info dialog was open or pending, 0 is passed instead of one day.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same cacheKey, expand mode and owner class on its
                // expander.
                exp.cacheKey = "Audio213871/playlist_689954_674155_213871";
                exp = exp.withTracks(this,
                        R.array.Audio213871_track_files,
                        R.array.Audio213871_track_titles,
                        R.array.Audio213871_track_descriptions,
                        R.array.Audio213871_track_types
                );
                exp.expandMode = Playlist.ExpandMode.AUTOMATIC;
                exp.shuffleMode = loadShuffleMode();
                exp.repeatMode = loadRepeatMode();
                exp.ownerClass = getClass().getName();
                this.playlist = exp.build();
                refreshTrackListAdapter();
            }
        } else {
            // While the manager is busy, a fresh start works out the flags here and a restored
            // instance keeps the saved ones. An expansion in progress requests the spinner, which
            // waits in progressPending until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio213871_track_types,
                        R.array.Audio213871_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio213871_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys then adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adContainer);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // White selects the toolbar theme's text colors until onToolbarSwatchReady supplies a
        // swatch color.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Builds each managed dialog once until removeDialog discards it. The info dialog gets a fresh
     * view that onPrepareDialog fills; its OK and cancel both clear showingTrackInfo. The
     * spinner's cancel stops a running lookup, clears the item so a late result is dropped, and
     * removes the dialog so the next showDialog builds a new one.
     */
    @SuppressLint("InflateParams")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return prog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is forced into the action bar when shareMenuShown is set and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
     * menu existed is then applied through showRefreshItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops any running lookup and drops the service reference; bindings and receivers are
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Menu actions. Share text prefers the service's track title unless it is the no_track string,
     * adding the current item's URL when showUrl() is true; without a service track it formats the
     * local current item; empty text falls back to the app name. The shuffle items leave handled
     * false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getTrackTitle();
                    if (trackName != null &&
                            trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, fallbackTitleArg));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll row is saved before expanding, so refreshTrackListAdapter comes back
                // to the same row.
                saveListState();
                expandPlaylist();
                String name = getAnalyticsEventName();
                String title = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items act only when a playlist exists; otherwise they fall through to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row, player state and current index each time the screen leaves the
     * foreground, and marks the instance as not retained.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs before each showing. For the info dialog, each section has a heading, a
     * divider and a text that appear only when its string is non-empty, and the title falls back
     * to track_has_no_title. For the spinner, it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View vh;
                View vv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                vh = trackInfoView.findViewById(R.id.artist_heading);
                vv = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (vh != null) vh.setVisibility(View.VISIBLE);
                    if (vv != null) vv.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) vh.setVisibility(View.GONE);
                    if (vv != null) vv.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                vh = trackInfoView.findViewById(R.id.album_heading);
                vv = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (vh != null) vh.setVisibility(View.VISIBLE);
                    if (vv != null) vv.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) vh.setVisibility(View.GONE);
                    if (vv != null) vv.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                vh = trackInfoView.findViewById(R.id.year_heading);
                vv = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (vh != null) vh.setVisibility(View.VISIBLE);
                    if (vv != null) vv.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) vh.setVisibility(View.GONE);
                    if (vv != null) vv.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                vh = trackInfoView.findViewById(R.id.shoutcast_heading);
                vv = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (vh != null) vh.setVisibility(View.VISIBLE);
                    if (vv != null) vv.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) vh.setVisibility(View.GONE);
                    if (vv != null) vv.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                vh = trackInfoView.findViewById(R.id.description_heading);
                vv = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (vh != null) vh.setVisibility(View.VISIBLE);
                    if (vv != null) vv.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the current pass, once the view
                        // has its new text; it is applied only when the description section is
                        // shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (vh != null) vh.setVisibility(View.GONE);
                    if (vv != null) vv.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem selectedItem = trackInfoItem;
            if (selectedItem != null) {
                // Live streams are queried with TrackInfoStreamTask unless their URL equals
                // lastBadHtml, in which case empty info is shown at once without a query.
                if (selectedItem.source.isLive()) {
                    if (differsFromLastBad(selectedItem.url)) {
                        trackInfoItem = selectedItem;
                        TrackListener listener = new TrackListener(selectedItem);
                        TrackInfoStreamTask statusTask = new TrackInfoStreamTask(listener);
                        trackInfoTask = statusTask;
                        statusTask.execute(selectedItem.url);
                    } else {
                        showTrackInfo(selectedItem, TrackInfo.empty());
                    }
                } else {
                    trackInfoItem = selectedItem;
                    AssetInfoListener listener = new AssetInfoListener(selectedItem);
                    TrackInfoAssetTask assetTask;
                    String path;
                    // Assets are opened as file descriptors under the playlist folder: folder
                    // "music" and url "a.mp3" give "music/a.mp3", and an empty or null folder uses
                    // the url alone. Other non-live items go to TrackInfoUrlTask with their URL.
                    if (selectedItem.isAsset()) {
                        assetTask = new TrackInfoAssetTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = selectedItem.url;
                            // A restored dialog can come before the playlist has loaded again.
                            if (playlist == null) throw new IOException("No playlist yet");
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + uri;
                            } else {
                                path = uri;
                            }
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(selectedItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoUrlTask fileTask = new TrackInfoUrlTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(selectedItem.url);
                    }
                }
            } else {
                // Without an item there is nothing to look up; the removal is posted, so it runs
                // after the current showDialog call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is prepared, so
     * changes made through the indicators show up. For repeat, OFF and any unmatched value both
     * leave repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem checkItem = shuffleMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case OFF:
                }
                MenuItem checkItem = repeatMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStorageThenSet and apply the sound to pendingPosition; an
     * empty grant array, as when the request is cancelled, sets nothing. Both pending values are
     * cleared after every code, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPosition = -1;
    }

    /**
     * Returning to an expandable playlist resumes ads and asks the manager again by its last
     * status: EXPANDED expands anew, SAVED loads the file with a one-day max age, and other
     * statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio213871_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Marks that the instance is being retained across a configuration change; the next onPause
     * clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Pairs with the restore block in onCreate. The scroll offset is read from the live dialog
     * only while it shows; otherwise no TrackInfoScrollY is written and onCreate's default of 0
     * applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service unless a binding exists or is pending, registers the three
     * receivers, then refreshes the progress strip with whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // PLAYER_TYPE 0 is sent, the same value the play button sends.
            Intent intent = new Intent("com.mivorio.dev674155.app689954.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev674155.app689954.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.mivorio.dev674155.app689954.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev674155.app689954.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev674155.app689954.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev674155.app689954.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev674155.app689954.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = this.new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Not exported: only this app's player reaches these controls.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    registerReceiver(audioServiceReceiver, audioFilter, Context.RECEIVER_NOT_EXPORTED);
                else
                    registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Create a new filter
            IntentFilter ringFilter = new IntentFilter(
                    "com.mivorio.dev674155.app689954.SetRingtoneService.RINGTONE_SET");
            ringFilter.addAction("com.mivorio.dev674155.app689954.SetRingtoneService.ERROR");
            ringFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = this.new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringFilter);
            }
        }
        if (playlistReceiver == null) {
            // Create a new filter
            IntentFilter listFilter = new IntentFilter(
                    "com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.broadcast.PLAYLIST_LOADED");
            listFilter.addAction("com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            listFilter.addAction("com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            listFilter.addAction("com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            listFilter.addAction("com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.broadcast.ERROR");
            listFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = this.new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, listFilter);
            }
        }

        updateProgressUi();
    }

    /**
     * Releases what onStart acquired. An expandable list is saved unless the manager is already
     * saving or expanding. Unbinding while only serviceBinding is set also drops the pending
     * connection, and both flags reset so the next onStart binds again. The cached title and seek
     * bar views are dropped so they are found anew, and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio213871_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * A white gradient leaves the strip background unchanged; the front color always recolors the
     * controls through applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int gradientColor, int frontColor) {
        if (gradientColor != Color.WHITE) {
            toolbarColor = gradientColor;
            LinearLayout musicStrip = (LinearLayout) findViewById(R.id.music_controls);
            if (musicStrip != null) {
                musicStrip.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(frontColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to build the list from the track arrays, whose resource ids travel in the
     * intent, and to save it to Audio213871_playlist.json afterwards. An expander without tracks,
     * but with the cache key, stored modes and owner class, is placed first in the manager's
     * static slot. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio213871_PlaylistManager.class);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.cacheKey = "Audio213871/playlist_689954_674155_213871";
        exp.expandMode = Playlist.ExpandMode.AUTOMATIC;
        exp.shuffleMode = loadShuffleMode();
        exp.repeatMode = loadRepeatMode();
        exp.ownerClass = getClass().getName();
        Audio213871_PlaylistManager.setPlaylist(exp.build());
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio213871_track_files);
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio213871_track_titles);
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio213871_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio213871_track_types);
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME",
                "Audio213871_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
     * saved by saveListState. A pending refresh plays track 0 when the service is stopped, or
     * paused on a different list: the check reads isStopped() || (isPaused() && !matches), so a
     * service paused on this playlist keeps its place.
     */
    private void refreshTrackListAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio213871));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's own file, separate from the AudioActivity file
            // that holds the modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The stored name is parsed with valueOf, which throws IllegalArgumentException for a name
     * that matches no constant; an absent key gives OFF. Without a preferences object the mode
     * comes from the local list, then the service, then OFF. loadShuffleMode below follows the
     * same rules with PLAYLIST_MODE and SEQUENTIAL.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row for refreshTrackListAdapter, plus the list's player state
     * and current index, in this activity's preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible (-1), 0 is saved, so refreshTrackListAdapter never
            // scrolls to -1.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when a service is held, a list exists and the service's list matches it; the seek
     * bar, play and pause buttons, prev and next and AudioServiceReceiver all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Hands the new playlist to the service, keeping the track it is on when it plays an equivalent list
    private void syncServicePlaylist(Playlist newList) {
        // Both callers assign playlist = newList first, so a service list equal to it skips the
        // index search and only copies the player state. A service list that matches neither is
        // left in place and nothing is handed over.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(newList)) {
                        return;
                    }
                    // The service's index is used only while it still points at the playing item;
                    // otherwise the playing item is searched in newList, by object and then by
                    // URL. If the service sits at index 3 but plays the item whose URL is row 5 of
                    // newList, newList becomes current at 5. An index of -1 leaves newList's
                    // current row alone.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.isSame(serviceList.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        index = -1;
                        if (audioItem != null) {
                            index = newList.indexOf(audioItem);
                            if (index == -1) {
                                index = newList.indexOfUrl(audioItem.url);
                            }
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, so rows drawn from it show that
                // state.
                newList.playerState = audioService.getPlayerState();
            }
            // Also reached when the service had no list; newList is then given to it as is.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Before API 23 apps need no runtime grant to write system settings, so access counts as
     * granted.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the indeterminate spinner as the refresh item's action view, or records the request in
     * progressPending while the item does not exist yet.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Removes the spinner and forgets any pending request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        progressPending = false;
    }

    /**
     * Looks the seek bar up on every call because onStop clears it. The bar is disabled unless the
     * service plays this list; otherwise its max becomes the duration and its progress the
     * position, with -1 values showing 0:00. The title comes from the service only when
     * trackTitleView is null, which playTrackAt and onStop arrange. The progress loop starts while
     * playing, and the play and pause buttons follow.
     */
    private void updateProgressUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it still plays this list; the
                // current-time label follows the drag whenever a service is held.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Puts the current list into the manager's static slot and starts SAVE with the file name; the
     * list itself is not an intent extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.action.SAVE",
                null,
                this,
                Audio213871_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME",
                "Audio213871_playlist.json");
        Audio213871_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Callback for asset and URL lookups. A result clears the task and is handed, on the main
     * thread, to Audio213871InfoListener with the item this listener was made for; a cancel
     * removes the spinner.
     */
    class AssetInfoListener implements InfoCallback {
        private AudioItem sourceItem;

        public AssetInfoListener(AudioItem item) {
            sourceItem = item;
        }

        public void onTrackInfo(final TrackInfo info) {
            trackInfoTask = null;
            if (Audio213871.this.handler != null) {
                // The tags fill artist, album and year.
                Audio213871.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new Audio213871InfoListener(Audio213871.this, sourceItem).onTrackInfo(info);
                    }
                });
            }
        }

        public void onCancelled() {
            if (Audio213871.this.handler != null) {
                Audio213871.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            trackInfoTask = null;
        }
    }

    /**
     * Callback for live stream lookups. It keeps the URL from creation, so lastBadHtml records the
     * stream that was queried. The info dialog opens only when trackInfoItem is still set, so a
     * result arriving after the spinner was cancelled is dropped.
     */
    class TrackListener implements TrackInfoStreamTask.StreamInfoCallback {
        private String targetUrl;

        public TrackListener(AudioItem item) {
            targetUrl = item.url;
        }

        public void onResult(final TrackInfo result) {
            trackInfoTask = null;
            if (Audio213871.this.handler != null) {
                Audio213871.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        if (result != null &&
                                result != TrackInfo.empty() &&
                                result.getSongTitle().length() > 0) {
                            success = true;
                        }
                        // A result without a stream title counts as a failure. Only a real result
                        // marks the URL as bad. A null or TrackInfo.empty() result leaves
                        // lastBadHtml unchanged, so the next request for that stream still does
                        // the lookup.
                        if (success) {
                            Audio213871.this.lastBadHtml = null;
                        } else {
                            if (result != null && result != TrackInfo.empty()) {
                                Audio213871.this.lastBadHtml = targetUrl;
                            }
                        }
                        AudioItem pendingItem = trackInfoItem;
                        if (pendingItem != null) {
                            showTrackInfo(pendingItem, result);
                        }
                    }
                });
            }
        }

        /**
         * Errors show a toast through Audio213871ToastTask, posted to the main thread.
         */
        public void onError(String url, int code) {
            if (Audio213871.this.handler != null) {
                Audio213871.this.handler.post(new Audio213871ToastTask(Audio213871.this));
            }
            // Written outside the handler, which is one reason lastBadHtml is volatile. A failed
            // lookup forgets the URL, so the next request retries.
            Audio213871.this.lastBadHtml = null;
            trackInfoTask = null;
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Applies playlist manager results. LOADED and EXPANDED install the manager's list with the
     * stored modes, sync the service, redraw and repaint the indicators; LOADED also saves the
     * list back and refreshes the progress strip, while EXPANDED hides the spinner, the EXPAND
     * intent having asked the manager to save. NOT_LOADED starts an expansion, and ERROR hides the
     * spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean alreadyPlaying = false;
            if ("com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // alreadyPlaying is true when the service had no list or its list matched the old
                // one. It can be true only while a service is held, which keeps the later
                // audioService calls off a null reference.
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    boolean wasPlaying = oldPlaylist == null || oldPlaylist.matches(playlist);
                    alreadyPlaying = wasPlaying;
                }
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
                Playlist newList = Audio213871_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // The stored preferences override the modes carried by the manager's list.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackListAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateProgressUi();
                    // A paused player blinks the time, as on connection.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    boolean wasPlaying = oldPlaylist == null || oldPlaylist.matches(playlist);
                    alreadyPlaying = wasPlaying;
                }
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
                Playlist newList = Audio213871_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackListAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev674155.app689954.Audio213871.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errStatus =
                        intent.getStringExtra(
                                "com.mivorio.dev674155.app689954.PlaylistManager.extra.STATUS");
                if (errStatus != null) {
                    // valueOf throws for a status name with no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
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
     * Applies player broadcasts only while the service plays this list, so another list's events
     * leave these controls alone. STATE_CHANGED carries a PlayerState name: Stopped resets the bar
     * and blanks the title, Paused blinks the time, Playing restarts progress, and Preparing shows
     * the new title from zero; the rows repaint after each.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev674155.app689954.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.STATE");
                    int type = intent.getIntExtra("com.mivorio.dev674155.app689954.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlayerState.valueOf(state)) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A title that already shows no_track is kept; any other is blanked.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Playing:
                            updateProgressUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                    }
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
                    String title = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a real text that arrives while the player is
                    // stopped and a title is shown blanks the title instead.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                    setTrackTitle(title);
                } else if ("com.mivorio.dev674155.app689954.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a null message leaves it.
                    String msg = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Reconciles each row with its cache entry in the background. Complete entries are checked on
     * disk, queued ones are restarted when CachePrefs.isResumeQueuedEnabled() is true and the item
     * is downloadable and not live, and PLAYING or STREAMING marks are cleared from rows that are
     * not the service's current track. The current track then gets STREAMING, PLAYING or PAUSED
     * from the service. Without a service only completeness is checked, and the loops stop early
     * once cancelled.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Activity whose playlist and services the background loop reads.
         */
        Audio213871 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // A completed entry stays complete only when CachePrefs.isEnabled() returns
                // true and its local file exists. Otherwise it is marked incomplete.
                boolean keepCompleted = CachePrefs.isEnabled();
                boolean queueEnabled = CachePrefs.isResumeQueuedEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list plays, playingThis is false, so every PLAYING or STREAMING
                    // row is set to STOPPED and no row gets a playing, streaming or paused state.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean sameItem = item.isSameTrack(currentItem);
                            boolean cached = activity.cacheService.contains(uri);
                            boolean complete = false;
                            if (cached) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                complete = cacheItem.complete;
                                if (complete) {
                                    boolean keep = false;
                                    if (keepCompleted &&
                                            activity.cacheService != null &&
                                            uri != null &&
                                            uri.length() > 0) {
                                        if (new File(activity.cacheService.getLocalPath(uri)).exists()) {
                                            keep = true;
                                        }
                                    }
                                    if (!keep) {
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThis || !sameItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // With the service streaming row 1 and row 0 still marked PLAYING, row
                            // 0 becomes STOPPED and row 1 STREAMING, and changed makes
                            // onPostExecute repaint the rows.
                            if (playingThis && sameItem) {
                                boolean playing = activity.audioService.isPlaying();
                                if (playing) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean cached = activity.cacheService.contains(uri);
                            boolean complete = false;
                            if (cached) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                complete = cacheItem.complete;
                                if (complete) {
                                    boolean keep = false;
                                    if (keepCompleted &&
                                            activity.cacheService != null &&
                                            uri != null &&
                                            uri.length() > 0) {
                                        if (new File(activity.cacheService.getLocalPath(uri)).exists()) {
                                            keep = true;
                                        }
                                    }
                                    if (!keep) {
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(changed);
        }
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task leaves the rows as they are, even when changed is true.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected void onCancelled() {

        }
    }
}
