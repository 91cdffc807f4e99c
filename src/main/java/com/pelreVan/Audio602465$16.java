package com.pelreVan;

final class Audio602465$16 implements LoadListener {
	final Audio602465 activity;
	final AudioItem val$saveplayitem;
	Audio602465$16(Audio602465 audio, AudioItem item) {
		this.activity = audio;
		this.val$saveplayitem = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		this.activity.showTrackInfo(this.val$saveplayitem, result);
	}

	@Override
	public final void onError(String html, int code) {
		if ((code == -3) || (code == -1))
			this.activity.lastBadHtml = html;
	}
}
