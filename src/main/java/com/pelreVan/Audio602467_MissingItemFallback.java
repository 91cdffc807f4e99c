/*
 * Runnable for Audio602467 that removes the DIALOG_GETTING_TRACK_INFO dialog and shows a long
 * toast instead of the info dialog.
 */
package com.pelreVan;

import android.widget.Toast;

final class Audio602467_MissingItemFallback
	implements Runnable
{
	Audio602467_MissingItemFallback(Audio602467 audio)
	{
		super();
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio602467.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio602467 audio;
}
