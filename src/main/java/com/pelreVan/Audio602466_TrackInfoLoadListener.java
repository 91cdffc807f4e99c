/*
 * Receives a TrackInfo for one item on Audio602466 and replaces the DIALOG_GET_TRACK_INFO dialog
 * with DIALOG_TRACK_INFO, filling the fields in between.
 */
package com.pelreVan;

final class Audio602466_TrackInfoLoadListener implements TrackInfoCallback {
    final AudioItem item;
    final Audio602466 activity;

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        activity.removeDialog(Audio602466.DIALOG_GET_TRACK_INFO);
        activity.clearPendingInfo();
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of keeping values from an earlier
        // item.
        if (result != null)
        {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshDialogFields();
        // Set after the fields are refreshed and before prepareInfoDialog and showDialog run.
        activity.showingTrackInfo = true;
        activity.prepareInfoDialog();
        activity.showDialog(Audio602466.DIALOG_TRACK_INFO);
    }

    Audio602466_TrackInfoLoadListener(Audio602466 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
