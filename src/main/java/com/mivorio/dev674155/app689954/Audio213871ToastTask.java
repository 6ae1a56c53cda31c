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
		owner.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. In this path dialog 2 is not shown.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
