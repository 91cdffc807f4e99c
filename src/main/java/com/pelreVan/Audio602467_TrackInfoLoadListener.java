/*
 * Fills Audio602467's track-info fields from one item and the TrackInfo delivered for it, then
 * shows DIALOG_TRACK_INFO. Title and description always come from the item, the rest from the
 * result.
 */
package com.pelreVan;

final class Audio602467_TrackInfoLoadListener
	implements TrackInfoCallback
{
	Audio602467_TrackInfoLoadListener(Audio602467 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the collected fields.
		audio.removeDialog(Audio602467.DIALOG_GETTING_TRACK_INFO);
		audio.clearPendingInfo();
		audio.trackInfoTitle = item.title;
		// Without track info, the artist, album and year are blanked so values from an earlier
		// item don't carry over.
		if(trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always blank on this path; no field here takes stream data.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshDialogFields();
		// Set before showDialog so the dialog creation path can see the request.
		audio.showingTrackInfo = true;
		// Runs after the fields and the flag are set, just before the dialog is shown.
		audio.prepareInfoDialog();
		audio.showDialog(Audio602467.DIALOG_TRACK_INFO);
	}

	final AudioItem item;
	final Audio602467 audio;
}
