package com.pelreVan;

final class Audio602465$18 implements Runnable {
	final Audio602465 activity;
	final AudioItem val$saveplayitem;
	Audio602465$18(Audio602465 audio, AudioItem item) {
		this.activity = audio;
		this.val$saveplayitem = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearPendingInfo();
		this.activity.prepareInfoDialog();
		this.activity.trackInfoTitle = this.val$saveplayitem.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";

		this.activity.trackInfoDescription = this.val$saveplayitem.description;
		this.activity.refreshDialogFields();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
