/*
 * Holds the int codes for when a caller's action runs around an interstitial; callers compare them
 * as plain ints from 0 to 3, and the private constructor stops any instance.
 */
package com.mivorio.dev674155.app689954;

/**
 * When InterstitialHelperBase runs the caller's action around an interstitial.
 */
public final class ActionTiming {
    /** Before the interstitial shows. */
    public static final int IMMEDIATE = 0;
    /** Right after it shows. */
    public static final int AFTER_SHOW = 1;
    /** When the activity stops. */
    public static final int ON_STOP = 2;
    /** When the activity stops or is destroyed, whichever comes first. */
    public static final int ON_STOP_OR_DESTROY = 3;

    private ActionTiming() {
    }
}
