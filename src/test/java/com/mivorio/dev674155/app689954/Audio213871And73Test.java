/*
 * Tests Audio213873 and Audio213871 with the real AudioService and a loopback server instead of a
 * proxy. startServer serves a one-episode feed and a status page at fixed paths, and base holds
 * the server's address so tracks can point at it. playsTappedRow registers media info for one
 * address, taps the row, and checks the service and the controls. trackInfo picks the Track info
 * entry by its title and waits for the info dialog rather than the progress dialog. The 213871
 * test saves an expanded playlist first, so the screen loads it instead of expanding its own.
 */
package com.mivorio.dev674155.app689954;

import static com.mivorio.dev674155.app689954.Screens.row;
import static com.mivorio.dev674155.app689954.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio213871And73Test {

    /**
     * Provides the AudioService and bounded waits for state set on other threads.
     */
    private final ServiceHost host = new ServiceHost();
    private HttpServer server;
    /**
     * The server's own address with its chosen port, filled by startServer and used in feed links
     * and track addresses.
     */
    private String base;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A loopback podcast feed with one episode and a SHOUTcast status page. */
    private void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The episode's enclosure points back at this server, so the episode's address depends on
        // the port that was chosen.
        serve("/feed.xml", "<rss><channel><title>The Show</title><item><title>Episode 1</title>"
                + "<description>All about tones</description><author>Ann</author>"
                + "<pubDate>Mon, 02 Mar 2020 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"" + base + "/ep1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>");
        // The status page whose last field, "Song Title", must end the stream's title.
        serve("/7.html", "<html><body>5,1,10,100,4,128,Song Title</body></html>");
        server.start();
    }

    private void serve(String path, final String body) {
        // Each path always answers 200 with its fixed body.
        server.createContext(path, exchange -> Screens.respond(exchange, 200, body));
    }

    /** Taps the row and checks that the real AudioService plays it and the controls show it. */
    private void playsTappedRow(final Activity activity, int index, String url, String title) throws Exception {
        // This class sets no global media info provider, so each played address must be registered
        // here or it cannot be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        row(activity.findViewById(R.id.recycler), index).performClick();
        final AudioService service = host.service(AudioService.class);
        host.await(() -> service.isPlaying());
        // The service must be playing the tapped row's exact address.
        assertEquals(url, service.getCurrentItem().url);
        assertEquals(title, text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    /** Long-presses the row, picks Track info and waits for the track-info dialog. */
    private View trackInfo(Activity activity, int index) throws Exception {
        askTrackInfo(activity, index);
        host.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The lookup first shows a progress dialog, so the wait only ends on a dialog that is
            // not one.
            return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
        });
        // Fields are read under the scroll view, which only the info dialog has.
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private void askTrackInfo(Activity activity, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity.findViewById(R.id.recycler), index).createContextMenu(menu);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++) {
            // The entry is found by its title rather than by position, so the order of the menu
            // entries does not matter.
            if (activity.getString(R.string.audio_context_menu_track_info).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                info = menu.getItem(i);
            }
        }
        // Clearing the latest dialog keeps one left from an earlier request from ending the next
        // wait.
        ShadowDialog.reset();
        // The screen must claim the item by returning true.
        assertTrue(activity.onContextItemSelected(info));
    }

    @Test
    public void audio213873ListsItsTracksPlaysTheTappedOneAndShowsAnAssetsInfo() throws Exception {
        host.service(AudioService.class);
        Audio213873 activity = Screens.open(Audio213873.class);
        // Running the main looper's pending work lets the list fill before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Three tracks: row 0 is the asset and row 2 the web track.
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("A short tone", text(row(recycler, 0), android.R.id.text1));
        assertEquals("Sample track", text(row(recycler, 2), android.R.id.text1));
        playsTappedRow(activity, 2, "https://media.example.com/audio/sample.mp3", "Sample track");

        // The asset's tags are read from the packaged file; a file gets no station status.
        View info = trackInfo(activity, 0);
        assertEquals("A short tone", text(info, R.id.title_text));
        assertEquals("Half a second of 440 Hz, shipped with the app", text(info, R.id.description_text));
        // A file or asset has no station, so the status field is gone.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void audio213871LoadsItsPodcastPlaysAnEpisodeAndShowsItsDetails() throws Exception {
        // The server starts first, because the saved playlist below points its podcast and stream
        // at base.
        startServer();
        // The playlist as the manager expanded and saved it on an earlier run: the feed's episode and a stream.
        Playlist saved = new Playlist.PlaylistExpander("Audio213871/playlist_689954_674155_213871", "Podcast")
                .expand(new String[] {base + "/feed.xml", base + "/", "tone.wav"}, new String[] {"A podcast", "Live radio", "A tone"},
                        new String[] {"The episodes", "A live SHOUTcast stream", ""}, new String[] {"PODCAST", "STREAM", "ASSET"})
                .build();
        // The playlist is saved under the name the screen loads, so it opens with the episode, the
        // stream and the tone, which makes three rows.
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Audio213871_playlist.json");

        host.service(AudioService.class);
        Audio213871 activity = Screens.open(Audio213871.class);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        host.await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3);
        assertEquals("Episode 1", text(row(recycler, 0), android.R.id.text1));
        assertEquals("Live radio", text(row(recycler, 1), android.R.id.text1));
        // The episode's address comes from the feed's enclosure, so it uses this run's port.
        playsTappedRow(activity, 0, base + "/ep1.mp3", "Episode 1");

        // The episode's details: its description from the feed, and its file's tags.
        String episode = base + "/ep1.mp3";
        // The retriever shadow keys tags by the episode's address, so the info lookup reads these
        // three.
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Example");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Show");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        View info = trackInfo(activity, 0);
        assertEquals("Episode 1", text(info, R.id.title_text));
        assertEquals("Ann Example", text(info, R.id.artist_text));
        assertEquals("The Show", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        // The description comes from the feed item, not from the file's tags.
        assertEquals("All about tones", text(info, R.id.description_text));
        // An episode file has no station, so the status stays gone.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on
        // every showDialog, so the dialog is dropped to be prepared again.
        activity.removeDialog(2);

        // The stream's details come from its server's status page.
        info = trackInfo(activity, 1);
        // The stream's title ends with the last field of the status page.
        assertTrue(text(info, R.id.title_text).endsWith("Song Title"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        ShadowDialog.getLatestDialog().dismiss();
        // Removed so that the next request prepares dialog 2 again for its row.
        activity.removeDialog(2);

        // Recreated (a rotation) while the asset's tags are read: the progress dialog comes back
        // before the playlist has loaded again.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        ShadowMediaMetadataRetriever.addMetadata("tone", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        // The request is not waited on, so the lookup is still running during recreation.
        askTrackInfo(activity, 2);
        Audio213871 recreated = Screens.recreateWithProgressDialog(activity);
        RecyclerView relisted = recreated.findViewById(R.id.recycler);
        // The recreated screen loads the saved playlist again before it is read.
        host.await(() -> relisted.getAdapter() != null && relisted.getAdapter().getItemCount() == 3);
        // The restored lookup shows the item alone; asked again, the info has the tags.
        assertEquals("A tone", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
        // The restored dialog must be closed and removed before the next request, or it would be
        // shown again unchanged.
        ShadowDialog.getLatestDialog().dismiss();
        recreated.removeDialog(2);
        // A fresh request on the recreated screen reads the tone's artist.
        assertEquals("Tone maker", text(trackInfo(recreated, 2), R.id.artist_text));
    }
}
