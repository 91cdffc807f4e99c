package com.pelreVan;

/**
 * Fallback that opens the info dialog with only the item's title and description, leaving the
 * other fields blank.
 */
final class Audio599986$18 implements Runnable {
	final Audio599986 activity;
	final AudioItem val$saveplayitem;
	Audio599986$18(Audio599986 audio, AudioItem item) {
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
