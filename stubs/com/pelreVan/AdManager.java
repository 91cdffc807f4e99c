package com.pelreVan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this project: no ad is fetched or shown, and
 * the ad layout stays empty.
 */
public class AdManager {
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void restartAds() {
    }
}
