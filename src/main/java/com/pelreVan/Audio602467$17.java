package com.pelreVan;

final class Audio602467$17
	implements TrackInfoCallback
{
	Audio602467$17(Audio602467 audio, AudioItem item2)
	{
		super();
		this.audio = audio;
		item = item2;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the collected fields.
		audio.removeDialog(3);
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
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshDialogFields();
		// Set before showDialog so the dialog creation path can see the request.
		audio.showingTrackInfo = true;
		audio.prepareInfoDialog();
		audio.showDialog(2);
	}

	final AudioItem item;
	final Audio602467 audio;
}
