/*
 * Has a static part and a per-helper part. The static part registers one receiver for player state
 * broadcasts and, while waitingForItem is set, takes the current AudioItem from the next Paused
 * broadcast. Each subclass supplies the ad calls and a timing. showWithCallback stores the action
 * and runs it right away or leaves it for onActivityStopped or onActivityDestroyed. Every path
 * that runs the action also calls AdManager.onInterstitialDone.
 */
package com.mivorio.dev674155.app689954;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Runs a caller's action around an interstitial. getActionTiming, compared with ActionTiming
 * constants, picks when the action runs. Also tracks audio state from service broadcasts.
 */
public abstract class InterstitialHelperBase {
    /**
     * Action and extra keys are prefixed with the package name, so the broadcast sender must build
     * exactly the same strings.
     */
    private static final String broadcastAction = "com.mivorio.dev674155.app689954" + ".broadcast.STATE_CHANGED";
    private static final String broadcastStateExtra = "com.mivorio.dev674155.app689954" + ".extra.STATE";
    private static final String broadcastItemExtra = "com.mivorio.dev674155.app689954" + ".extra.CURRENT_ITEM";
    
    static Context appContext;
    static boolean audioPlaying;
    static AudioItem currentItem;
    /**
     * While true, the next Paused broadcast stores its item in currentItem. The flag is then
     * cleared, so later broadcasts do not overwrite that item.
     */
    static boolean waitingForItem;

    public static class AudioServiceReceiver
            extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (broadcastAction.equals(action)) {
                String state = intent.getStringExtra(broadcastStateExtra);
                // Enum.valueOf throws if the state extra is missing or does not name a PlayerState
                // constant.
                AudioService.PlayerState pstate = AudioService.PlayerState.valueOf(state);
                switch (pstate) {
                    case Paused:
                        if (waitingForItem) {
                            currentItem = ((AudioItem) intent.getParcelableExtra(broadcastItemExtra));
                            waitingForItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }



    static private AudioServiceReceiver stateReceiver;

    static void registerStateReceiver(Context ctx) {
        // Registers at most once. Calling again while registered does nothing.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter(broadcastAction);
            filter.addCategory("android.intent.category.DEFAULT");
            stateReceiver = new AudioServiceReceiver();
            ctx.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context ctx) {
        if (stateReceiver != null) {
            try {
                // Throws IllegalArgumentException when the receiver is not registered with this
                // context. The field is cleared anyway, so a later register call can start over.
                ctx.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder().append("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }






    boolean shouldShow = true;
    private Runnable pendingAction;


    protected abstract boolean isAvailable();

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract boolean isEligible(Activity activity);

    protected abstract int getActionTiming();




    
    protected void onActivityStarted(Activity activity) {

    }

    protected final void onActivityStopped() {
        // Under ON_STOP_OR_DESTROY, the action runs at whichever of stop or destroy comes first,
        // because runPendingAction clears it after running it.
        if ((getActionTiming() == ActionTiming.ON_STOP) || (getActionTiming() == ActionTiming.ON_STOP_OR_DESTROY)) {
            runPendingAction();
        }
        // AdManager is told the interstitial is done on every stop, whether or not an action ran.
        AdManager.onInterstitialDone();
    }

    protected final void onActivityDestroyed() {
        if (getActionTiming() == ActionTiming.ON_STOP_OR_DESTROY) {
            runPendingAction();
        }
        AdManager.onInterstitialDone();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            // The field is cleared after running, so each stored action runs at most once.
            pendingAction.run();
            pendingAction = null;
        }
    }

    public final boolean showWithCallback(Activity activity, Runnable action) {
        // Replaces any action that has not run yet.
        pendingAction = action;
        if (getActionTiming() == ActionTiming.IMMEDIATE) {
            runPendingAction();
            AdManager.onInterstitialDone();
        }
        boolean wasShown = showInterstitial(activity);
        // If no interstitial was shown, the action runs now whatever the timing. Under ON_STOP
        // with a successful show, it waits for onActivityStopped.
        if ((!wasShown) || (getActionTiming() == ActionTiming.AFTER_SHOW)) {
            runPendingAction();
            AdManager.onInterstitialDone();
        }
        return wasShown;
    }
}
