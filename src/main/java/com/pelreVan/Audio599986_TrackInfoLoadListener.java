/*
 * Receives the TrackInfo for one item and shows it on Audio599986. It removes dialog 3, clears the
 * pending info, fills the trackInfo fields from the item and the result, and opens dialog 2.
 */
package com.pelreVan;

final class Audio599986_TrackInfoLoadListener implements TrackInfoCallback {
	final Audio599986 activity;
	final AudioItem item;

	Audio599986_TrackInfoLoadListener(Audio599986 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 goes first, before any field changes.
		this.activity.removeDialog(3);
		this.activity.clearPendingInfo();
		this.activity.trackInfoTitle = this.item.title;
		// A null result still opens the info dialog, with blank artist, album and year.
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear= info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Shoutcast is always blank on this path; title and description always come from the item.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Fields and the flag are set before prepareInfoDialog and showDialog, which run last.
		this.activity.refreshDialogFields();
		this.activity.showingTrackInfo = true;
		this.activity.prepareInfoDialog();
		this.activity.showDialog(2);
	}
}
