package com.flurry.android;

import android.content.Context;

/** Stand-in for Flurry analytics (not served here): nothing is logged or sent. */
public final class FlurryAgent {
    public static class Builder {
        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public void build(Context context, String apiKey) {
        }
    }
}
