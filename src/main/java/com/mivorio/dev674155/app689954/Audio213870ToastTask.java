/*
 * Handles a failed lookup by removing dialog 3 and showing a long toast instead of the track-info
 * dialog.
 */
package com.mivorio.dev674155.app689954;

import android.widget.Toast;

final class Audio213870ToastTask implements Runnable {
        final Audio213870 owner;

        Audio213870ToastTask(Audio213870 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
