package com.pelreVan;

final class Audio599986$17 implements TrackInfoCallback {
	final Audio599986 activity;
	final AudioItem saveItem;

	Audio599986$17(Audio599986 audio, AudioItem item) {
		this.activity = audio;
		this.saveItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo interputedInfo) {
		this.activity.removeDialog(3);
		this.activity.clearPendingInfo();
		this.activity.trackInfoTitle = this.saveItem.title;
		// A null result still opens the info dialog, with blank artist, album and year.
		if (interputedInfo != null) {
			this.activity.trackInfoArtist = interputedInfo.artist;
			this.activity.trackInfoAlbum = interputedInfo.album;
			this.activity.trackInfoYear= interputedInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.saveItem.description;
		// Fields and the flag are set before prepareInfoDialog and showDialog, which run last.
		this.activity.refreshDialogFields();
		this.activity.showingTrackInfo = true;
		this.activity.prepareInfoDialog();
		this.activity.showDialog(2);
	}
}
