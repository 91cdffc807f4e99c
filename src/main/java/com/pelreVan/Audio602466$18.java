package com.pelreVan;

final class Audio602466$18
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.dismissAlertDialog();
        this$0.clearMediaActivity();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.dismissTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem val$item;
    final Audio602466 this$0;

    Audio602466$18(Audio602466 audio602466, AudioItem audioitem)
    {
        this$0 = audio602466;
        val$item = audioitem;
    }
}
