/*
 * Drives both track-info lookups end to end under Robolectric: TrackInfoStreamTask against a local
 * HttpServer and TrackInfoUrlTask against the shadow MediaMetadataRetriever. Each lookup runs as a
 * real AsyncTask, and finish polls it in real time while idling the main looper, where results are
 * delivered. Stream callbacks land in answers in call order, a TrackInfo on success or "url code"
 * on error, so one list holds both outcomes.
 */
package com.mivorio.dev674155.app689954;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

    private HttpServer server;
    private final List<Object> answers = new ArrayList<>();
    private final TrackInfoStreamTask.StreamInfoCallback callback = new TrackInfoStreamTask.StreamInfoCallback() {
        @Override
        public void onResult(TrackInfo result) {
            answers.add(result);
        }

        @Override
        public void onError(String url, int code) {
            answers.add(url + " " + code);
        }
    };

    /** A server whose /7.html answers with the status and body, once the gate opens. */
    private String serve(final int status, final String body, final CountDownLatch asked, final CountDownLatch gate) throws Exception {
        // Each call replaces the field, so stopServer stops only the latest server; tests that
        // switch servers stop the old one themselves.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served while the returned address is the stream's, so a passing lookup
        // shows the task reaches the status page from it; other paths get the server's 404.
        server.createContext("/7.html", exchange -> {
            // Counted on arrival, before the gate, so a test can act while the task waits for its
            // answer.
            asked.countDown();
            try {
                // The 5 s limit frees the server thread if the gate never opens; the page is sent
                // either way.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private String serve(int status, String body) throws Exception {
        return serve(status, body, new CountDownLatch(1), new CountDownLatch(0));
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; an AsyncTask reaches FINISHED only once its
        // result, posted to the main looper, is handled, which the idle call does.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private void lookup(String url) throws InterruptedException {
        TrackInfoStreamTask host = new TrackInfoStreamTask(callback);
        host.execute(url);
        finish(host);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void statusPageGivesItsFields() throws Exception {
        // The first six comma fields are the numbers asserted below in order (12, 1, 30, 100, 9,
        // 128); the rest, its comma kept and &amp; decoded, is the title.
        String url = serve(200, "<html><body>12,1,30,100,9,128,Band &amp; Co - Song, live</body></html>");
        lookup(url);

        TrackInfo info = (TrackInfo) answers.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band & Co - Song, live", info.getSongTitle());
    }

    @Test
    public void badOrUnreachablePageAnswersTheErrorPath() throws Exception {
        // A page without the fields and a 404 page both give -1; the same address with no server
        // listening (refused connection) gives -3.
        String notStatus = serve(200, "<html><body>Icecast status</body></html>");
        lookup(notStatus);
        server.stop(0);
        String missing = serve(404, "not found");
        lookup(missing);
        server.stop(0);
        lookup(missing);

        assertEquals(notStatus + " -1", answers.get(0));
        assertEquals(missing + " -1", answers.get(1));
        assertEquals(missing + " -3", answers.get(2));
    }

    @Test
    public void readsTheTagsOfAFile() throws Exception {
        String path = "/sdcard/Music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String broken = "/sdcard/Music/broken.mp3";
        // setDataSource on this path throws, which the task must turn into a null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());

        final List<TrackInfo> tags = new ArrayList<>();
        for (String file : new String[] {path, broken}) {
            // A new task per file, since an AsyncTask can be executed only once.
            TrackInfoUrlTask task = new TrackInfoUrlTask(tags::add);
            task.execute(file);
            finish(task);
        }
        assertEquals("Artist", tags.get(0).artist);
        assertEquals("Album", tags.get(0).album);
        assertEquals("1999", tags.get(0).year);
        assertNull(tags.get(1));
    }

    @Test
    public void aCancelledLookupAnswersNobody() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch gate = new CountDownLatch(1);
        String url = serve(200, "<html><body>1,1,1,1,1,64,Song</body></html>", asked, gate);
        TrackInfoStreamTask host = new TrackInfoStreamTask(callback);
        host.execute(url);
        // Waiting until the request is in flight makes the cancel hit a running lookup, not a
        // queued one.
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        // true interrupts the background thread; the gate opens only afterwards, so any page
        // arrives after the cancel.
        host.cancel(true);
        gate.countDown();
        // A cancelled AsyncTask also reaches FINISHED, so the empty list then shows neither
        // callback ran.
        finish(host);
        assertTrue(answers.isEmpty());
    }
}
