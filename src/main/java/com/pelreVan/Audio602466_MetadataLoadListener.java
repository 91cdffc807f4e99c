/*
 * Passes a metadata load for one item to Audio602466. A result goes to showStreamTrackInfo, and an
 * error is dropped unless it is one of the two status-page codes.
 */
package com.pelreVan;

final class Audio602466_MetadataLoadListener implements LoadListener {
    final AudioItem item;
    final Audio602466 activity;

    @Override
    public final void onResult(LoadResult result)
    {
        activity.showStreamTrackInfo(item, result);
    }

    @Override
    public final void onError(String streamUri, int errorCode)
    {
        // There is no default branch, so codes other than these two change nothing.
        switch (errorCode)
        {
        case MetadataTask.ERROR_NOT_A_STATUS_PAGE:
        case MetadataTask.ERROR_NO_STATUS_PAGE:
            activity.lastBadHtml = streamUri;
            break;
        }
    }

    Audio602466_MetadataLoadListener(Audio602466 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
