package com.mivorio.dev674155.app689954;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio213868And69Test {
    private static final String[] SCREENS = {"Audio213868", "Audio213869"};
    // The tracks both screens ship: an asset, a live stream and a web file.
    private static final int ASSET = 0, STREAM = 1, FILE = 2;
    private static final String FILE_URL = "http://media.example.com/audio/sample.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private HttpServer server;

    @Before
    public void setUp() {
        // Every asset opened by descriptor is "asset" to the media shadows.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(FILE_URL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Web album");
        host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Taps the screen's launcher entry and starts the activity the launcher asks for. */
    @SuppressWarnings("unchecked")
    private Activity open(String screen) throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = launcher.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        int position = Arrays.asList(launcher.getParentClassNamesArray()).indexOf(screen);
        list.performItemClick(list.getChildAt(position), position, position);
        Intent intent = shadowOf(app).getNextStartedActivity();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        host.deliverStarted();
        return activity;
    }

    private static RecyclerView rows(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    private String[] titles(String screen) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()));
    }

    @Test
    public void eachScreenListsItsTracksAndPlaysTheTappedOne() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen);
            RecyclerView recycler = rows(activity);
            String[] titles = titles(screen);
            assertEquals(titles.length, recycler.getAdapter().getItemCount());
            assertEquals(titles[FILE], ((TextView) recycler.getChildAt(FILE).findViewById(android.R.id.text1)).getText().toString());

            recycler.getChildAt(ASSET).performClick();
            host.deliverStarted();
            AudioService service = host.service(AudioService.class);
            assertTrue(screen, service.isPlaying());
            assertEquals(titles[ASSET], service.getCurrentItem().title);
            assertEquals(screen, View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            assertEquals(screen, View.GONE, activity.findViewById(R.id.play).getVisibility());
            activity.finish();
        }
    }

    /** Chooses "Track info" for the row and waits (bounded) for the info dialog. */
    private Dialog trackInfo(Activity activity, int index) throws InterruptedException {
        // Android prepares a managed dialog on every show, Robolectric only on its creation:
        // removing the last one lets the next show prepare it, as the host does.
        activity.removeDialog(2);
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no track info for row " + index);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void trackInfoShowsAnAssetsAndAFilesTagsAndAStreamsStatus() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicBoolean down = new AtomicBoolean();
        server.createContext("/7.html", exchange -> {
            if (down.get()) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            byte[] page = "<html><body>12,1,30,100,25,128,Song title</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        for (String screen : SCREENS) {
            Activity activity = open(screen);
            String[] titles = titles(screen);
            ((TrackListAdapter) rows(activity).getAdapter()).getItem(STREAM).url =
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/";

            Dialog dialog = trackInfo(activity, ASSET);
            assertEquals(screen, "Tone maker", text(dialog, R.id.artist_text));
            assertEquals("(hidden)", text(dialog, R.id.shoutcast_text));

            dialog = trackInfo(activity, FILE);
            assertEquals(screen, "Web album", text(dialog, R.id.album_text));
            assertEquals("(hidden)", text(dialog, R.id.artist_text));

            dialog = trackInfo(activity, STREAM);
            String crlf = System.getProperty("line.separator");
            assertEquals(titles[STREAM] + crlf + crlf + "Song title", text(dialog, R.id.title_text));
            assertTrue(text(dialog, R.id.shoutcast_text), text(dialog, R.id.shoutcast_text).contains(
                    activity.getString(R.string.metadata_current_listeners, 12, 25)));
            assertEquals("(hidden)", text(dialog, R.id.album_text));

            // A station that fails gives the title alone, and is not asked again.
            down.set(true);
            assertEquals(titles[STREAM], text(trackInfo(activity, STREAM), R.id.title_text));
            down.set(false);
            dialog = trackInfo(activity, STREAM);
            assertEquals(titles[STREAM], text(dialog, R.id.title_text));
            assertEquals("(hidden)", text(dialog, R.id.shoutcast_text));
            activity.finish();
        }
    }
}

