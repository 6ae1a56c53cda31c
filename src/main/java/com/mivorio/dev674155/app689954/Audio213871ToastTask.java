package com.mivorio.dev674155.app689954;

import android.widget.Toast;

final class Audio213871$19 implements Runnable
{
	final Audio213871 this$0;
	
	Audio213871$19(Audio213871 audio213871)
	{
		this$0 = audio213871;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. In this path dialog 2 is not shown.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
