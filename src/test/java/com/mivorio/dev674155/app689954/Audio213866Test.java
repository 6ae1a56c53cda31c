/*
 * Drives the Audio213866 screen under Robolectric from launch to its Track info dialog. Setup
 * starts a loopback proxy that serves a two-item podcast feed and a station status page, opens the
 * screen, and waits until the playlist manager has filled the list with four rows. Tests then tap
 * rows and check the shared AudioService and the on-screen controls, or open Track info through
 * the row's real context menu and read the dialog's fields. The stationUp flag lets a test make
 * the status page fail, and statusPages counts how often the page was fetched. @After stops the
 * proxy after every test.
 */
package com.mivorio.dev674155.app689954;

import static com.mivorio.dev674155.app689954.Screens.row;
import static com.mivorio.dev674155.app689954.Screens.shown;
import static com.mivorio.dev674155.app689954.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio213866Test {

    /**
     * Hands out the AudioService the screen plays through and polls conditions that become true on
     * other threads.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * Counts only /7.html requests, so a test can prove a failed station is not asked again.
     */
    private final AtomicInteger statusPages = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it.
     */
    private volatile boolean stationUp = true;
    private HttpServer server;
    private AudioService audio;
    private Audio213866 screen;
    private RecyclerView list;

    @Before
    public void openFromTheLauncher() throws Exception {
        // A loopback server stands in for the tracks' example.com hosts as their HTTP proxy: the
        // talks feed and the station's /7.html status page.
        server = Screens.startProxy(exchange -> {
            // Every path except /7.html gets this feed; its two episodes follow the screen's two
            // own tracks, which gives the four rows that setup waits for.
            String body = "<rss><channel><title>Talks</title><item><title>Talk 1</title><enclosure url=\"http://talks.example.com/1.mp3\"/></item>"
                    + "<item><title>Talk 2</title><enclosure url=\"http://talks.example.com/2.mp3\"/></item></channel></rss>";
            if (exchange.getRequestURI().getPath().equals("/7.html")) {
                statusPages.incrementAndGet();
                // The page with fields fills the status lines and the song title, as the
                // assertions below trace; the moved page has no fields, so the screen shows the
                // item alone.
                body = stationUp ? "<html><body>3,1,10,50,2,64,Host - Late show</body></html>" : "<html>moved</html>";
            }
            Screens.respond(exchange, 200, body);
        });
        // Every source reports a 60000 ms duration with no preparation delay, so a tapped track
        // can start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = host.service(AudioService.class);

        screen = Screens.open(Audio213866.class);
        list = screen.findViewById(R.id.recycler);
        // LOAD finds no saved playlist, so the manager EXPANDs the arrays and the feed.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
    }

    @After
    public void stopServer() {
        Screens.stopProxy(server);
    }

    /** Picks "Track info" in the row's context menu and waits for the info dialog. */
    private View trackInfo(int index) throws InterruptedException {
        askTrackInfo(index);
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View view = dialog.getWindow().getDecorView();
        // Closing with the positive button means the next call waits for a newly shown dialog
        // instead of finding this one still up; the returned decor view stays readable after the
        // dialog closes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return view;
    }

    private void askTrackInfo(int index) {
        // The row builds its own entries into a real ContextMenuBuilder, and entry 0 is taken as
        // Track info.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(list, index).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
    }

    @Test
    public void listShowsTheTracksAndATapPlaysOne() throws Exception {
        assertEquals("A chime", text(row(list, 0), android.R.id.text1));
        assertEquals("A live SHOUTcast stream", text(row(list, 1), android.R.id.text2));
        assertEquals("Talk 2", text(row(list, 3), android.R.id.text1));

        row(list, 0).performClick();
        host.await(() -> audio.isPlaying());
        View controls = screen.getWindow().getDecorView();
        assertEquals("A chime", text(controls, R.id.track_title));
        assertTrue(shown(controls, R.id.pause) && !shown(controls, R.id.play));
        // Once playback starts the manager writes the playlist back, so its status settles on
        // SAVED.
        host.await(() -> Audio213866_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
    }

    @Test
    public void goToTheCurrentTrackSaysThereIsNone() throws Exception {
        row(list, 3).performClick();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTagsAStationsStatusAndOnlyTheItemWhenTheStationFails() throws Exception {
        // Every asset opened by file descriptor maps to the key "asset", so the tags registered
        // next are the ones row 0's lookup reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell maker");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        View info = trackInfo(0);
        assertEquals("A chime", text(info, R.id.title_text));
        assertEquals("Bell maker", text(info, R.id.artist_text));
        assertEquals("2025", text(info, R.id.year_text));
        // No album tag was registered and an asset has no station, so both fields stay hidden.
        assertTrue(!shown(info, R.id.album_text) && !shown(info, R.id.shoutcast_text));

        info = trackInfo(1);
        // The last field of the status page is added as the song title after a blank line.
        assertEquals("Night radio\n\nHost - Late show", text(info, R.id.title_text));
        // Traced from the page's fields: 3 current listeners, 2 unique, 10 peak, 50 max, and 64
        // for the bitrate.
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMax listeners: 50\nBitrate: 64 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("A live SHOUTcast stream", text(info, R.id.description_text));
        assertTrue(!shown(info, R.id.artist_text));

        // A failing status page shows the item alone, and the address is not asked again.
        stationUp = false;
        // The first round fetches the failing page, and the second must not fetch again.
        for (int i = 0; i < 2; i++) {
            info = trackInfo(1);
            assertEquals("Night radio", text(info, R.id.title_text));
            assertTrue(!shown(info, R.id.shoutcast_text) && shown(info, R.id.description_text));
        }
        // One good fetch and one failed fetch make 2; a third would mean the failure was not
        // remembered.
        assertEquals(2, statusPages.get());

        // Recreated (a rotation) while the chime's tags are read: the progress dialog comes back
        // before the playlist has loaded again.
        askTrackInfo(0);
        // The request above is not waited on, so the tag lookup is still running when the screen
        // is recreated.
        screen = Screens.recreateWithProgressDialog(screen);
        list = screen.findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // After recreation a new lookup still reads the registered artist tag.
        assertEquals("Bell maker", text(trackInfo(0), R.id.artist_text));
    }
}
