/*
 * Runnable for Audio602465 that removes dialog 3 and shows the unable_to_get_track_info toast; no
 * info dialog opens and no field changes.
 */
package com.pelreVan;

import android.widget.Toast;

final class Audio602465_MissingItemFallback implements Runnable {
	final Audio602465 activity;

	Audio602465_MissingItemFallback(Audio602465 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
