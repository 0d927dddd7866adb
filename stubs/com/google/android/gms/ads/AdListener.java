package com.google.android.gms.ads;

/** Stand-in for AdMob's AdListener (not served here): since no ad loads, no event is ever sent. */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
