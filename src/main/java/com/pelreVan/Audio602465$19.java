package com.pelreVan;

import android.widget.Toast;

final class Audio602465$19 implements Runnable {
	final Audio602465 activity;

	Audio602465$19(Audio602465 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
