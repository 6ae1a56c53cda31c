/*
 * Shows one screen's audio playlist in a RecyclerView and controls playback by sending intents to
 * a bound AudioService. The play/pause buttons, seek bar, title line, shuffle and repeat
 * indicators, and a time label that blinks while paused all mirror the player's state. The
 * playlist is either built at once from resource arrays or loaded and expanded by a playlist
 * manager service, whose results come back as broadcasts and are reconciled with any list the
 * player already holds. onStart binds the player and registers three receivers; onStop saves,
 * unbinds and unregisters them. Per-track context menu actions cover playback, caching, sharing, a
 * track info dialog filled by background lookups, and setting a track as a ringtone, notification
 * or alarm sound after a permission chain.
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
 * The adapter reports row taps and context menu requests straight back here:
 * refreshPlaylistAdapter passes this activity to TrackListAdapter three times, once for each
 * listener role plus the context. The control buttons send their clicks to onClick.
 */
public class Audio213868 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackContextMenuListener {

    /**
     * Stays at -1 in this class and is passed to AppInfo.getAppName when share text needs a
     * fallback built from the app name.
     */
    int typeIndex = -1;
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static ParentChecker helper = new ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The same file name goes with the load, save and expand requests, so the manager reads and
     * writes one file for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio213868_playlist.json";

    /**
     * Lowercases "Audio" and appends a suffix, so the result is "audio_event".
     */
    private static String getEventName() {
        String typeName = "Audio";
        return typeName.toLowerCase() + "_event";
    }

    /**
     * Extra naming the track index the player should start on; playTrack and the play button both
     * fill it.
     */
    final String KEY_TRACK_INDEX = "com.mivorio.dev674155.app689954.extra.TRACK_INDEX";
    /**
     * Extra sent as 0 by the play button and by the bind intent in onStart, and read back from
     * STATE_CHANGED broadcasts.
     */
    final String KEY_PLAYER_TYPE = "com.mivorio.dev674155.app689954.extra.PLAYER_TYPE";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It must
     * differ from 1, 2 and 3, because those group ids double as the runtime-permission request
     * codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Filled from the display rotation at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Context menu items carry the track index as their item id and the action as their group id,
     * and onContextItemSelected dispatches on the group. Groups 1 to 3 also serve as
     * runtime-permission request codes, which lets onRequestPermissionsResult tell which sound
     * type was asked for.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID = 2;
    private static final int ALARM_SOUND_CONTEXT_MENU_GROUP_ID = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP_ID = 6;
    /**
     * The play, select, pause, stop, reset and cache groups are handled in onContextItemSelected,
     * though onCreateContextMenu adds only the info, sound and share entries.
     */
    private static final int PLAY_TRACK_CONTEXT_MENU_GROUP_ID = 14;
    private static final int SELECT_TRACK_CONTEXT_MENU_GROUP_ID = 15;
    private static final int PAUSE_TRACK_CONTEXT_MENU_GROUP_ID = 16;
    private static final int STOP_TRACK_CONTEXT_MENU_GROUP_ID = 17;
    private static final int RESET_TRACK_CONTEXT_MENU_GROUP_ID = 18;
    private static final int PLAY_PAUSE_CONTEXT_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_CONTEXT_MENU_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 13;
    private static final int DELETE_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 19;

