package com.mivorio.dev674155.app689954;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio213866Test {

    private final ServiceHost host = new ServiceHost();
    private final AtomicInteger statusPages = new AtomicInteger();
    private volatile boolean stationUp = true;
    private HttpServer server;
    private AudioService audio;
    private Audio213866 screen;
    private RecyclerView list;

    @Before
    public void openFromTheLauncher() throws Exception {
        // A loopback server stands in for the tracks' example.com hosts as their HTTP proxy: the
        // talks feed and the station's /7.html status page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = "<rss><channel><title>Talks</title><item><title>Talk 1</title><enclosure url=\"http://talks.example.com/1.mp3\"/></item>"
                    + "<item><title>Talk 2</title><enclosure url=\"http://talks.example.com/2.mp3\"/></item></channel></rss>";
            if (exchange.getRequestURI().getPath().equals("/7.html")) {
                statusPages.incrementAndGet();
                body = stationUp ? "<html><body>3,1,10,50,2,64,Host - Late show</body></html>" : "<html>moved</html>";
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = host.service(AudioService.class);

        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView entries = launcher.findViewById(R.id.list);
        entries.measure(0, 0);
        entries.layout(0, 0, 480, 2000);
        int position = Arrays.asList(launcher.getParentClassNamesArray()).indexOf("Audio213866");
        entries.performItemClick(entries.getChildAt(position), position, position);
        screen = Robolectric.buildActivity(Audio213866.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        list = screen.findViewById(R.id.recycler);
        // LOAD finds no saved playlist, so the manager EXPANDs the arrays and the feed.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** Does the host's part (started services, main looper) until the condition holds, at most 10 s. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.deliverStarted();
            ShadowLooper.idleMainLooper();
        }
    }

    private View row(int index) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Picks "Track info" in the row's context menu and waits for the info dialog. */
    private View trackInfo(int index) throws InterruptedException {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View view = dialog.getWindow().getDecorView();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return view;
    }

    private static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listShowsTheTracksAndATapPlaysOne() throws Exception {
        assertEquals("A chime", text(row(0), android.R.id.text1));
        assertEquals("A live SHOUTcast stream", text(row(1), android.R.id.text2));
        assertEquals("Talk 2", text(row(3), android.R.id.text1));

        row(0).performClick();
        await(() -> audio.isPlaying());
        View controls = screen.getWindow().getDecorView();
        assertEquals("A chime", text(controls, R.id.track_title));
        assertTrue(shown(controls, R.id.pause) && !shown(controls, R.id.play));
        await(() -> Audio213866_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
    }

    @Test
    public void trackInfoShowsTagsAStationsStatusAndOnlyTheItemWhenTheStationFails() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell maker");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        View info = trackInfo(0);
        assertEquals("A chime", text(info, R.id.title_text));
        assertEquals("Bell maker", text(info, R.id.artist_text));
        assertEquals("2025", text(info, R.id.year_text));
        assertTrue(!shown(info, R.id.album_text) && !shown(info, R.id.shoutcast_text));

        info = trackInfo(1);
        assertEquals("Night radio\n\nHost - Late show", text(info, R.id.title_text));
        assertEquals("Online\nListeners: 3 of 2\nPeak listeners: 10\nMax listeners: 50\nBitrate: 64 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("http://radio.example.com:8000/", text(info, R.id.description_text));
        assertTrue(!shown(info, R.id.artist_text));

        // A failing status page shows the item alone, and the address is not asked again.
        stationUp = false;
        for (int i = 0; i < 2; i++) {
            info = trackInfo(1);
            assertEquals("Night radio", text(info, R.id.title_text));
            assertTrue(!shown(info, R.id.shoutcast_text) && shown(info, R.id.description_text));
        }
        assertEquals(2, statusPages.get());
    }
}
