/*
 * Runnable for Audio602465 that closes dialog 3 and opens dialog 2 showing only the item's title
 * and description, with artist, album, year and shoutcast blanked.
 */
package com.pelreVan;

final class Audio602465_AssetInfoFallback implements Runnable {
	final Audio602465 activity;
	final AudioItem item;
	Audio602465_AssetInfoFallback(Audio602465 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearPendingInfo();
		// Runs before the fields are set, unlike in the track-info listener.
		this.activity.prepareInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";

		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshDialogFields();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
