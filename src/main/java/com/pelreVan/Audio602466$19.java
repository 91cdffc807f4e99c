package com.pelreVan;

import android.widget.Toast;

final class Audio602466$19
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio602466 this$0;

    Audio602466$19(Audio602466 audio602466)
    {
        this$0 = audio602466;
    }
}
