package com.unity3d.ads;

/** Stand-in for Unity Ads (not served here): only the type that the show listener names. */
public final class UnityAds {
    public enum FinishState {
    }
}
