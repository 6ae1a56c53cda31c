/*
 * Static accessors for two cache switches. Each call reads the default shared preferences afresh,
 * so a changed setting takes effect on the next call.
 */
package com.mivorio.dev674155.app689954;

import android.preference.PreferenceManager;

/** The audio cache's settings, read from the default shared preferences. */
public final class CachePrefs {
    private static final String KEY_ENABLED = "cache_enabled";
    private static final String KEY_RESUME_QUEUED = "cache_resume_queued";

    private CachePrefs() {
    }

    /** Whether audio files are downloaded into the cache and cached files count as available. */
    public static boolean isEnabled() {
        // A key that was never stored reads as true, so both switches default to on.
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.appContext).getBoolean(KEY_ENABLED, true);
    }

    /** Whether downloads left QUEUED are started again when a screen checks its playlist. */
    public static boolean isResumeQueuedEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.appContext).getBoolean(KEY_RESUME_QUEUED, true);
    }
}
