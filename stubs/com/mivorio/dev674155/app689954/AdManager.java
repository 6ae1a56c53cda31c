package com.mivorio.dev674155.app689954;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it is not available here, so no ad is loaded or shown and the
 * banner containers stay empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void initialize(Context context) {
    }

    /** Loads a banner into the screen's ad container. */
    public static void attach(Activity activity, LinearLayout container) {
    }

    public static void resume() {
    }

    public static void onInterstitialDone() {
    }
}
