/*
 * Robolectric tests that drive the Audio213865 screen against the AudioService hosted by
 * ServiceHost. Setup starts a loopback HTTP proxy whose answer depends on the request path, opens
 * the screen and waits until the five-row playlist has loaded. Tests click views, open row context
 * menus and use host.await to wait for the service's state. They check the list, the controls,
 * stored preferences, toasts, share intents and the track-info dialogs.
 */
package com.mivorio.dev674155.app689954;

import static com.mivorio.dev674155.app689954.Screens.row;
import static com.mivorio.dev674155.app689954.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio213865Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private HttpServer server;
    /**
     * Read on the server's thread, hence volatile. It sets how many <item> entries the feed
     * returns, and refreshReExpandsTheFeed raises it to 3.
     */
    private volatile int episodes = 2;
    private AudioService audio;
    private Audio213865 screen;
    private RecyclerView list;

    @Before
    public void openFromTheLauncher() throws Exception {
        // The tracks' example.com addresses (the podcast feed, the stream's /7.html) reach a
        // loopback server that serves as their HTTP proxy.
        server = Screens.startProxy(exchange -> {
            // The default body serves the /7.html request: the seven comma-separated fields
            // TrackInfoStreamTask parses, with status 1, bitrate 128 and the song "Band - Song".
            StringBuilder body = new StringBuilder("<html><body>12,1,30,100,9,128,Band - Song</body></html>");
            if (!exchange.getRequestURI().getPath().equals("/7.html")) {
                body = new StringBuilder("<rss><channel><title>Show</title>");
                // Any other path gets the RSS feed, with one item per episode. The count is read
                // on each request, so a later change to episodes shows up on the next fetch.
                for (int i = 1; i <= episodes; i++) {
                    body.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"http://feeds.example.com/")
                            .append(i).append(".mp3\"/></item>");
                }
                body.append("</channel></rss>");
            }
            Screens.respond(exchange, 200, body.toString());
        });
        // Every source the shadow player opens reports a 60000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = host.service(AudioService.class);

        screen = Screens.open(Audio213865.class);
        list = screen.findViewById(R.id.recycler);
        // LOAD finds no saved playlist, so the screen asks the manager to EXPAND the arrays and the feed.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
    }

    @After
    public void stopServer() {
        Screens.stopProxy(server);
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        host.deliverStarted();
        // Runs what the click posted to the main thread before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the row's context menu open and picks the entry of the group. */
    private void contextItem(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fires the row's OnCreateContextMenuListener. TrackListAdapter forwards
        // that with the row's position, filling the builder as a long press would.
        row(list, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by group id rather than item id, and the first match is picked.
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no group " + group);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Reads the titles from the adapter's playlist, not from bound rows, so rows off
            // screen count as well.
            titles.add(((TrackListAdapter) list.getAdapter()).getItem(i).title);
        }
        return titles;
    }

    @Test
    public void listShowsTheTracksAndATapPlaysOne() throws Exception {
        assertEquals("A short tone", text(row(list, 0), android.R.id.text1));
        assertEquals("A live SHOUTcast stream", text(row(list, 1), android.R.id.text2));
        assertEquals("Episode 2", text(row(list, 4), android.R.id.text1));

        row(list, 0).performClick();
        host.await(() -> audio.isPlaying());
        assertEquals("A short tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, audio.getPlayerState());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
    }

    @Test
    public void pauseNextAndPrevious() throws Exception {
        row(list, 0).performClick();
        host.await(() -> audio.isPlaying());
        click(R.id.pause);
        assertTrue(audio.isPaused() && shown(R.id.play) && !shown(R.id.pause));

        click(R.id.next);
        host.await(() -> audio.isPlaying());
        assertEquals("Live radio", text(screen.getWindow().getDecorView(), R.id.track_title));
        click(R.id.prev);
        // isAsset tells the tone apart from the stream that played just before, so the wait
        // doesn't end while that stream is still playing.
        host.await(() -> audio.isPlaying() && audio.getCurrentItem().isAsset());
        assertEquals("A short tone", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void playWithNoTrackChosenPlaysTheFirst() throws Exception {
        click(R.id.play);
        host.await(() -> audio.isPlaying());
        assertEquals("A short tone", audio.getCurrentItem().title);
    }

    @Test
    public void controlsAreReadableOnTheirBackground() {
        View controls = screen.findViewById(R.id.music_controls);
        int title = ((TextView) controls.findViewById(R.id.track_title)).getCurrentTextColor();
        // 4.5:1 is the WCAG minimum contrast for normal text. The cast requires the controls'
        // background to be a ColorDrawable.
        assertTrue(ColorUtils.calculateContrast(title, ((ColorDrawable) controls.getBackground()).getColor()) >= 4.5);
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKept() throws Exception {
        // The modes are stored in a preferences file named after AudioActivity, not after this
        // screen's class.
        SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev674155.app689954.AudioActivity", Context.MODE_PRIVATE);
        String[] titles = titles().toArray(new String[0]);
        List<String> repeat = new ArrayList<>();
        // Three clicks cycle through ONE_TRACK, ALL_TRACKS and back to OFF. Each step records the
        // stored preference, the service's mode and the latest toast.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            repeat.add(prefs.getString("REPEAT_MODE", null) + " " + audio.getRepeatMode() + " " + ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList("ONE_TRACK ONE_TRACK Repeating the current track",
                "ALL_TRACKS ALL_TRACKS Repeating all tracks", "OFF OFF Repeat is off"), repeat);

        // Track 3 is made current first, so the final check can see the cursor kept across shuffle
        // on and off.
        row(list, 3).performClick();
        host.await(() -> audio.isPlaying());
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        // Shuffle off puts the tracks back in their order, and the cursor stays on the current one.
        assertEquals(Arrays.asList(titles), titles());
        assertEquals(3, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void afterShuffleATappedRowPlaysTheTrackItShows() throws Exception {
        List<String> order = titles();
        row(list, 0);
        click(R.id.indicator_shuffle);
        while (titles().equals(order)) {
            // A shuffle that left every track in place: off and on again.
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
        }
        // moved is the first row whose track differs from the original order. Tapping it therefore
        // tells the shuffled position apart from the original one.
        int moved = 0;
        while (titles().get(moved).equals(order.get(moved))) {
            moved++;
        }
        String shown = text(row(list, moved), android.R.id.text1);
        row(list, moved).performClick();
        host.await(() -> audio.isPlaying());
        assertEquals(shown, audio.getCurrentItem().title);

        click(R.id.indicator_shuffle);
        // After shuffle is off, that row again shows the track it held before shuffling.
        assertEquals(order.get(moved), text(row(list, moved), android.R.id.text1));
    }

    @Test
    public void shareSendsTheListeningText() throws Exception {
        // The row's context entry in group 4 starts the share checked here. This remote track's
        // text adds its URL, while the asset tone shared below has its title only.
        contextItem(2, 4);
        assertEquals("Listening to Sample track http://media.example.com/audio/sample.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        row(list, 0).performClick();
        host.await(() -> audio.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to A short tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private AlertDialog infoDialog(String expected, int id) throws InterruptedException {
        // Waits until the latest dialog is a showing AlertDialog with the given field visible,
        // because the lookups finish on background tasks.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id).getVisibility() == View.VISIBLE);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The field's text is the assertion message, so a mismatch shows what the dialog held.
        assertTrue(text(dialog.getWindow().getDecorView(), id), text(dialog.getWindow().getDecorView(), id).contains(expected));
        return dialog;
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndAStreamsStatus() throws Exception {
        // Every file descriptor maps to the data source "asset", so the metadata added below
        // reaches the descriptor that TrackInfoAssetTask passes.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        // The context entry in group 6 starts the lookup whose dialog infoDialog waits for.
        contextItem(0, 6);
        AlertDialog dialog = infoDialog("Tone maker", R.id.artist_text);
        assertEquals("2026", text(dialog.getWindow().getDecorView(), R.id.year_text));
        // An asset's tags come with no stream status, so the SHOUTcast field stays hidden.
        assertTrue(dialog.findViewById(R.id.shoutcast_text).getVisibility() != View.VISIBLE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Robolectric's showDialog prepares a managed dialog only when it creates it; Android
        // prepares it on every show.
        screen.removeDialog(2);

        contextItem(1, 6);
        // Row 1 is the stream. Its lookup fetches /7.html through the proxy, and the parsed
        // bitrate appears in the SHOUTcast field.
        dialog = infoDialog("Bitrate: 128 kbps", R.id.shoutcast_text);
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.shoutcast_text).startsWith("Online"));
        // The title field joins the track's title and the stream's song title with a blank line.
        assertEquals("Live radio\n\nBand - Song", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertTrue(dialog.findViewById(R.id.artist_text).getVisibility() != View.VISIBLE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The screen is recreated (a rotation) while the asset's tags are read: Android restores
        // the progress dialog before the playlist has loaded again.
        contextItem(0, 6);
        screen = Screens.recreateWithProgressDialog(screen);
        list = screen.findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        contextItem(0, 6); // asked again once the list is back
        infoDialog("Tone maker", R.id.artist_text);
    }

    @Test
    public void refreshReExpandsTheFeed() throws Exception {
        episodes = 3;
        // The refresh menu fetches the feed again, now with three episodes, so the list grows to
        // six rows.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.await(() -> list.getAdapter().getItemCount() == 6);
        assertEquals("Episode 3", text(row(list, 5), android.R.id.text1));
        // Once refreshed, the playlist manager reports the new list as saved.
        assertEquals(PlaylistStatus.SAVED, Audio213865_PlaylistManager.getStatus(screen));
    }
}
