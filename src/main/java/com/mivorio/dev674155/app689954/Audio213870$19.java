package com.mivorio.dev674155.app689954;

import android.widget.Toast;

final class Audio213870$19 implements Runnable {
        final Audio213870 host;

        Audio213870$19(Audio213870 host) {
            this.host = host;
        }

        @Override
        public final void run() {
            // Closes dialog 3, then shows a Toast.LENGTH_LONG (value 1) message.
            host.removeDialog(3);
            Toast.makeText(host, R.string.unable_to_get_track_info, 1).show();
        }
    }
