package com.pelreVan;

final class Audio602466$16 implements LoadListener {
    final AudioItem val$item;
    final Audio602466 this$0;

    @Override
    public final void onResult(LoadResult result)
    {
        this$0.showStreamTrackInfo(val$item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        switch (errorCode)
        {
        case -3: 
        case -1: 
            this$0.lastBadHtml = html;
            break;
        }
    }

    Audio602466$16(Audio602466 this0, AudioItem audioitem)
    {
        this$0 = this0;
        val$item = audioitem;
    }
}
