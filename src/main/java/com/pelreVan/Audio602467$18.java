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
		Audio602467.access$4500(audio);
		Audio602467.access$4700(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio602467.access$4300(audio);
		audio.infoDialogRequested = true;
		audio.showDialog(2);
	}

	final AudioItem item;
	final Audio602467 audio;
}
