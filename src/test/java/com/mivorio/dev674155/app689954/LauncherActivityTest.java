/*
 * Checks the launcher and its store entries: one list row per parent class name, with the first
 * row titled from a string resource; cleartext traffic allowed by the manifest; store entries that
 * build market URIs; and, on another manufacturer, a different store scheme or a toast when no
 * link can be opened.
 */
package com.mivorio.dev674155.app689954;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Measuring and laying out gives the ListView a size so it lays out its rows as on screen.
     */
    private ListView open(LauncherActivity launcher) {
        ListView list = launcher.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    @Test
    public void listsEachEntryWithItsTitle() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = open(launcher);
        String[] classes = launcher.getParentClassNamesArray();
        assertEquals(classes.length, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Prints each class name beside its row title for reading in the test output; nothing
            // is asserted here.
            System.out.println(classes[i] + ": " + list.getAdapter().getItem(i));
        }
        assertEquals(launcher.getString(R.string.Market145911_activity_title), list.getAdapter().getItem(0));
    }

    @Test
    public void manifestLetsTheHttpStreamsAndFeedsLoad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int flags = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).flags;
        // FLAG_USES_CLEARTEXT_TRAFFIC comes from the manifest and lets plain http: URLs load.
        assertTrue((flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);
    }

    @Test
    public void storeLinkOpensTheStore() {
        Intent intent = Screens.tapLauncherEntry("Market145912");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.mivorio.dev674155.app689954&asin=B00MIVORIO", intent.getDataString());
        assertEquals("market://developer?id=Mivorio", Screens.tapLauncherEntry("Market145911").getDataString());
    }

    @Test
    public void amazonDeviceOpensTheAmazonStoreOrSaysItCannot() {
        // Changes the reported manufacturer for this test only, which switches both store entries
        // to their other behaviour.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/B00MIVORIO", Screens.tapLauncherEntry("Market145912").getDataString());

        // tapLauncherEntry returns null when no activity was started; the toast then tells the
        // user the link could not open.
        assertNull(Screens.tapLauncherEntry("Market145911"));
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }
}
