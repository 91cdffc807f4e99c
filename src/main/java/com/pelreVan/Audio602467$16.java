package com.pelreVan;

final class Audio602467$16
	implements LoadListener
{
	Audio602467$16(Audio602467 audio, AudioItem item2)
	{
		super();
		this.audio = audio;
		item = item2;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errCode)
	{
		// Only these two codes keep the HTML. Every other code is ignored.
		if(errCode == -3 || errCode == -1)
			audio.lastBadHtml = html;
	}

	final AudioItem item;
	final Audio602467 audio;
}
