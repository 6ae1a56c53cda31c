/*
 * Runs each of the eight per-screen playlist manager services through expand, save, load and
 * cancel, then tests Playlist directly: feed expansion over a local HTTP server, advance and
 * previous under every repeat mode, and shuffle. Manager classes are found by name from the screen
 * suffix. Their static playlist getter and setter are reached by reflection, so the test can hand
 * in a starting playlist and read back the result. Managers answer from a worker, so each command
 * clears recorded broadcasts first and polls for the expected action for up to 10 s.
 */
package com.mivorio.dev674155.app689954;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = "com.mivorio.dev674155.app689954.";
    private static final String[] SCREENS = {"213865", "213866", "213867", "213868", "213869", "213870", "213871", "213873"};
    // The screens' own track arrays join with the screens; any four string arrays serve the manager.
    private static final int ARRAY = android.R.array.emailAddressTypes;

    /** Starts the manager with the intent, as the host does, and waits (bounded) for its answer. */
    private Intent send(String screen, String action, String filename, long maxAge, String expect) throws Exception {
        // Clearing first means await only sees answers to this command.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        Robolectric.buildService(manager(screen), intent(screen, action, filename, maxAge)).create().startCommand(0, 1);
        return await(screen, expect);
    }

    private static Intent intent(String screen, String action, String filename, long maxAge) {
        // The action name is scoped to the screen, while the extras use shared names.
        Intent intent = new Intent(PREFIX + "Audio" + screen + ".PlaylistManager.action." + action);
        intent.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        for (String extra : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            intent.putExtra(PREFIX + "PlaylistManager.extra." + extra + "_RES_ID", ARRAY);
        }
        // Makes every EXPAND also save, which is why the expand below waits for PLAYLIST_SAVED.
        intent.putExtra(PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static Intent await(String screen, String expect) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Checks every 10 ms for up to 10 s; on timeout the error lists every broadcast seen.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            Intent broadcast = sent(screen, expect);
            if (broadcast != null) return broadcast;
        }
        throw new AssertionError("no " + expect + " from " + screen + ": " + shadowOf(app).getBroadcastIntents());
    }

    private static Intent sent(String screen, String broadcast) {
        try {
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if ((PREFIX + "Audio" + screen + ".PlaylistManager.broadcast." + broadcast).equals(intent.getAction())) return intent;
            }
        } catch (java.util.ConcurrentModificationException e) {
            // the manager's worker is still sending: look again
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> manager(String screen) throws ClassNotFoundException {
        return (Class<? extends Service>) Class.forName(PREFIX + "Audio" + screen + "_PlaylistManager");
    }

    /** The manager's static playlist hand-over (getCurrentPlaylist/getPlaylist and their setters). */
    private static Object playlist(String screen, Playlist set) throws Exception {
        // Picks the static get or set method named Playlist or CurrentPlaylist: the no-argument
        // one to read, the one-argument one to set.
        for (Method m : manager(screen).getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getName().matches("(get|set)(Current)?Playlist")) {
                m.setAccessible(true);
                if (set == null && m.getParameterCount() == 0) return m.invoke(null);
                if (set != null && m.getParameterCount() == 1) return m.invoke(null, set);
            }
        }
        throw new AssertionError(screen);
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
        String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(ARRAY);
        for (String screen : SCREENS) {
            String file = "Audio" + screen + "_playlist.json";
            Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
            // The cache key set here must come back as PLAYLIST_ID in the expanded broadcast.
            base.cacheKey = "Audio" + screen + "/playlist_689954_674155_" + screen;
            playlist(screen, base.build());

            // PLAYLIST_EXPANDED is checked after the save answer, because it was sent before the
            // save.
            send(screen, "EXPAND", file, 0, "PLAYLIST_SAVED"); // saved after expanding
            Intent expanded = sent(screen, "PLAYLIST_EXPANDED");
            assertEquals(base.cacheKey, expanded.getStringExtra(PREFIX + "PlaylistManager.extra.PLAYLIST_ID"));
            Playlist built = (Playlist) playlist(screen, null);
            assertEquals(files.length, built.size());
            assertEquals(files[1], built.getItemUri(1));
            assertEquals("Audio" + screen, built.folder);
            send(screen, "SAVE", file, 0, "PLAYLIST_SAVED");

            // Resetting to the unexpanded playlist means the load must replace it; the result must
            // be a new object equal to the expanded one.
            playlist(screen, base.build());
            // 86400000 ms is one day, the maximum age of the file.
            send(screen, "LOAD", file, 86400000L, "PLAYLIST_LOADED");
            Playlist loaded = (Playlist) playlist(screen, null);
            assertTrue(loaded != built && loaded.isEqualTo(built));
            assertEquals(built.getItem(2).title, loaded.getItem(2).title);

            File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), file);
            // Backdating the file by two days exceeds the one-day limit, so the load reports
            // STALE; a maximum age of 0 turns the check off.
            assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            Intent stale = send(screen, "LOAD", file, 86400000L, "PLAYLIST_NOT_LOADED");
            assertEquals("STALE", stale.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
            send(screen, "LOAD", file, 0, "PLAYLIST_LOADED"); // no age limit

            // A file that does not exist reports NOT_FOUND.
            Intent missing = send(screen, "LOAD", "none.json", 86400000L, "PLAYLIST_NOT_LOADED");
            assertEquals("NOT_FOUND", missing.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
        }
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() throws Exception {
        for (String screen : SCREENS) {
            String file = "Audio" + screen + "_playlist.json";
            playlist(screen, new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication()).build());
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            // CANCEL, EXPAND and SAVE go to one controller with startIds 1 to 3, and the SAVE
            // answer is awaited because it follows the expand's outcome.
            ServiceController<? extends Service> service = Robolectric.buildService(manager(screen),
                    intent(screen, "CANCEL", file, 0)).create().startCommand(0, 1);
            service.withIntent(intent(screen, "EXPAND", file, 0)).startCommand(0, 2);
            service.withIntent(intent(screen, "SAVE", file, 0)).startCommand(0, 3);
            await(screen, "PLAYLIST_SAVED"); // handled after the expand
            int errors = 0;
            for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (broadcast.getAction().endsWith(".broadcast.ERROR")) {
                    errors++;
                    // The earlier cancel must end the expand with exactly one CANCELLED_EXPANDING
                    // error and no PLAYLIST_EXPANDED.
                    assertEquals(screen, "CANCELLED_EXPANDING", broadcast.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
                }
            }
            assertEquals(screen, 1, errors);
            assertNull(sent(screen, "PLAYLIST_EXPANDED"));
        }
    }

    @Test
    public void feedExpandsIntoItsItemsAndAFailedFetchFails() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            // Three items: one with every field, one with no enclosure, and one with only an
            // enclosure URL.
            byte[] body = ("<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                    + "<channel><title>Show</title>"
                    + "<item><title>One</title><itunes:author>Ann</itunes:author><pubDate>Tue, 15 Dec 2026 10:00:00 +0000</pubDate>"
                    + "<description><![CDATA[First <b>one</b>]]></description><enclosure url=\"http://h/1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>No audio</title></item>"
                    + "<item><title>Two</title><enclosure url=\"http://h/2.mp3\"/></item></channel></rss>").getBytes("UTF-8");
            // The /feed context also receives /feed/gone, which gets 404 with the same body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/feed") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
            Playlist playlist = new Playlist.PlaylistExpander("id", "title").expand(
                    new String[] {"live.mp3", feed}, new String[] {"Live", "Feed"},
                    new String[] {"", ""}, new String[] {"stream", "PODCAST"}).build();
            // 3 = the live stream plus the two items with enclosures; the item without audio is
            // dropped.
            assertEquals(3, playlist.size());
            assertTrue(playlist.getItem(0).source.isLive());
            AudioItem one = playlist.getItem(1);
            assertEquals("One", one.title);
            assertEquals("Ann", one.artist);
            assertEquals("Show", one.album);
            // The year is taken from the item's pubDate.
            assertEquals("2026", one.year);
            // The CDATA description keeps its markup as text.
            assertEquals("First <b>one</b>", one.description);
            assertEquals("http://h/2.mp3", playlist.getItemUri(2));
            assertTrue(one.isDownloadable() && !one.source.isLive());

            // A failed fetch (404) makes build return null.
            assertNull(new Playlist.PlaylistExpander("id", "title").expand(new String[] {feed + "/gone"},
                    new String[] {"Feed"}, new String[] {""}, new String[] {"podcast"}).build());
        } finally {
            server.stop(0);
        }
    }

    private static Playlist tracks(int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) files[i] = "t" + i + ".mp3";
        // The paths serve as titles and descriptions too, with an empty track-type array.
        return new Playlist.PlaylistExpander("list", "List").expand(files, files, files, new String[0]).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatModeAtBothEnds() {
        Playlist p = tracks(3);
        // With no current track, the first advance selects index 0 and returns true.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL)); // no current track yet: the first
        assertEquals(0, p.getCurrentIndex());
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            p.repeatMode = mode;
            boolean all = mode == Playlist.RepeatMode.ALL_TRACKS;
            p.setCurrentIndex(0);
            // Previous at index 0 wraps to 2 only under ALL_TRACKS; otherwise it returns false and
            // stays at 0.
            assertEquals(all, p.previous());
            assertEquals(all ? 2 : 0, p.getCurrentIndex());
            p.setCurrentIndex(2);
            assertEquals(all, p.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(all ? 0 : 2, p.getCurrentIndex());
            p.setCurrentIndex(2);
            // Completing the last track returns true unless the mode is OFF; ALL_TRACKS wraps to
            // 0, the others stay on 2.
            assertEquals(mode != Playlist.RepeatMode.OFF, p.advance(Playlist.AdvanceReason.COMPLETED));
            assertEquals(all ? 0 : 2, p.getCurrentIndex());
            p.setCurrentIndex(1);
            assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
            // Completing a middle track repeats index 1 under ONE_TRACK and moves to 2 otherwise.
            assertEquals(mode == Playlist.RepeatMode.ONE_TRACK ? 1 : 2, p.getCurrentIndex());
        }
        // An empty playlist cannot advance.
        assertFalse(tracks(0).advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleKeepsTheTracksAndTheCurrentOne() {
        Playlist p = tracks(12);
        p.setCurrentIndex(5);
        AudioItem current = p.getCurrentItem();
        p.shuffle();
        // Shuffle keeps the same current item object, and its new index is still marked current.
        assertTrue(current == p.getCurrentItem() && p.isCurrent(p.getCurrentIndex()));
        Playlist original = tracks(12);
        // matches accepts the reordered list, while hasSameContents and isEqualTo reject it, so
        // those two depend on order.
        assertTrue(p.matches(original) && !p.hasSameContents(original) && !p.isEqualTo(original));
        HashSet<String> urls = new HashSet<>();
        for (int i = 0; i < p.size(); i++) urls.add(p.getItemUri(i));
        // Twelve distinct URLs: shuffling lost or duplicated no track.
        assertEquals(12, urls.size());
        // Looking up the current track by URL and by item must give the same index in the
        // unshuffled list.
        assertEquals(original.indexOfUrl(current.url), original.indexOf(current));
        assertFalse(p.matches(null));
    }
}
