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
		Audio602467.access$4500(audio);
		audio.infoTitle = item.title;
		// Without track info, the artist, album and genre are blanked so values from an earlier
		// item don't carry over.
		if(trackInfo != null)
		{
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio602467.access$4300(audio);
		// Set before showDialog so the dialog creation path can see the request.
		audio.infoDialogRequested = true;
		Audio602467.access$4700(audio);
		audio.showDialog(2);
	}

	final AudioItem item;
	final Audio602467 audio;
}
