/*
 * Runnable for Audio602466 that closes the DIALOG_GET_TRACK_INFO dialog and reports failure with a
 * long toast, leaving the track-info fields and showingTrackInfo unchanged.
 */
package com.pelreVan;

import android.widget.Toast;

final class Audio602466_MissingItemFallback
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(Audio602466.DIALOG_GET_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio602466 activity;

    Audio602466_MissingItemFallback(Audio602466 activity)
    {
        this.activity = activity;
    }
}
