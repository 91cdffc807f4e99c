package com.pelreVan;

final class Audio602466$17 implements TrackInfoCallback {
    final AudioItem val$item;
    final Audio602466 this$0;

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        this$0.removeDialog(3);
        this$0.dismissAlertDialog();
        this$0.trackInfoTitle = val$item.title;
        if (result != null)
        {
            this$0.trackInfoArtist = result.artist;
            this$0.trackInfoAlbum = result.album;
            this$0.trackInfoYear = result.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.dismissTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.clearMediaActivity();
        this$0.showDialog(2);
    }

    Audio602466$17(Audio602466 this0, AudioItem audioitem)
    {
        this$0 = this0;
        val$item = audioitem;
    }
}
