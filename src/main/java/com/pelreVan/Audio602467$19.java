package com.pelreVan;

import android.widget.Toast;

final class Audio602467$19
	implements Runnable
{
	Audio602467$19(Audio602467 audio)
	{
		super();
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio602467 audio;
}
