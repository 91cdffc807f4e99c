/*
 * Forwards a metadata load for one item to Audio602465. Results go to showTrackInfo, and on error
 * the stream URI is kept in lastBadHtml only for the two status-page codes.
 */
package com.pelreVan;

final class Audio602465_MetadataLoadListener implements LoadListener {
	final Audio602465 activity;
	final AudioItem item;
	Audio602465_MetadataLoadListener(Audio602465 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String streamUri, int code) {
		if ((code == MetadataTask.ERROR_NOT_A_STATUS_PAGE) || (code == MetadataTask.ERROR_NO_STATUS_PAGE))
			this.activity.lastBadHtml = streamUri;
	}
}
