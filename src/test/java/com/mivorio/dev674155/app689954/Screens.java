/*
 * Helpers for Robolectric screen tests that reach a screen the way a user does and answer its
 * network calls locally. open taps the launcher entry named after the screen's simple class name,
 * checks the recorded intent and builds the activity from it; recreateWithProgressDialog rebuilds
 * an opened screen from its saved state. startProxy and stopProxy must be paired, since the proxy
 * settings are JVM-wide and later tests would inherit them; respond serves the handler given to
 * startProxy, and row, text and shown read a laid-out screen.
 */
package com.mivorio.dev674155.app689954;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.Robolectric;

/**
 * What the screen tests share: a screen opened as the user opens it (a tap on its launcher entry),
 * a loopback server as the HTTP proxy of the tracks' example.com addresses, and looks at rows and texts.
 */
final class Screens {

    private Screens() {
    }

    /** Taps the entry in the launcher and returns the intent the launcher starts (null if none). */
    static Intent tapLauncherEntry(String entry) {
        // setupActivity runs create, start and resume, so the list has its adapter before the
        // layout below.
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView entries = launcher.findViewById(R.id.list);
        // A ListView creates child views only during layout. The 4000 px height lets every entry
        // that fits become a child, and a fresh layout starts at the top, so child index equals
        // adapter position.
        entries.measure(0, 0);
        entries.layout(0, 0, 480, 4000);
        // The entry is found by its place in the launcher's array; a name that is not there gives
        // -1.
        int position = Arrays.asList(launcher.getParentClassNamesArray()).indexOf(entry);
        entries.performItemClick(entries.getChildAt(position), position, position);
        // Robolectric records started activities instead of launching them; this takes the oldest
        // recorded intent.
        return shadowOf(launcher.getApplication()).getNextStartedActivity();
    }

    /** Taps the screen's launcher entry and builds the activity with the started intent. */
    static <T extends Activity> T open(Class<T> type) {
        Intent intent = tapLauncherEntry(type.getSimpleName());
        // Confirms the tapped entry started this very screen and not another one.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building with the launcher's intent makes getIntent() in the screen return what the
        // launcher built.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Recreates the screen (a rotation) while its track-info progress dialog (3) is up: Android
     * saves that managed dialog with the state and restores it, which Robolectric leaves out.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T recreateWithProgressDialog(T activity) {
        Bundle state = new Bundle();
        // Fills the bundle through the activity's own onSaveInstanceState, as a real rotation
        // would.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        // The keys follow the layout Activity uses for managed dialogs: the id list under
        // savedDialogs and one bundle per id named dialog_ plus the id, where dialogShowing true
        // asks for the dialog to be shown again after the restore.
        Bundle dialog = new Bundle();
        dialog.putBoolean("android:dialogShowing", true);
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", dialog);
        state.putBundle("android:savedDialogs", dialogs);
        // setup(state) hands the bundle to a new instance's onCreate and onRestoreInstanceState;
        // the old activity is left as it is.
        return Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup(state).get();
    }

    /** Starts a loopback server that answers every path with the handler and makes it the HTTP proxy. */
    static HttpServer startProxy(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port and backlog 0 takes the default; the server
        // listens on loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context is a prefix of every path, so each proxied request reaches the handler
        // whatever its URL.
        server.createContext("/", handler);
        server.start();
        // HttpURLConnection reads these properties for http addresses, but by default still
        // connects directly to localhost and 127.x, so only outside hosts are sent here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /** Drops the proxy settings and stops the server. */
    static void stopProxy(HttpServer server) {
        // The properties go first so no new connection is routed to a closing port; stop(0) does
        // not wait for open exchanges.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** Answers the exchange with the code and the body (null: no body). */
    static void respond(HttpExchange exchange, int code, String body) throws IOException {
        // The length is counted in bytes, not chars: a body of "é" is 2 bytes. A length of -1
        // means no body, whereas 0 would mean a chunked body of unknown length.
        byte[] bytes = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (bytes != null) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** Lays the list out on a 480 x 2000 screen and returns the row at the adapter position. */
    static View row(RecyclerView list, int index) {
        // EXACTLY specs fix the list at 480 x 2000, so rows are bound only down to 2000 px; a
        // position below that has no holder after the layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Holders exist only after a layout, which is why measure and layout come first.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    static String text(View parent, int id) {
        // A missing id ends in a NullPointerException, a view that is not a TextView in a
        // ClassCastException.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static boolean shown(View parent, int id) {
        // Only the view's own flag counts: INVISIBLE and GONE both give false, and hidden parents
        // are not checked.
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
