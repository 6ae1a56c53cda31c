/*
 * Drives the Audio213870 screen, whose station has no status page. A loopback proxy serves a
 * podcast feed and answers /7.html with 404, counting each request. Setup waits until the manager
 * has filled four rows. trackInfo reads the dialog, then dismisses and removes managed dialog 2 so
 * that the next request prepares it again. The tests check playback controls after a tap, an
 * asset's tags, a failing station asked only once, and a lookup that survives recreation.
 */
package com.mivorio.dev674155.app689954;

import static com.mivorio.dev674155.app689954.Screens.row;
import static com.mivorio.dev674155.app689954.Screens.text;
import static org.junit.Assert.assertEquals;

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
public class Audio213870Test {

    private final ServiceHost host = new ServiceHost();
    /**
     * Counts status-page requests; the failure test expects 1 after two Track info requests.
     */
    private final AtomicInteger statusPages = new AtomicInteger();
    private HttpServer server;
    private AudioService audio;
    private Audio213870 screen;
    private RecyclerView list;

    @Before
    public void openFromTheLauncher() throws Exception {
        // A loopback server is the HTTP proxy of the tracks' example.com addresses: it serves the
        // podcast feed, and the station has no status page.
        server = Screens.startProxy(exchange -> {
            if (exchange.getRequestURI().getPath().equals("/7.html")) {
                statusPages.incrementAndGet();
                // The status page always fails, so every stream lookup shows only the item.
                Screens.respond(exchange, 404, null);
            } else {
                // The feed's two episodes become rows 2 and 3, after the screen's own tone and
                // station.
                Screens.respond(exchange, 200, "<rss><channel><title>Shows</title><item><title>Episode 1</title><enclosure url=\"http://feeds.example.com/1.mp3\"/>"
                        + "</item><item><title>Episode 2</title><enclosure url=\"http://feeds.example.com/2.mp3\"/></item></channel></rss>");
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = host.service(AudioService.class);

        screen = Screens.open(Audio213870.class);
        list = screen.findViewById(R.id.recycler);
        // No saved playlist yet: the manager expands the arrays and the feed.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
    }

    @After
    public void stopServer() {
        Screens.stopProxy(server);
    }

    /** Asks for the row's track info from its context menu and waits for the info dialog. */
    private View trackInfo(int index) throws InterruptedException {
        askTrackInfo(index);
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The decor view is taken before dismissal and can still be read after the dialog closes.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Robolectric prepares a managed dialog only when it creates it; Android on every show.
        ShadowDialog.getLatestDialog().dismiss();
        // Dialog 2 is removed so that the next request creates it again and fills it for its row.
        screen.removeDialog(2);
        return dialog;
    }

    private void askTrackInfo(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(list, index).createContextMenu(menu);
        // Entry 0 of the row's context menu is taken as Track info.
        screen.onContextItemSelected(menu.getItem(0));
    }

    @Test
    public void listsItsTracksAndPlaysTheTappedOne() throws Exception {
        assertEquals("A tone", text(row(list, 0), android.R.id.text1));
        assertEquals("A live SHOUTcast stream", text(row(list, 1), android.R.id.text2));
        assertEquals("Episode 2", text(row(list, 3), android.R.id.text1));

        // The tap is asynchronous, so the check waits for the service to report playing.
        row(list, 0).performClick();
        host.await(() -> audio.isPlaying());
        assertEquals("A tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndAFailingStationsTitleOnce() throws Exception {
        // Every descriptor-opened asset maps to "asset", the key the artist below is registered
        // under.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        View dialog = trackInfo(0);
        assertEquals("Tone maker", text(dialog, R.id.artist_text));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.artist_text).getVisibility());
        // No year tag is registered, so that field stays gone.
        assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());

        // The station's status page fails: title and description only, and the page isn't asked again.
        for (int i = 0; i < 2; i++) {
            // Each round must show the station's title and description and hide the status and tag
            // fields.
            dialog = trackInfo(1);
            assertEquals("The station", text(dialog, R.id.title_text));
            assertEquals("A live SHOUTcast stream", text(dialog, R.id.description_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        }
        // Two rounds make only one request: the first fails, and the second is answered from the
        // remembered failure.
        assertEquals(1, statusPages.get());

        // Recreated (a rotation) while the tone's tags are read: the progress dialog comes back
        // before the playlist has loaded again.
        askTrackInfo(0);
        // The lookup requested just before is still running, so recreation restores its progress
        // dialog.
        screen = Screens.recreateWithProgressDialog(screen);
        list = screen.findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // A new lookup after recreation still reads the tone's artist tag.
        assertEquals("Tone maker", text(trackInfo(0), R.id.artist_text));
    }
}
