/*
 * Runnable for a failed track info lookup: it closes the progress dialog (3) and shows a long
 * toast from the unable_to_get_track_info string.
 */
package com.mivorio.dev674155.app689954;

import android.widget.Toast;

final class Audio213867ToastTask implements Runnable {
	final Audio213867 owner;
	
	Audio213867ToastTask(Audio213867 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
