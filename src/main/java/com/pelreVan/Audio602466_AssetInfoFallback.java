/*
 * Runnable for Audio602466 that replaces the DIALOG_GET_TRACK_INFO dialog with DIALOG_TRACK_INFO,
 * showing only the item's title and description with every other field blanked.
 */
package com.pelreVan;

final class Audio602466_AssetInfoFallback
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(Audio602466.DIALOG_GET_TRACK_INFO);
        activity.clearPendingInfo();
        // Called before any field is set, while the track-info listener calls it only after
        // refreshDialogFields.
        activity.prepareInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshDialogFields();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio602466.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
    final Audio602466 activity;

    Audio602466_AssetInfoFallback(Audio602466 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
