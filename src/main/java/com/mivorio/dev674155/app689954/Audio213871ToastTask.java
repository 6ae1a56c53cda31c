/*
 * Failure path of a lookup: removes the getting-track-info dialog and tells the user with a long
 * toast.
 */
package com.mivorio.dev674155.app689954;

import android.widget.Toast;

final class Audio213871ToastTask implements Runnable
{
	final Audio213871 owner;
	
	Audio213871ToastTask(Audio213871 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio213871.DIALOG_GETTING_TRACK_INFO);
		// In this path the track-info dialog is not shown.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
