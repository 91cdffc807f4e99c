/*
 * Runnable run on Audio599986 to end a track-info request with a toast instead of an info dialog;
 * showingTrackInfo and the pending info are left as they were.
 */
package com.pelreVan;

import android.widget.Toast;

final class Audio599986_MissingItemFallback implements Runnable {
	final Audio599986 activity;

	Audio599986_MissingItemFallback(Audio599986 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Drops the pending dialog and shows only a toast; no info dialog opens.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
