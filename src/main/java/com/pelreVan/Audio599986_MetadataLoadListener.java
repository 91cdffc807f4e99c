/*
 * Relays a metadata load for one item to Audio599986. A result goes to showTrackInfo together with
 * the item this listener was built for, and an error can only touch lastBadHtml.
 */
package com.pelreVan;

final class Audio599986_MetadataLoadListener implements LoadListener {
	final Audio599986 activity;
	final AudioItem item;
	Audio599986_MetadataLoadListener(Audio599986 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String streamUri, int code) {
		// Only codes -3 and -1 keep the stream URI; other errors are dropped silently.
		if ((code == MetadataTask.ERROR_NOT_A_STATUS_PAGE) || (code == MetadataTask.ERROR_NO_STATUS_PAGE))
			this.activity.lastBadHtml = streamUri;
	}
}
