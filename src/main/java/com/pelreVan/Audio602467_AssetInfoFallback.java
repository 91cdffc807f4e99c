/*
 * Runnable for Audio602467 that trades the DIALOG_GETTING_TRACK_INFO dialog for DIALOG_TRACK_INFO,
 * filled with the item's title and description only.
 */
package com.pelreVan;

final class Audio602467_AssetInfoFallback
	implements Runnable
{
	Audio602467_AssetInfoFallback(Audio602467 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Same result as the callback with null track info, but with the dialog 3 removal and the two
	 * calls done before the fields are set.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(Audio602467.DIALOG_GETTING_TRACK_INFO);
		audio.clearPendingInfo();
		audio.prepareInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		// Shoutcast is blanked too, so no field shows data left over from an earlier item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshDialogFields();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio602467.DIALOG_TRACK_INFO);
	}

	final AudioItem item;
	final Audio602467 audio;
}
