package com.pelreVan;

final class Audio602467$18
	implements Runnable
{
	Audio602467$18(Audio602467 audio, AudioItem item2)
	{
		super();
		this.audio = audio;
		item = item2;
	}

	/**
	 * Same result as the callback with null track info, but with the dialog 3 removal and the two
	 * calls done before the fields are set.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearPendingInfo();
		audio.prepareInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshDialogFields();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final AudioItem item;
	final Audio602467 audio;
}
