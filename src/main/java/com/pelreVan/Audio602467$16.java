package com.pelreVan;

final class Audio602467$16
	implements MetadataTask.LoadListener
{
	Audio602467$16(Audio602467 audio, AudioItem item2)
	{
		super();
		this.audio = audio;
		item = item2;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		Audio602467.access$2900(audio, item, result);
	}

	@Override
	public final void onError(String html, int errCode)
	{
		// Only these two codes keep the HTML. Every other code is ignored.
		if(errCode == -3 || errCode == -1)
			audio.metadataErrorHtml = html;
	}

	final AudioItem item;
	final Audio602467 audio;
}
