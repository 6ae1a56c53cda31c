/*
 * Removes dialog 3 from outer and shows a long toast with the unable-to-get-track-info string
 * instead.
 */
package com.mivorio.dev674155.app689954;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    TrackInfoErrorRunnable(Audio213866 outer)
    {
        this.outer = outer;
    }

    final Audio213866 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
