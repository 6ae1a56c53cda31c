/*
 * Runs the same checks on Audio213868 and Audio213869, which ship the same three kinds of track:
 * an asset, a live stream and a web file. setUp maps every descriptor-opened asset to one
 * retriever key, registers tags for the asset and the web file, and gives every media source a
 * short duration. Each test loops over both screens: it opens one, reads the screen's own title
 * array by name, drives a row, and finishes the activity before moving to the next. The station
 * test runs its own loopback server, points the stream row at it, and flips a flag to make the
 * status page fail.
 */
package com.mivorio.dev674155.app689954;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio213868And69Test {
    /**
     * Both screens go through one test body, so any behaviour they share is checked on each.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio213868.class, Audio213869.class);
    // The tracks both screens ship: an asset, a live stream and a web file.
    private static final int ASSET = 0, STREAM = 1, FILE = 2;
    /**
     * The web file's address as the retriever shadow keys it; the album registered for it must
     * appear in the FILE row's info.
     */
    private static final String FILE_URL = "http://media.example.com/audio/sample.mp3";

    /**
     * Used to look up each screen's title array by name.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private HttpServer server;

    @Before
    public void setUp() {
        // Every asset opened by descriptor is "asset" to the media shadows.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every source reports 1000 ms and no preparation delay, so playback can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The key matches the descriptor transform above, so this artist belongs to the ASSET row.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(FILE_URL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Web album");
        // Taken from the host before any screen opens, so the service exists when a screen starts
        // it.
        host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens the screen from the launcher and does the host's part for the services it starts. */
    private Activity open(Class<? extends Activity> type) {
        Activity activity = Screens.open(type);
        // The host delivers services the screen started only when it is asked, so this runs right
        // after opening.
        host.deliverStarted();
        return activity;
    }

    private String[] titles(String screen) {
        // The array name is "<SimpleName>_track_titles"; getIdentifier returns 0 for an unknown
        // name, and getStringArray then throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()));
    }

    @Test
    public void eachScreenListsItsTracksAndPlaysTheTappedOne() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            String screen = type.getSimpleName();
            Activity activity = open(type);
            RecyclerView recycler = activity.findViewById(R.id.recycler);
            String[] titles = titles(screen);
            // The adapter must hold exactly one row per entry in the title array.
            assertEquals(titles.length, recycler.getAdapter().getItemCount());
            assertEquals(titles[FILE], Screens.text(Screens.row(recycler, FILE), android.R.id.text1));

            Screens.row(recycler, ASSET).performClick();
            // The tap starts the service again, so the host must deliver it before the playing
            // state is checked.
            host.deliverStarted();
            AudioService service = host.service(AudioService.class);
            // The screen's name is the failure message, which tells the two loop passes apart.
            assertTrue(screen, service.isPlaying());
            assertEquals(titles[ASSET], service.getCurrentItem().title);
            assertEquals(screen, View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            assertEquals(screen, View.GONE, activity.findViewById(R.id.play).getVisibility());
            // Finishing the activity keeps the first screen from affecting the second pass.
            activity.finish();
        }
    }

    /** Chooses "Track info" for the row and waits (bounded) for the info dialog. */
    private Dialog trackInfo(Activity activity, int index) throws InterruptedException {
        // Android prepares a managed dialog on every show, Robolectric only on its creation:
        // removing the last one lets the next show prepare it, as the host does.
        activity.removeDialog(2);
        // The screen handles a plain item whose id is the row index and whose group is 6 as Track
        // info, so no long press is needed.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        // The handler must return true, which shows it claimed the item.
        assertTrue(activity.onContextItemSelected(item));
        // Requiring title_text means a progress dialog shown during the lookup does not end the
        // wait.
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden fields read as "(hidden)", so one comparison checks both visibility and text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void trackInfoShowsAnAssetsAndAFilesTagsAndAStreamsStatus() throws Exception {
        // Port 0 lets the system choose a free port, which the stream's address reads back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicBoolean down = new AtomicBoolean();
        server.createContext("/7.html", exchange -> {
            if (down.get()) {
                // A 503 with no body is the failure case the screen must remember.
                Screens.respond(exchange, 503, null);
            } else {
                // From the assertions: the first field (12) and the fifth (25) fill the
                // current-listeners line, and the last field is appended to the title.
                Screens.respond(exchange, 200, "<html><body>12,1,30,100,25,128,Song title</body></html>");
            }
        });
        server.start();
        for (Class<? extends Activity> type : SCREENS) {
            String screen = type.getSimpleName();
            Activity activity = open(type);
            String[] titles = titles(screen);
            ((TrackListAdapter) activity.<RecyclerView>findViewById(R.id.recycler).getAdapter()).getItem(STREAM).url =
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/";

            Dialog dialog = trackInfo(activity, ASSET);
            assertEquals(screen, titles[ASSET], text(dialog, R.id.title_text));
            assertEquals(screen, "Tone maker", text(dialog, R.id.artist_text));
            assertEquals("(hidden)", text(dialog, R.id.shoutcast_text));

            dialog = trackInfo(activity, FILE);
            assertEquals(screen, titles[FILE], text(dialog, R.id.title_text));
            assertEquals(screen, "Web album", text(dialog, R.id.album_text));
            assertEquals("(hidden)", text(dialog, R.id.artist_text));

            dialog = trackInfo(activity, STREAM);
            String lineSeparator = System.getProperty("line.separator");
            // The title and the song title are joined by two platform line separators, which
            // leaves a blank line between them.
            assertEquals(titles[STREAM] + lineSeparator + lineSeparator + "Song title", text(dialog, R.id.title_text));
            assertTrue(text(dialog, R.id.shoutcast_text), text(dialog, R.id.shoutcast_text).contains(
                    activity.getString(R.string.metadata_current_listeners, 12, 25)));
            assertEquals("(hidden)", text(dialog, R.id.album_text));

            // A station that fails gives the title alone, and is not asked again.
            down.set(true);
            // The 503 is the station's failure, so only the title is shown.
            assertEquals(titles[STREAM], text(trackInfo(activity, STREAM), R.id.title_text));
            down.set(false);
            // Even with the page back up, the failed station is not asked again, so the status
            // stays hidden.
            dialog = trackInfo(activity, STREAM);
            assertEquals(titles[STREAM], text(dialog, R.id.title_text));
            assertEquals("(hidden)", text(dialog, R.id.shoutcast_text));
            activity.finish();
        }
    }
}

