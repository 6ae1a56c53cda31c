/*
 * Tests the audio cache service end to end against a local HTTP server that always answers with
 * the same 50000-byte body, sent as audio, or as HTML when the path starts with /page. Each test
 * sends an action intent to the service and takes the intent the service started for a worker
 * (FileDownloader, AudioCacheSaver or AudioCacheLoader). It then runs that worker's onHandleIntent
 * by hand and idles the main looper, so posted results and broadcasts arrive before the asserts.
 * Two latches pace the slow path, and tearDown always opens the gate so no handler thread is left
 * waiting.
 */
package com.mivorio.dev674155.app689954;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.mivorio.dev674155.app689954.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.mivorio.dev674155.app689954.";
    /**
     * Static, and refilled in every setUp with the low byte of each index, so index 300 holds 44.
     * Any lost, repeated or reordered chunk then fails assertArrayEquals.
     */
    private static final byte[] BODY = new byte[50000];

    /**
     * Counted down once by the slow handler after it has flushed the first 1000 bytes, so the test
     * knows a transfer is in flight before it cancels.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * The slow handler waits on this for up to 10 s. Once it is open, getCount is 0 and later
     * /slow requests are served in one write.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
        // Port 0 binds a free loopback port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The type is chosen by path prefix, so /page.mp3 comes back as HTML despite its
            // extension, which the refusal test relies on.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Declares the full length even for the paused response, so the client expects all
            // 50000 bytes.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int start = 0;
                // Only a /slow request made while the gate is closed pauses after 1000 bytes; a
                // retry after the gate opens gets the whole body at once.
                if (path.startsWith("/slow") && gate.getCount() > 0) {
                    out.write(BODY, 0, 1000);
                    out.flush();
                    requested.countDown();
                    try {
                        gate.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // On interrupt the handler returns early with the response cut short;
                        // try-with-resources still closes the stream.
                        return;
                    }
                    // Resuming at offset 1000 sends every byte exactly once across the two writes.
                    start = 1000;
                }
                out.write(BODY, start, BODY.length - start);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Releases any handler still parked on the gate, so server.stop(0) does not leave a thread
        // blocked for up to 10 s.
        gate.countDown();
        server.stop(0);
    }

    private static void idle() {
        // Runs everything queued on the main looper, including broadcasts and status updates that
        // workers post back to the service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(AudioCacheService target, String action, String extra, String value) {
        // Action and extra names are built from PREFIX; every call uses startId 1.
        target.onStartCommand(new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value), 0, 1);
    }

    /** The host's part: the intent the app last started for the given service. */
    private Intent started(Class<?> type) {
        // getNextStartedService removes the intent it returns, so each call consumes one start;
        // the class-name check proves the service started the expected worker.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Intent broadcast(String action) {
        // Searches from the newest broadcast backwards, so the latest one wins when the same
        // action was sent more than once in a test.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    /**
     * Full download path: DOWNLOAD makes the service start FileDownloader, which is built with
     * that same intent and run synchronously; the idle then delivers its results to the service.
     */
    private FileDownloader download(String url) {
        send(service, "DOWNLOAD", "FROM_URI", url);
        Intent intent = started(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        downloader.onHandleIntent(intent);
        idle();
        return downloader;
    }

    @Test
    public void downloadSavesTheFileAndASecondDownloadFindsItInTheCache() throws Exception {
        String url = base + "/track.mp3";
        download(url);
        assertEquals(url, broadcast(PREFIX + "AudioCache.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(service.getLocalPath(url)).toPath()));
        assertTrue(service.getItem(url).complete);
        assertEquals(CacheState.DOWNLOADED, service.getStatus(url));

        // A second DOWNLOAD of a complete item must answer ALREADY_IN_CACHE with the local path,
        // report READY and start no worker.
        send(service, "DOWNLOAD", "FROM_URI", url);
        assertEquals(service.getLocalPath(url), broadcast(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(CacheState.READY, service.getStatus(url));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "/track.mp3";
        download(url);
        File file = new File(service.getLocalPath(url));
        send(service, "DELETE", "FROM_URI", url);
        // Deletion finishes asynchronously, so this polls up to 500 times at 10 ms (about 5 s),
        // idling each round until DELETED is broadcast.
        for (int i = 0; i < 500 && broadcast(PREFIX + "AudioCache.broadcast.DELETED") == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(url, broadcast(PREFIX + "AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void anHtmlAnswerIsRefusedWithAnError() {
        String url = base + "/page.mp3";
        download(url);
        assertNotNull(broadcast(PREFIX + "AudioCache.broadcast.ERROR"));
        assertNull(broadcast(PREFIX + "AudioCache.broadcast.DOWNLOADED"));
        assertEquals(CacheState.ERROR, service.getStatus(url));
        // The refused HTML body must not be left on disk at the local path.
        assertFalse(new File(service.getLocalPath(url)).exists());
    }

    @Test
    public void cancellingLeavesNoPartialFileAndTheNextDownloadStillRuns() throws Exception {
        String url = base + "/slow.mp3";
        send(service, "DOWNLOAD", "FROM_URI", url);
        Intent intent = started(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        // onHandleIntent runs on its own thread because the server holds the body at the gate; on
        // the test thread the cancel below could never be sent.
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        // First waits for the 1000-byte chunk, then polls until the service reports DOWNLOADING,
        // so the cancel hits a live transfer.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        for (int i = 0; i < 500 && service.getStatus(url) != CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            idle();
        }
        // cancelDownload makes the service start FileDownloader again. That intent goes to the
        // same downloader instance via onStartCommand (startId 2) while its worker thread is still
        // inside onHandleIntent.
        service.cancelDownload(url);
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        // The gate opens only after the cancel is delivered, so the rest of the body arrives after
        // cancelling; the join is bounded at 5 s.
        gate.countDown();
        worker.join(5000);
        idle();
        assertEquals(CacheState.CANCELLED, service.getStatus(url));
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getLocalPath(url)).exists());

        // A retry downloads again, also on the downloader that took the cancel.
        send(service, "DOWNLOAD", "FROM_URI", url);
        // The retry must not be answered from the cache, because the cancelled file was not kept.
        assertNull(broadcast(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE"));
        // Reuses the downloader that took the cancel; with the gate now open the server sends the
        // full body in one write.
        downloader.onHandleIntent(started(FileDownloader.class));
        idle();
        assertEquals(CacheState.DOWNLOADED, service.getStatus(url));
        assertArrayEquals(BODY, Files.readAllBytes(new File(service.getLocalPath(url)).toPath()));
    }

    @Test
    public void aSavedCacheLoadsBackTheSame() {
        String url = base + "/track.mp3";
        download(url);
        // Progress 1234 is set before saving so it can be checked after loading.
        service.setProgress(url, 1234);
        send(service, "SAVE_CACHE", "FILENAME", "test_cache.dat");
        Intent save = started(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        idle();
        assertEquals("test_cache.dat", broadcast(PREFIX + "AudioCache.broadcast.SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

        // A new service instance starts empty, so anything it holds after LOAD_CACHE must come
        // from the saved file.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(fresh.contains(url));
        send(fresh, "LOAD_CACHE", "FILENAME", "test_cache.dat");
        Intent load = started(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();
        assertNotNull(broadcast(PREFIX + "AudioCache.broadcast.LOADED"));
        CacheItem item = fresh.getItem(url);
        assertTrue(item.complete);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertEquals(1234, item.progress);
        assertEquals(service.getLocalPath(url), item.localPath);
    }
}
