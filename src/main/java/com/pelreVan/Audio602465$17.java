package com.pelreVan;

final class Audio602465$17 implements TrackInfoCallback {
	final Audio602465 activity;
	final AudioItem saveItem;

	Audio602465$17(Audio602465 audio, AudioItem item) {
		this.activity = audio;
		this.saveItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo interputedInfo) {
		this.activity.removeDialog(3);
		this.activity.clearPendingInfo();
		this.activity.trackInfoTitle = this.saveItem.title;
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
		this.activity.refreshDialogFields();
		this.activity.showingTrackInfo = true;
		this.activity.prepareInfoDialog();
		this.activity.showDialog(2);
	}
}
