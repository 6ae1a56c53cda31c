/*
 * Closes the owner's track info progress dialog and shows the unable_to_get_track_info string as a
 * long toast when run.
 */
package com.mivorio.dev674155.app689954;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    TrackInfoErrorTask(Audio213873 owner) {
        this.owner = owner;
    }
    
    final Audio213873 owner;
    
    @Override
	public final void run() {
        owner.removeDialog(Audio213873.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
