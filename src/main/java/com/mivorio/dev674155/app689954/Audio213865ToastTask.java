package com.mivorio.dev674155.app689954;

import android.widget.Toast;

final class Audio213865ToastTask implements Runnable {

    final Audio213865 this$0;

    Audio213865ToastTask(Audio213865 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed here too, so it does not stay open when no track info could be
        // obtained.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
