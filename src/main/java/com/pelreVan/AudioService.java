package com.pelreVan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Playback comes with issue 4.
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
