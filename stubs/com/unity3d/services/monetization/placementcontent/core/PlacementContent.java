package com.unity3d.services.monetization.placementcontent.core;

/** Stand-in for Unity Monetization's PlacementContent (not served here). */
public class PlacementContent {
    public String getType() {
        return "";
    }
}
