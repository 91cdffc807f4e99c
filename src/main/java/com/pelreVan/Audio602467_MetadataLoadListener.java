/*
 * Relays a metadata load for one item to Audio602467. showTrackInfo gets every result together
 * with that item, and errors can only touch lastBadHtml.
 */
package com.pelreVan;

final class Audio602467_MetadataLoadListener
	implements LoadListener
{
	Audio602467_MetadataLoadListener(Audio602467 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String streamUri, int errCode)
	{
		// Only these two codes keep the stream URI. Every other code is ignored.
		if(errCode == MetadataTask.ERROR_NOT_A_STATUS_PAGE || errCode == MetadataTask.ERROR_NO_STATUS_PAGE)
			audio.lastBadHtml = streamUri;
	}

	final AudioItem item;
	final Audio602467 audio;
}
