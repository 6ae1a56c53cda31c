/*
 * Holds the Audio213868 screen it reports to. run() touches a dialog and a toast, so it must run
 * on the main thread.
 */
package com.mivorio.dev674155.app689954;

import android.widget.Toast;

/**
 * Failure path: removes the progress dialog and shows a long toast instead of the info dialog.
 */
final class InfoFailedRunnable implements Runnable {
	final Audio213868 audio;

	InfoFailedRunnable(final Audio213868 audio) {
		this.audio = audio;
	}

	@Override
    public final void run() {
		this.audio.removeDialog(Audio213868.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
