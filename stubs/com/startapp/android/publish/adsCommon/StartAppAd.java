package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

/** Stand-in for StartApp's StartAppAd (not served here): no ad loads, so each call only logs that none was shown. */
public class StartAppAd {
    private static final String TAG = "StartAppAd";

    public static void disableSplash() {
    }

    public static void showAd(Context context) {
        Log.i(TAG, "showAd: no ad");
    }

    public static void onBackPressed(Context context) {
        Log.i(TAG, "onBackPressed: no ad");
    }
}
