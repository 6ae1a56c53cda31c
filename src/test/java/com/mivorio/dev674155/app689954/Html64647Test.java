/*
 * Checks the web-page screen: which asset page its WebView loads from the launcher intent, how its
 * WebViewClient sends tel: and mailto: links to other activities, the refresh item's loading
 * indicator and reload, and how the back key walks the WebView history. Every test opens the
 * screen through Screens.tapLauncherEntry, so the activity gets the intent the launcher would
 * start, and inspects the WebView through its shadow.
 */
package com.mivorio.dev674155.app689954;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Html64647Test {

    /**
     * Base URL of the screen's bundled pages; page paths are appended to it.
     */
    private static final String ASSETS = "file:///android_asset/Html64647";

    /** Taps the screen's entry in the launcher and builds the activity with the started intent. */
    private Html64647 open(String page) {
        Intent intent = Screens.tapLauncherEntry("Html64647");
        // NAVIGATION_PAGE is a path appended to ASSETS; without it the screen loads index.html.
        if (page != null) {
            intent.putExtra("com.mivorio.dev674155.app689954.NAVIGATION_PAGE", page);
        }
        return Robolectric.buildActivity(Html64647.class, intent).setup().get();
    }

    private static ShadowWebView web(Html64647 activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1));
    }

    @Test
    public void loadsTheStartPageOrTheNavigationPage() throws Exception {
        Html64647 activity = open(null);
        assertEquals(ASSETS + "/index.html", web(activity).getLastLoadedUrl());
        assertEquals(ASSETS + "/page2.html", web(open("/page2.html")).getLastLoadedUrl());
        // Both pages are in the archive.
        activity.getAssets().open("Html64647/index.html").close();
        activity.getAssets().open("Html64647/page2.html").close();
    }

    @Test
    public void telAndMailtoLinksGoToOtherApps() {
        Html64647 activity = open(null);
        WebView view = activity.findViewById(R.id.webView1);
        WebViewClient client = web(activity).getWebViewClient();

        // True means the WebView does not load the link itself; a dial intent is started instead,
        // and the last loaded URL stays index.html.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+15550100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:info@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());
        assertEquals(ASSETS + "/index.html", web(activity).getLastLoadedUrl());
    }

    @Test
    public void refreshShowsLoadingAndReloads() {
        Html64647 activity = open(null);
        WebView view = activity.findViewById(R.id.webView1);
        WebViewClient client = web(activity).getWebViewClient();
        // onPageStarted expands the refresh item's action view as a loading sign, and
        // onPageFinished collapses it.
        client.onPageStarted(view, ASSETS + "/index.html", null);
        assertTrue(activity.refreshItem.isActionViewExpanded());
        client.onPageFinished(view, ASSETS + "/index.html");
        assertFalse(activity.refreshItem.isActionViewExpanded());

        // clickMenuItem returns true when the menu item is handled, and that click must cause
        // exactly one reload.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(1, web(activity).getReloadInvocations());
    }

    @Test
    public void backGoesBackInThePageHistory() {
        Html64647 activity = open(null);
        WebView view = activity.findViewById(R.id.webView1);
        // The host's part: the WebView records each page it shows.
        web(activity).pushEntryToHistory(ASSETS + "/index.html");
        // An asset link is also overridden: the client loads it itself, so it becomes the last
        // loaded URL.
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(view, ASSETS + "/page2.html"));
        assertEquals(ASSETS + "/page2.html", web(activity).getLastLoadedUrl());
        web(activity).pushEntryToHistory(ASSETS + "/page2.html");

        // Back is consumed and goBack is called once, returning to index.html while the activity
        // keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web(activity).getGoBackInvocations());
        assertEquals(ASSETS + "/index.html", view.getUrl());
        assertFalse(activity.isFinishing());
    }
}
