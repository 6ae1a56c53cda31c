/*
 * Drives the Audio213867 screen under Robolectric, from opening it to playing a row and reading
 * its Track info dialog. A loopback proxy serves the talk show's feed and a station status page
 * whose HTTP code the onAir flag switches between 200 and 404, while statusPages counts the page's
 * fetches. Setup waits until the manager has filled four rows. trackInfo removes the managed
 * dialog 2 before each request so that the request prepares it again, and the tests dismiss the
 * dialog themselves after reading it.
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio213867Test {

    private final ServiceHost host = new ServiceHost();
    private final AtomicInteger statusPages = new AtomicInteger();
    /**
     * Volatile because the proxy's handler thread reads it while the test changes it.
     */
    private volatile boolean onAir = true;
    private HttpServer server;
    private AudioService audio;
    private Audio213867 screen;
    private RecyclerView list;

    @Before
    public void openFromTheLauncher() throws Exception {
        // A loopback server is the HTTP proxy of the tracks' example.com addresses: the talk
        // show's feed and the station's /7.html status page.
        server = Screens.startProxy(exchange -> {
            // Any path other than /7.html gets this two-episode feed, which adds rows 2 and 3
            // after the screen's own two tracks.
            String body = "<rss><channel><title>Talk</title><item><title>Talk 1</title><enclosure url=\"http://feeds.example.com/t1.mp3\"/>"
                    + "</item><item><title>Talk 2</title><enclosure url=\"http://feeds.example.com/t2.mp3\"/></item></channel></rss>";
            int code = 200;
            if (exchange.getRequestURI().getPath().equals("/7.html")) {
                statusPages.incrementAndGet();
                body = "<html><body>5,1,20,50,4,64,Host - Topic</body></html>";
                // Only the code changes while the body stays parseable, so the screen must treat
                // the 404 as a failure because of its code alone.
                code = onAir ? 200 : 404;
            }
            Screens.respond(exchange, code, body);
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = host.service(AudioService.class);

        screen = Screens.open(Audio213867.class);
        list = screen.findViewById(R.id.recycler);
        // LOAD finds no saved playlist, so the manager EXPANDs the arrays and the feed.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
    }

    @After
    public void stopServer() {
        Screens.stopProxy(server);
    }

    /** Long-presses the row and picks its "Track info" entry (group 6), then waits for the dialog. */
    private View trackInfo(int index) throws InterruptedException {
        // Without removing it, Robolectric would show dialog 2 as it was first prepared, with the
        // previous row's contents.
        screen.removeDialog(2);
        askTrackInfo(index);
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private void askTrackInfo(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(list, index).createContextMenu(menu);
        // The Track info entry's id equals the row index, so findItem picks the entry for this
        // row.
        screen.onContextItemSelected(menu.findItem(index));
    }

    @Test
    public void listShowsTheTracksAndATapPlaysOne() throws Exception {
        assertEquals("A chime", text(row(list, 0), android.R.id.text1));
        assertEquals("A live talk station", text(row(list, 1), android.R.id.text2));
        assertEquals("Talk 2", text(row(list, 3), android.R.id.text1));

        row(list, 0).performClick();
        host.await(() -> audio.isPlaying());
        // The service's current item must be the tapped track, not only the title the controls
        // show.
        assertEquals("A chime", audio.getCurrentItem().title);
        assertEquals("A chime", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertTrue(shown(screen.getWindow().getDecorView(), R.id.pause));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsWithItsGenre() throws Exception {
        // Descriptor-opened assets map to "chime", the key the tags below are registered under.
        DataSource.setFileDescriptorTransform((fd, offset) -> "chime");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("chime"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell maker");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("chime"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        View dialog = trackInfo(0);
        assertEquals("A chime", text(dialog, R.id.title_text));
        assertEquals("Bell maker", text(dialog, R.id.artist_text));
        assertEquals("Ambient", text(dialog, R.id.genre_text));
        // The heading is shown along with the genre, while the year and station status have no
        // data and stay hidden.
        assertTrue(shown(dialog, R.id.genre_heading) && !shown(dialog, R.id.year_text) && !shown(dialog, R.id.shoutcast_text));
        // Dismissed so that the unawaited request below is the only dialog left running.
        ShadowDialog.getLatestDialog().dismiss();

        // Recreated (a rotation) while the chime's tags are read: the progress dialog comes back
        // before the playlist has loaded again.
        askTrackInfo(0);
        // The tag lookup started above is still running when the screen is recreated, so its
        // progress dialog is restored with the new instance.
        screen = Screens.recreateWithProgressDialog(screen);
        list = screen.findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // A new request after recreation still reads the registered genre.
        assertEquals("Ambient", text(trackInfo(0), R.id.genre_text));
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndSkipsAFailedStatusPage() throws Exception {
        // With the page up, the last field "Host - Topic" is added to the title after a blank
        // line.
        View dialog = trackInfo(1);
        assertEquals("Talk radio\n\nHost - Topic", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Online"));
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
        ShadowDialog.getLatestDialog().dismiss();

        // A failing status page still opens the info, and is not asked again.
        onAir = false;
        // The 404 fetch is the second request to the page and shows the item alone.
        dialog = trackInfo(1);
        assertEquals("Talk radio", text(dialog, R.id.title_text));
        assertTrue(!shown(dialog, R.id.shoutcast_text) && shown(dialog, R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Asked again after the failure, the dialog still opens with the description.
        dialog = trackInfo(1);
        assertEquals("A live talk station", text(dialog, R.id.description_text));
        // One good fetch plus one failed fetch make 2; this third request did not reach the page.
        assertEquals(2, statusPages.get());
    }
}
