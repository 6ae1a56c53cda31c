/*
 * Runnable for a lookup that could not be started or finished. It holds only the owner activity,
 * since the message names no track, and its toast uses LENGTH_LONG.
 */
package com.mivorio.dev674155.app689954;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that the track info could not be fetched.
 */
final class Audio213869ToastTask
    implements Runnable
{

    final Audio213869 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio213869ToastTask(Audio213869 owner)
    {
        this.owner = owner;
    }
}
