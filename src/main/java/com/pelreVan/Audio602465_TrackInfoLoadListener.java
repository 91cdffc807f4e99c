/*
 * TrackInfoCallback for Audio602465 that swaps dialog 3 for dialog 2, taking title and description
 * from the item and artist, album and year from the result.
 */
package com.pelreVan;

final class Audio602465_TrackInfoLoadListener implements TrackInfoCallback {
	final Audio602465 activity;
	final AudioItem item;

	Audio602465_TrackInfoLoadListener(Audio602465 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		this.activity.clearPendingInfo();
		this.activity.trackInfoTitle = this.item.title;
		// A null result still opens dialog 2, with those three fields blank.
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear= info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshDialogFields();
		this.activity.showingTrackInfo = true;
		this.activity.prepareInfoDialog();
		this.activity.showDialog(2);
	}
}
