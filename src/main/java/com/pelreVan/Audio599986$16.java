package com.pelreVan;

final class Audio599986$16 implements LoadListener {
	final Audio599986 activity;
	final AudioItem val$saveplayitem;
	Audio599986$16(Audio599986 audio, AudioItem item) {
		this.activity = audio;
		this.val$saveplayitem = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		this.activity.showTrackInfo(this.val$saveplayitem, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the html; other errors are dropped silently.
		if ((code == -3) || (code == -1))
			this.activity.lastBadHtml = html;
	}
}