    /**
     * Kept so the refresh item can swap in a progress spinner; it is null whenever the menu has
     * not been built or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * once the refresh item is found; it is saved across recreation.
     */
    private boolean startProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * The sound type (a context menu group id) and track index of a ringtone-style request that is
     * waiting on a dialog, the settings screen or a permission prompt. A value of -1 means nothing
     * is pending, and every end of that flow resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Builds share text from a track. A titled item gets artist, album and year in parentheses,
     * then its URL if showUrl allows. An untitled item uses its URL alone, and a null item passes
     * an empty string. For example, title "Song", artist "A", no album and year "1999" become
     * "Song (A, 1999)" before being placed in the listening_to string.
     */
    private String buildTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                title = "";
                if (item.url != null && item.url.length() > 0) {
                    title = item.url;
                }
            } else {
                final String kArtist = item.artist;
                final String kAlbum = item.album;
                final String kYear = item.year;
                boolean hasArtist = kArtist != null && kArtist.length() > 0;
                boolean hasAlbum = kAlbum != null && kAlbum.length() > 0;
                boolean hasYear = kYear != null && kYear.length() > 0;
                // Parentheses appear only when at least one of the three parts is non-empty, and
                // ", " goes only between parts that are present. Album plus year without an artist
                // gives "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += kArtist;
                        if (hasAlbum) {
                            title += ", " + kAlbum;
                        }
                        if (hasYear) {
                            title += ", " + kYear;
                        }
                    } else if (hasAlbum) {
                        title += kAlbum;
                        if (hasYear) {
                            title += ", " + kYear;
                        }
                    } else if (hasYear) {
                        title += kYear;
                    }
                    title += ")";
                }
                // The URL is added only in the titled branch, so an untitled item whose title
                // already is its URL does not show it twice.
                if (item.showUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            }
        }
        return getString(R.string.listening_to, title) ;
    }

    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    boolean cacheBound;
    /**
     * Pixel scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState
     * and restored by a posted scrollTo in onPrepareDialog, so a rotated dialog keeps its place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the info dialog's text apart from its views, so
     * onSaveInstanceState can store them and onPrepareDialog can refill a recreated dialog.
     * onPrepareDialog hides a section when its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once in onCreateDialog and searched by id in onPrepareDialog and
     * onSaveInstanceState.
     */
    View trackInfoView;
    /**
     * True while the info dialog is open; its OK button and cancel both clear it, and onCreate
     * restores it from saved state.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info lookup is running, or null. It is saved as a Parcelable so a recreated
     * activity restarts the lookup, and result callbacks ignore their data once it is cleared.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URL whose info lookup failed; isNewHtml compares against it so the same
     * stream is not queried again. Marked volatile so a write from a lookup callback is seen by
     * later reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * Mirror of the text last put in the title line. It survives recreation through saved state
     * and is compared against the no_track string when deciding whether to blank the title.
     */
    private String statusText;

    /**
     * Null until onServiceConnected runs and again after onDestroy; many handlers check it before
     * sending commands.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart only while null, and onStop
     * unregisters and nulls them, so each start registers exactly one of each.
     */
    private AudioServiceReceiver serviceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * This screen's list. onServiceConnected may replace it with the service's own instance when
     * the two match, after which both sides share current index and order.
     */
    private Playlist playlist;
    private CacheSyncTask cacheTask;

    /**
     * True when the track arrays need expanding through the playlist manager rather than being
     * built directly; it is kept across recreation and gates saving in onStop and the catch-up in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, onServiceConnected and refreshPlaylistAdapter restart playback at track 0 and
     * clear it; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * The second stage of setting a sound: it records the request as pending, then checks
     * WRITE_EXTERNAL_STORAGE. Without the permission it either explains first or asks at once,
     * using the sound's group id as request code so onRequestPermissionsResult finishes the job.
     * With the permission granted it calls setAsRingtone directly and clears the pending state.
     */
    private void checkStoragePermission(final int ringtoneType, final int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending field rather than the parameter, since
                                        // the dialog's listener runs later; the two hold the same
                                        // value here.
                                        ActivityCompat.requestPermissions(Audio213868.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the explanation ends the flow, so the pending
                                        // request is dropped.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // The group id is mapped to the matching RingtoneManager type; any other value does
            // nothing apart from clearing the pending state.
            switch (ringtoneType) {
                case RINGTONE_CONTEXT_MENU_GROUP_ID:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_CONTEXT_MENU_GROUP_ID:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAgeMillis is the age limit
     * passed to the manager: onCreate sends 0 when restoring track info and DAY_IN_MILLIS
     * otherwise. The result arrives as a PlaylistManager broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.action.LOAD",
                null,
                this,
                Audio213868_PlaylistManager.class);

        // The manager gets the file name and the age limit as extras and answers with a LOADED or
        // NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both tints start equal; applyToolbarTheme, called at the end of onCreate, replaces them with
     * colours derived from the toolbar theme or from the swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Fills the info dialog from a stream lookup result. It clears the task and pending item
     * first, so a later progress-dialog cancel has nothing to cancel. The dialog work is posted to
     * the handler so it runs on the thread that created the activity.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    // The comparison with TrackInfo.empty() is by reference. A null or empty
                    // result leaves only the item title and no stream section, and onPrepareDialog
                    // hides the empty section.
                    if (info != null && info != TrackInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // With a song title, the item title and the song title are separated
                            // by a blank line, for example "Station\n\nCurrent Song".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream section starts with online or offline and adds one line each
                        // for current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, all formatted from string resources.
                        trackInfoShoutcast = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String shoutcastMetadata = trackInfoShoutcast;
                        shoutcastMetadata += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastMetadata += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastMetadata += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastMetadata += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcastMetadata;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream results carry no artist, album or year, so these are blanked and
                    // their rows hidden; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts at the top, and showingTrackInfo is set before showDialog so
                    // a rotation during display restores the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is set; every other mode resets
     * the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, then redraws rows,
     * updates the icon and stores the mode. For SHUFFLE the service list is reshuffled only when
     * it does not match the activity's list, since the two may share one object after
     * onServiceConnected. Unshuffle is applied to both.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            } else {
                playlist.unshuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle it if they are different
                boolean needShuffle = playlist != null ? !audioPlaylist.matches(playlist) : true;
                if (needShuffle) {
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
        updateShuffleIcon(shuffleMode);
        String modeName = shuffleMode.name();
        // The mode is stored by enum name under PLAYLIST_MODE in this shared preferences file,
        // where getShuffleMode reads it back with valueOf, so stored values must remain valid enum
        // names. commit writes synchronously.
        SharedPreferences localPrefs = getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", MODE_PRIVATE);
        if (localPrefs != null) {
            SharedPreferences.Editor editor = localPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", modeName);
                editor.commit();
            }
        }
        // The menu path passes null, so only button toggles show a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and the other modes use the plain repeat drawable.
     * ONE_TRACK and ALL_TRACKS end with the active tint, while OFF and any other mode get the
     * inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first so playback honours the mode at once. The activity's list and
     * icon follow, and the mode is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        String modeName = repeatMode.name();
        SharedPreferences localPrefs = getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", MODE_PRIVATE);
        if (localPrefs != null) {
            SharedPreferences.Editor editor = localPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Ids for the activity-managed dialogs: onCreateDialog builds each once and onPrepareDialog
     * fills it on every show. removeDialog on the progress dialog discards it, so each request
     * gets a fresh dialog and a fresh lookup.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. Back
     * or an outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Background pass that brings the cache service's entries in line with the playlist, the
     * caching preferences and the player's state. doInBackground returns whether any entry
     * changed, and onPostExecute, on the main thread, redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

        Audio213868 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean needRefresh;
            // Without both a playlist and a connected cache service nothing is checked and no
            // redraw is requested.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean kKeepCached = CachePrefs.isEnabled();
                final boolean kEnableQueueing = CachePrefs.isResumeQueuedEnabled();
                needRefresh = false;
                if (activity.audioService != null) {
                    final boolean kIsCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // A track counts as current only when the service holds this playlist.
                    // Otherwise tracks are compared against AudioItem.empty().
                    AudioItem currentTrack = kIsCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Every playlist index is visited, and the loop stops early once the task is
                    // cancelled, for example from onStop.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            // No item at this index. This shouldn't happen.
                            continue;
                        }
                        String url = item.url;
                        final boolean kIsCurrentTrack = item.isSameTrack(currentTrack);
                        // Only tracks that already have a cache entry are examined here; tracks
                        // without one are still checked below for the player's current track.
                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A complete entry is marked incomplete when caching has been turned
                            // off or when its local file has gone; a null or empty URL counts as
                            // gone.
                            if (cacheItem.complete) {
                                if (kKeepCached) {
                                    boolean stillThere = activity.cacheService != null && url != null && url.length() > 0 && (new File(activity.cacheService.getLocalPath(url)).exists());
                                    if (!stillThere) {
                                        // Track is missing.
                                        activity.cacheService.setComplete(url, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    // User no longer wants to cache this track
                                    activity.cacheService.setComplete(url, false);
                                    needRefresh = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With resume-queued on, a QUEUED download is restarted for
                            // downloadable, non-live tracks; the third argument matches the
                            // AUTOPLAY value the intent fallback sends in onContextItemSelected.
                            if (kEnableQueueing && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.cacheService.download(item.url, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING badge on a track the service is not
                                // playing from this list is reset to STOPPED, so stale badges
                                // clear.
                                if (!kIsCurrentPlaylist || !kIsCurrentTrack) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }
                        // The player's current track gets STREAMING, PLAYING or PAUSED from the
                        // service. A stopped player leaves that entry's state as it was.
                        if (kIsCurrentPlaylist && kIsCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    needRefresh = true;
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    needRefresh = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a connected player only cached files and the caching preference are
                    // checked; playback states are left alone.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            // No item at this index. This shouldn't happen.
                            continue;
                        }
                        String url = item.url;
                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.complete) {
                                if (kKeepCached) {
                                    boolean stillThere = activity.cacheService != null && url != null && url.length() > 0 && (new File(activity.cacheService.getLocalPath(url)).exists());
                                    if (!stillThere) {
                                        // Track is missing.
                                        activity.cacheService.setComplete(url, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    // User no longer wants to cache this track
                                    activity.cacheService.setComplete(url, false);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else {
                needRefresh = false;
            }
            return new Boolean(needRefresh);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean needRefresh) {
            // A cancelled task does not touch views.
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Playing counts only while the service holds this
     * screen's list, so playback of another list still shows play. Both buttons are looked up
     * lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL other than the last failed one. After stream X fails, isNewHtml(X)
     * is false and the dialog shows empty info without querying X again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /** Blanks the track info before new values are filled in. */
    void clearTrackInfo() {
        // One chained assignment gives all six fields the same empty string.
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /** New track info text starts scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** The lookup is over: no task to cancel and no pending item to restore. */
    void endTrackInfoLookup() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * First stage of setting a sound when the app may not yet write system settings. OK opens the
     * system write-settings screen for this package, and its result in onActivityResult moves on
     * to checkStoragePermission. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open at this app's
                                // entry.
                                String packageName = "package:com.mivorio.dev674155.app689954";
                                intent.setData(Uri.parse(packageName));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is reused, so quick repeated mode changes replace its text instead of queueing
     * several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Final stage of setting a sound. It requires mounted external storage, a playlist, a valid
     * index and a non-live track; the ringtone type also requires telephony, while notification
     * and alarm do not. The work goes to SetRingtoneService with the item, the playlist folder and
     * the type, and each failed check shows a long toast instead.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev674155.app689954.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev674155.app689954.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev674155.app689954.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label and throws IllegalArgumentException for anything
     * else. Callers here pass only the ringtone, notification and alarm types.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Created with the activity, so its looper is the main thread's, and runnables posted from
     * lookup callbacks can touch views.
     */
    private final Handler handler = new Handler();

    /**
     * serviceBound becomes true in onServiceConnected. bindRequested marks a bind in flight, so
     * onStart and playTrack do not bind twice and onStop still unbinds before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Extra holding the position carried by POSITION_CHANGED broadcasts.
     */
    private final static String KEY_SEEK_POSITION = "com.mivorio.dev674155.app689954.extra.SEEK_POSITION";

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The three sound flags start false, so onCreateContextMenu adds none of those entries and
     * their handlers do nothing. Sharing is allowed from both the context menu and the toolbar.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the player controls from their stub, wires every control button to onClick and sets
     * up the list. It then restores saved dialog and status state and obtains a playlist. An
     * expandable list is requested from the playlist manager unless a load is already under way;
     * otherwise the list is built at once from four resource arrays. The volume keys are tied to
     * the music stream and toolbar colours are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio213868_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id given in their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, since it is used here without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // The chained assignment sets the field and a local copy. The local is used to decide
            // below whether the playlist should be reloaded at once.
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // Counts as restoring when a lookup was running or the info dialog was open.
            restoringTrackInfo = gettingTrackInfo != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The title line is refilled before the service connects, so it does not flash
                // empty after a rotation.
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        refreshPending = false;
        // When no load is under way, an expandable list is loaded from its saved file, falling
        // back to expanding via the NOT_LOADED broadcast, while a plain list is built right away.
        // For a fresh launch the age limit is DAY_IN_MILLIS, and when a dialog is being restored
        // it is 0.
        if (!Audio213868_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio213868_track_types, R.array.Audio213868_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at once when restoring track info, otherwise accept a day-old playlist
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio213868/playlist_689954_674155_213868";
                Playlist.PlaylistExpander loaded = expander.withTracks(this,
                        R.array.Audio213868_track_files,
                        R.array.Audio213868_track_titles,
                        R.array.Audio213868_track_descriptions,
                        R.array.Audio213868_track_types);
                // The built list takes its shuffle and repeat modes from preferences, so it opens
                // in the order last chosen.
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClass = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load is already running, for example after recreation, so no new request is sent.
            // A fresh instance only recomputes the flags, and an expansion in progress shows the
            // spinner until its broadcast arrives.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio213868_track_types, R.array.Audio213868_track_files);
            }
            if (Audio213868_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Records the current screen rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to take its colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Stores the text in statusText even when the view is missing, so saved state keeps it. The
     * view is looked up once and cached, and nulling the cache elsewhere forces updateSeekBar to
     * refresh the title from the service.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Moves the activity's list to the index, hands the list to the service and sends a play
     * intent carrying that index. If the service has not connected, only the index moves. A first
     * bind is started with the same intent when none is bound; otherwise the seek bar is refreshed
     * at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            AudioItem item = adapter.getItem(index);
            if (item != null && audioService != null) {
                audioService.setPlaylist(playlist);
                // The service gets start index 0 and auto-start off, the same pair set wherever
                // this activity hands over a playlist.
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(KEY_TRACK_INDEX, index);

                startService(intent);

                // Clearing the cached view makes updateSeekBar pull the new track's title from the
                // service.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Reconciles the two playlists once the player connects. A service with no list or an empty
     * list receives this screen's list. A matching list is adopted, so both sides share one object
     * and the adapter shows the service's order and current index. A different list is left alone,
     * so other playback continues.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            AudioService.PlayerState state = audioService.getPlayerState();
            // A paused player restarts the blinking time label.
            if (state == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // Apply the active playlist
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // Set the active playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // Does it match the active playlist?
                    boolean matches = playlist.matches(audioPlaylist);
                    if (matches) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // A pending refresh restarts playback from the first track once the service is
                // available.
                if (refreshPending) {
                    // Restart the playlist
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Initialize UI
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCache audioCache;

    /**
     * Points the cache service at this screen's own cache file as soon as it connects; on
     * disconnect the flag and audioCache reference are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio213868_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCache = null;
        }
    };

    // Player UI
    private boolean blinkVisible = false;
    // Toggles the current time so that it blinks while paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private SeekBar seekBar;
    /**
     * Reads the position once a second and re-posts itself on the seek bar only while the service
     * reports playing, so it stops when playback stops. An unknown position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar again on every call. It is enabled only while the service holds this
     * screen's list, and its maximum is the track duration, so progress and seeking use the same
     * time units. The title is pulled from the service only when the cached title view was
     * cleared. The progress updater starts while playing, and a new change listener and the
     * play/pause buttons are set each time.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (audioService != null && isPlayingCurrentPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Register OnSeekBarChangeListener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The service moves only when it holds this list,
                        // but the time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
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
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, not the intent; the
     * manager writes it to the shared file name and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.action.SAVE",
                null,
                this,
                Audio213868_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio213868_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes from the adapter are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds entries for a valid index: track info when the item exists, then the sound and share
     * entries their flags allow. Each entry's item id is the track index and its group id the
     * action, which onContextItemSelected relies on. The ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT_MENU_GROUP_ID,
                        index,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE_CONTEXT_MENU_GROUP_ID,
                        index,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_SOUND_CONTEXT_MENU_GROUP_ID,
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_CONTEXT_MENU_GROUP_ID,
                        index,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; -1 and unknown groups go to the superclass, and
        // handled groups return true.
        final int kTrackIndex = item.getItemId();
        if (kTrackIndex != -1) {
            switch (item.getGroupId()) {
                case PLAY_TRACK_CONTEXT_MENU_GROUP_ID:
                    playTrack(kTrackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case SELECT_TRACK_CONTEXT_MENU_GROUP_ID:
                    playTrack(kTrackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_TRACK_CONTEXT_MENU_GROUP_ID:
                    // Pause and stop reach the service only when it holds this list and the index
                    // is its current track, so commands never hit a track from another screen.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrent(kTrackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                startService(new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
                            }
                        }
                    }
                    break;
                case STOP_TRACK_CONTEXT_MENU_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrent(kTrackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
                            }
                        }
                    }
                    break;
                // For the service's current track, playback seeks to 0 and the cached progress is
                // zeroed. For any other track only the cached progress is zeroed, which needs a
                // connected cache service. The list redraws when either happened.
                case RESET_TRACK_CONTEXT_MENU_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(kTrackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(kTrackIndex), 0);
                            }
                            needRefresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(kTrackIndex), 0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Starts a download with autoplay for downloadable, non-live tracks. The connected
                // cache service is called directly; otherwise a DOWNLOAD intent with AUTOPLAY true
                // starts it.
                case PLAY_PAUSE_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(kTrackIndex);
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(track.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app689954.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI", track.url);
                                intent.putExtra("com.mivorio.dev674155.app689954.extra.AUTOPLAY", true);

                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as above without autoplay: the direct call passes false and the intent
                // carries AUTOPLAY false.
                case DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(kTrackIndex);
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(track.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app689954.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI", track.url);
                                intent.putExtra("com.mivorio.dev674155.app689954.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a connected cache service; there is no intent fallback.
                case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(kTrackIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                // Deleting uses the connected cache service or, failing that, a DELETE intent
                // naming the track URL.
                case DELETE_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(kTrackIndex);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app689954.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app689954.extra.FROM_URI", track.url);

                                startService(intent);
                            }
                        }
                    }
                    break;
                // Sound entries run a chain: write settings first, then storage, then
                // setAsRingtone. On API 23 and later without write access it goes dialog, settings
                // screen, onActivityResult, checkStoragePermission, permission prompt,
                // onRequestPermissionsResult, setAsRingtone.
                case RINGTONE_CONTEXT_MENU_GROUP_ID:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(RINGTONE_CONTEXT_MENU_GROUP_ID, kTrackIndex);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_CONTEXT_MENU_GROUP_ID, kTrackIndex);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID, kTrackIndex);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID, kTrackIndex);
                        }
                    }
                    break;
                case ALARM_SOUND_CONTEXT_MENU_GROUP_ID:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(ALARM_SOUND_CONTEXT_MENU_GROUP_ID, kTrackIndex);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_CONTEXT_MENU_GROUP_ID, kTrackIndex);
                        }
                    }
                    break;
                // Share text comes from buildTitle; if that is empty, the listening_to string is
                // built around the app name instead. Missing lists or items show a toast and
                // nothing is shared.
                case SHARE_CONTEXT_MENU_GROUP_ID:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem itemAtIndex = playlist.getItem(kTrackIndex);
                            if (itemAtIndex != null) {
                                String title = buildTitle(itemAtIndex);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppInfo.getAppName(this, typeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog for that id
                // starts the lookup.
                case TRACK_INFO_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem itemAtIndex = playlist.getItem(kTrackIndex);
                        if (itemAtIndex != null) {
                            boolean online = itemAtIndex.source.isLive();
                            gettingTrackInfo = itemAtIndex;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return (super.onContextItemSelected(item));
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so it counts as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        } else {
            return true;
        }
    }

    /**
     * Builds each managed dialog once; onPrepareDialog fills it on every show. Closing the info
     * dialog by OK or cancel clears showingTrackInfo, so a recreated activity does not reopen it.
     * Cancelling the progress dialog cancels any running lookup and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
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
    public void onClick(View view) {
        if (view != null) {
            final int kViewId = view.getId();
            if (kViewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(KEY_TRACK_INDEX, trackIndex);
                    intent.putExtra(KEY_PLAYER_TYPE, 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (kViewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (kViewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (kViewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (kViewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (kViewId == R.id.indicator_shuffle) {
                // The button toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (kViewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * True when the service is connected and holds a list matching this screen's, whether or not
     * it is playing at the moment.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev674155.app689954.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev674155.app689954.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands the given playlist to the service, carrying over the active track if the service plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // This will prepare the playlist if it isn't already
                Playlist.prepare();
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Transfer the active track index, but they may contain a track that we don't, in which case, ignore
                    int activeTrackIndex = audioPlaylist.getCurrentIndex();
                    if (activeTrackIndex == -1 || !AudioItem.isSame(audioPlaylist.getItem(activeTrackIndex), audioService.getCurrentItem())) {
                        AudioItem activeTrack = audioService.getCurrentItem();
                        if (activeTrack != null) {
                            activeTrackIndex = newPlaylist.indexOf(activeTrack);
                            if (activeTrackIndex == -1) {
                                activeTrackIndex = newPlaylist.indexOfUrl(activeTrack.url);
                            }
                        } else {
                            activeTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(activeTrackIndex)) {
                        newPlaylist.setCurrentIndex(activeTrackIndex);
                    }
                }
                // The new list takes the player's state, so rows show the right play or pause
                // badge.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Update
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles playlist manager results. LOADED adopts the loaded list, keeping the stored modes,
     * syncs the service, redraws, saves and refreshes the player controls. NOT_LOADED falls back
     * to expanding. EXPANDED adopts the list like LOADED, without the save or control refresh, and
     * hides the spinner. An ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because it compares with the old list; a
                // service with no list counts as using this one.
                boolean serviceUsesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Keep the repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio213868_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager, using the same file
                    // name.
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        // Update
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // The time label blinks again if the adopted list is the one the paused
                    // service holds.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        // If the service is paused, start the blink controller
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Keep the repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio213868_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceUsesPlaylist) {
                        // Update
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must hold a valid status name, since valueOf throws on
                    // anything else; only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }

            }
        }
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the current list. It then scrolls
     * to the row saved by savePlaylistState, defaulting to 0. With a refresh pending and a
     * connected service, playback restarts at track 0 if the service is stopped, or paused on
     * another list.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio213868));
            } else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is private to this activity, unlike the named file the mode setters
            // use.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The stored REPEAT_MODE name wins, with OFF as the default when nothing is stored; a stored
     * name that is not an enum constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences localPrefs = getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", MODE_PRIVATE);
        if (localPrefs != null) {
            String modeName = localPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode: the stored PLAYLIST_MODE name wins, SEQUENTIAL is the default, and
     * the stored text must be a valid enum name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences localPrefs = getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", MODE_PRIVATE);
        if (localPrefs != null) {
            String modeName = localPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
       return shuffleMode;
    }

    /**
     * Ignores every player broadcast unless the service holds this screen's list, so another
     * list's playback does not disturb these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev674155.app689954.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.STATE");
                    int playerType = intent.getIntExtra(KEY_PLAYER_TYPE, 0);
                    // The STATE extra must be present and name a valid state, or valueOf throws.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the new title, the pause button and a steady 0:00 before
                        // audio starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Playing:
                            // Playing rebuilds the seek bar for the new duration and stops the
                            // blink.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        case Stopped:
                            // Stopped resets progress and buttons, and blanks the title unless it
                            // already shows no_track.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Every state change redraws the rows, so per-track badges follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev674155.app689954.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(KEY_SEEK_POSITION, 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev674155.app689954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While stopped with some other title showing, the
                    // incoming text is replaced by an empty string.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlayerState playerState = audioService.getPlayerState();
                            if (playerState == AudioService.PlayerState.Stopped
                                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.mivorio.dev674155.app689954.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev674155.app689954.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev674155.app689954.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager's current-playlist slot with a list built without tracks, carrying the
     * stored modes and owner class. The track arrays travel as resource ids, and
     * SAVE_AFTER_EXPANDING makes the manager save when done. The spinner stays until EXPANDED or
     * ERROR arrives, or onStop hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio213868_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio213868/playlist_689954_674155_213868";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio213868_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILES_RES_ID", R.array.Audio213868_track_files);
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio213868_track_titles);
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio213868_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio213868_track_types);
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev674155.app689954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon when visible and removed otherwise.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only when needed, and a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, checking the submenu entries that match the stored modes; an
     * unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id;
                switch (repeat) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = submenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Toolbar stop forwards to the service whatever list it holds.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text prefers the service's current track, adding its URL when showUrl allows.
            // Without one it uses the activity's current item, and it falls back to the app name
            // when still empty.
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getTrackTitle();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem itemAtIndex = audioService.getCurrentItem();
                    if (itemAtIndex != null && itemAtIndex.showUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += itemAtIndex.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTitle(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, typeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items act only when a playlist exists; otherwise the superclass gets the
            // item.
            case R.id.repeat_mode_off:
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
            // Refresh saves the scroll position first, then expands the list again from its
            // resource arrays.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Stores the first fully visible row, with -1 becoming 0, for refreshPlaylistAdapter to scroll
     * back to. It also stores the list's player state and current index, and commit writes
     * synchronously.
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

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists need catching up after a restart. An EXPANDED status expands
        // again. A SAVED status reloads the file if it is younger than one day.
        if (playlistExpandable) {
            // Ads resume only on this expandable-list path.
            AdManager.resume();
            PlaylistStatus status = Audio213868_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A missing telephony manager counts as having telephony. A phone type of NONE, as on devices
     * without a cellular radio, blocks the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        int phoneType = tm.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the system is keeping state for a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and status state that onCreate reads back; the key names on both sides must
     * match exactly. The dialog's scroll offset is captured only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent unless bound or already binding. It then registers the
     * player, ringtone and playlist receivers, and calls updateSeekBar, which disables the bar
     * until onServiceConnected calls it again with a service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev674155.app689954.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(KEY_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app689954.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev674155.app689954.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev674155.app689954.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev674155.app689954.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev674155.app689954.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                // Not exported: only this app's player reaches these controls.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                else
                    registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app689954.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674155.app689954.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app689954.Audio213868.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skips saving when the manager is already saving.
        if (playlistExpandable && !Audio213868_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when only a bind request is pending, and clears both flags so onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again; the spinner is hidden
        // because expansion broadcasts are no longer received.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running lookup is cancelled and the item and service references are released.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached under the "material"
        // key.
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio213868_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * For the info dialog, sets the title, with a fallback for no title. Artist, album, year,
     * stream and description sections are each shown only when their text is non-empty. For the
     * progress dialog, picks a lookup by source. Live streams use the stream task unless the URL
     * failed last time. Assets use the asset task, and anything else uses the URL task. With no
     * item the dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        // The saved offset is applied in a posted runnable, after the text is laid
                        // out, since scrolling before layout cannot reach past the top.
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);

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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem trackItem = gettingTrackInfo;
            if (trackItem != null) {
                if (trackItem.source.isLive()) {
                    // Use the ShoutCast track info service
                    if (isNewHtml(trackItem.url)) {
                        gettingTrackInfo = trackItem;
                        TrackInfoStreamTask.StreamInfoCallback listener = new TrackInfoStreamTask.StreamInfoCallback() {
                            @Override
                            public void onResult(TrackInfo info) {
                                showTrackInfo(trackItem, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                lastBadHtml = url;
                                showTrackInfo(trackItem, TrackInfo.empty());
                            }
                        };
                        TrackInfoStreamTask shoutcastTask = new TrackInfoStreamTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.url});
                    } else {
                        showTrackInfo(trackItem, TrackInfo.empty());
                    }
                } else {
                    // Must be a local file
                    gettingTrackInfo = trackItem;
                    // Shared by the asset and URL lookups. The result is posted to the main
                    // thread, fills the dialog fields with missing tags turned into empty strings,
                    // and shows the info dialog.
                    InfoCallback listener = new InfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo tags) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // A cleared item, as after the progress dialog is
                                        // cancelled, makes a late result do nothing but remove
                                        // that dialog.
                                        if (gettingTrackInfo != null) {
                                            if (tags == null) {
                                                trackInfoTitle = trackItem.title;
                                                trackInfoDescription = trackItem.description;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                            } else {
                                                trackInfoTitle = tags.title != null ? tags.title : trackItem.title;
                                                String desc = trackItem.description;
                                                if (desc == null) {
                                                    desc = "";
                                                }
                                                trackInfoDescription = desc;
                                                String album = tags.album;
                                                if (album == null) {
                                                    album = "";
                                                }
                                                trackInfoAlbum = album;
                                                String artist = tags.artist;
                                                if (artist == null) {
                                                    artist = "";
                                                }
                                                trackInfoArtist = artist;
                                                String year = tags.year;
                                                if (year == null) {
                                                    year = "";
                                                }
                                                trackInfoYear = year;
                                            }
                                            trackInfoShoutcast = "";
                                            gettingTrackInfo = null;
                                            trackInfoTask = null;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    }
                                });
                            }
                        }
                    };
                    if (trackItem.isAsset()) {
                        TrackInfoAssetTask assetTask = new TrackInfoAssetTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = trackItem.url;
                            // A restored dialog can come before the playlist has loaded again.
                            if (playlist == null) throw new IOException("No playlist yet");
                            String folder = playlist.folder;
                            // The folder prefixes the asset name: folder "tracks" and url "a.mp3"
                            // open "tracks/a.mp3"; a null or empty folder opens the url as given.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException for a missing asset, which lands in the
                            // catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {

                            // On failure the info dialog still opens, showing just the item title.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        clearTrackInfo();
                                        trackInfoTitle = trackItem.title;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOW_TRACK_INFO);
                                    }

                                });
                            }

                        }
                    } else {
                        TrackInfoUrlTask urlTask = new TrackInfoUrlTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{trackItem.url});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        // Posted, so the dialog is removed after the current prepare call returns.
                        @Override
                        public void run() {

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    });
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause stores the scroll position and player state.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int vibrantColor) {
        // The dominant swatch colour paints the controls bar unless it is the disabled marker -1.
        // The vibrant colour goes to applyToolbarTheme, where -1 again means use the theme.
        if (dominantColor != TOOLBAR_BACKGROUND_COLOR_DISABLED) {
            toolbarColor = dominantColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(vibrantColor);
    }

    private int toolbarColor;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Continues the pending request only when writing is now allowed and both pending values
        // are set; otherwise the request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        checkStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_CONTEXT_MENU_GROUP_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_CONTEXT_MENU_GROUP_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Without a menu item yet, startProgress records the request so onCreateOptionsMenu can show
     * the spinner.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Also clears any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgress = false;
    }

    /**
     * The marker value that onToolbarSwatchReady tests for; it equals the value applyToolbarTheme
     * treats as use the theme.
     */
    private static final int TOOLBAR_BACKGROUND_COLOR_DISABLED = -1;

    /**
     * -1 takes the active colour from the toolbar theme's primary text colour, and any other value
     * is used as given. If the theme attribute resolves to 0, the active colour is left as it was.
     * The inactive colour starts equal to the active one and is replaced by the theme's secondary
     * text colour when the theme resolves.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        final TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators get the inactive tint here; updateShuffleIcon and updateRepeatIcon later
        // apply the tint for the current mode.
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

}
