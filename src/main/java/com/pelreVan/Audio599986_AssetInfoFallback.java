/*
 * Runnable that replaces dialog 3 with dialog 2 on Audio599986, filling the info fields from the
 * held item alone.
 */
package com.pelreVan;

/**
 * Fallback that opens the info dialog with only the item's title and description, leaving the
 * other fields blank.
 */
final class Audio599986_AssetInfoFallback implements Runnable {
	final Audio599986 activity;
	final AudioItem item;
	Audio599986_AssetInfoFallback(Audio599986 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearPendingInfo();
		// Called before any field is filled, the reverse of the order in
		// Audio599986_TrackInfoLoadListener.
		this.activity.prepareInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		// Shoutcast is blanked too, so no field keeps a value from an earlier item.
		this.activity.trackInfoShoutcast = "";

		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshDialogFields();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
