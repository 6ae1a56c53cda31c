/*
 * Drives the player service through its start-command actions, with Robolectric's shadow media
 * player in place of real decoding. setUp gives three paths a 1000 ms duration each, builds a
 * playlist titled A, B, C from them and hands it to the service. Each action goes through
 * onStartCommand followed by a main-looper idle, and results are read from the broadcasts the
 * application recorded, in send order. The file also covers the ringtone service's MediaStore
 * insert, when the interstitial helper runs its action relative to the ad, the helper's static
 * state receiver, and that all eight audio screens register their state receivers as not exported.
 */
package com.mivorio.dev674155.app689954;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.mivorio.dev674155.app689954.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        String[] files = {"/music/a.mp3", "/music/b.mp3", "/music/c.mp3"};
        for (String file : files) {
            // ShadowMediaPlayer.MediaInfo takes a duration and a preparation delay: 1000 ms long,
            // prepared with no delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // expand takes parallel arrays of paths, titles, descriptions and track types; index i of
        // each forms item i.
        playlist = new Playlist.PlaylistExpander("Audio/test", "Test")
                .expand(files, new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"FILE", "FILE", "FILE"}).build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    /**
     * The index is optional and only its first value is used; actions without a track pass none.
     */
    private void send(String action, int... index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index.length > 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index[0]);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling runs posted preparation and completion callbacks and delivers broadcasts before
        // the test reads any state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the STATE extra of every STATE_CHANGED broadcast in send order, so tests can assert
     * the whole sequence of transitions.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the newest broadcast with the prefixed action, or null if none was sent.
     */
    private Intent last(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PREFIX + action).equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private void finishTrack() {
        // Advances 1100 ms, past the 1000 ms duration, so the shadow player completes the track
        // and the service's completion handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playSendsPlayingWithTheCurrentItem() {
        send(service.getPlayAction(), 1);
        // A single play from the stopped state goes through Preparing, then Playing.
        assertEquals(List.of("Preparing", "Playing"), states());
        AudioItem item = last("broadcast.STATE_CHANGED").getParcelableExtra(PREFIX + "extra.CURRENT_ITEM");
        assertEquals("/music/b.mp3", item.url);
        assertEquals("B", last("broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void completedTrackMovesOnByTheRepeatMode() {
        send(service.getPlayAction(), 0);
        // Under the starting repeat mode, completing A moves on to B.
        finishTrack();
        assertEquals("B", service.getTrackTitle());

        // ONE_TRACK makes the completed B play again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals("B", service.getTrackTitle());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, completing the last track (index 2) stops playback and the position reads -1.
        send(service.getPlayAction(), 2);
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void pauseStopPreviousAndNext() {
        send(service.getPlayAction(), 1);
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());

        // Manual next at the last track keeps C; two previous then go from C to B to A.
        send(service.getNextAction());
        assertEquals("C", service.getCurrentItem().title);
        send(service.getNextAction());
        assertEquals("C", service.getCurrentItem().title);
        send(service.getPrevAction());
        send(service.getPrevAction());
        assertEquals("A", service.getCurrentItem().title);

        send(service.getStopAction());
        assertTrue(service.isStopped());
        // Stop also leaves the service without a current track.
        assertFalse(service.hasTrack());
    }

    @Test
    public void badSourceSendsError() {
        // addException makes the shadow player throw this exception for the path, and its message
        // must reach the ERROR broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/a.mp3"), new IOException("unreadable"));
        send(service.getPlayAction(), 0);
        assertTrue(last("broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("unreadable"));
        assertTrue(service.isStopped());
    }

    @Test
    public void setsAFileAsTheRingtone() throws IOException {
        File track = new File(app.getFilesDir(), "tone.mp3");
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(new byte[]{1, 2, 3});
        }
        AudioItem item = new AudioItem(AudioItem.TrackType.FILE, track.getAbsolutePath(), "Tone", "");
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // onHandleIntent is called directly, so the insert and the broadcast are done before the
        // asserts.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);

        assertNotNull(last("SetRingtoneService.RINGTONE_SET"));
        // Reads the first insert the shadow resolver recorded: for TYPE_NOTIFICATION it must go
        // under the notifications directory with IS_NOTIFICATION set.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        // The inserted row's authority must match the default notification sound's, showing the
        // file was set as that default.
        assertEquals(shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri().getAuthority(),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).getAuthority());
    }

    /**
     * Always available and eligible; the test injects the timing and whether showing succeeds, and
     * each show attempt logs "show".
     */
    static class Interstitial extends InterstitialHelperBase {
        int timing;
        boolean shown;
        List<String> events;

        @Override protected boolean isAvailable() { return true; }
        @Override protected boolean isEligible(Activity activity) { return true; }
        @Override protected int getActionTiming() { return timing; }
        @Override protected boolean showInterstitial(Activity activity) {
            events.add("show");
            return shown;
        }
    }

    /**
     * Records the order of the action, the show attempt, and the points after showing and after
     * the activity stops.
     */
    private List<String> runAround(int timing, boolean shown) {
        Interstitial interstitial = new Interstitial();
        interstitial.timing = timing;
        interstitial.shown = shown;
        interstitial.events = new ArrayList<>();
        // A null activity is passed because the overrides above ignore it.
        interstitial.showWithCallback(null, () -> interstitial.events.add("action"));
        interstitial.events.add("shown");
        interstitial.onActivityStopped();
        interstitial.events.add("stopped");
        interstitial.onActivityDestroyed();
        return interstitial.events;
    }

    @Test
    public void interstitialRunsTheActionAtItsTiming() {
        // IMMEDIATE runs the action before showing, AFTER_SHOW right after it, and ON_STOP waits
        // for the stop. When the show reports failure, ON_STOP runs the action right after the
        // attempt instead of waiting.
        assertEquals(List.of("action", "show", "shown", "stopped"), runAround(ActionTiming.IMMEDIATE, true));
        assertEquals(List.of("show", "action", "shown", "stopped"), runAround(ActionTiming.AFTER_SHOW, true));
        assertEquals(List.of("show", "shown", "action", "stopped"), runAround(ActionTiming.ON_STOP, true));
        assertEquals(List.of("show", "action", "shown", "stopped"), runAround(ActionTiming.ON_STOP, false));
    }

    @Test
    public void interstitialTakesThePausedItemFromTheService() {
        // The receiver is static on the application; with waitingForItem set, the pause broadcast
        // must fill currentItem with C and clear the flag.
        InterstitialHelperBase.registerStateReceiver(app);
        InterstitialHelperBase.waitingForItem = true;
        send(service.getPlayAction(), 2);
        send(service.getPauseAction());
        assertEquals("C", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.waitingForItem);
        InterstitialHelperBase.unregisterStateReceiver(app);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachScreenTakesThePlayersStateFromThisAppAlone() throws Exception {
        // Binding to AudioService returns this service's binder, so every screen connects to the
        // instance under test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // Each screen class is loaded by name from its suffix and opened through Screens.open.
        for (String screen : new String[] {"213865", "213866", "213867", "213868", "213869", "213870", "213871", "213873"}) {
            Screens.open((Class<Activity>) Class.forName(PREFIX + "Audio" + screen));
        }
        int screens = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(PREFIX + "broadcast.STATE_CHANGED")) {
                screens++;
                // Every state receiver must carry RECEIVER_NOT_EXPORTED; a failure names the
                // offending receiver.
                assertTrue(receiver.broadcastReceiver.toString(), (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
            }
        }
        // Exactly eight: one state receiver per screen.
        assertEquals(8, screens);
    }
}
