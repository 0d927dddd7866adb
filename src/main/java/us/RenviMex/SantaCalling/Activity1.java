/*
 * Runs the app's full-screen start screen, which has three image buttons: start opens Activity2,
 * instructions shows a usage and privacy dialog, and share only shows an ad. onCreate first sets
 * up three AdMob interstitial slots, Unity Monetization, Flurry and StartApp, and only then
 * inflates the layout and wires the buttons. ads() and onBackPressed walk the same fallback chain
 * over those ad sources, and both do so only once the clock passes the `time` cutoff. Each
 * interstitial reloads itself after it closes, so a later ads() call can find it ready again.
 */
package us.RenviMex.SantaCalling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class Activity1 extends  Activity {
    /**
     * Appended as plain text to the instructions dialog message; nothing here opens it as a link.
     */
    public static final String policy = "https://policy.example/privacy";

    private SharedPreferences prefs;
    private Context context = this;
    Activity activity = this;

    private InterstitialAd mInterstitialAd;
    private InterstitialAd mInterstitialAd2;
    private InterstitialAd mInterstitialAd3;

    ImageView share;
    ImageView instructions;
    ImageView start;
    /**
     * These IDs are public static so Activity2 can reuse them for its own ad setup.
     */
    public static final String admobApp = "YOUR_ADMOB_APP_ID";
    public static final String admobAdsID = "YOUR_ADMOB_AD_UNIT_ID_3";
    public static final String admobAdsID3Dollars = "YOUR_ADMOB_AD_UNIT_ID_2";
    public static final String admobAdsID5Dollars = "YOUR_ADMOB_AD_UNIT_ID_1";
    public static final String Unity = "YOUR_UNITY_GAME_ID";
    public static final String startapp = "YOUR_STARTAPP_APP_ID";
    public static final String flurry = "YOUR_FLURRY_API_KEY";
    // Ads are shown only after this moment (epoch millis)
    public static final long time = 1583132400000L;

    /**
     * Shows at most one ad per call, trying sources in fixed priority: mInterstitialAd,
     * mInterstitialAd2, the Unity "video" placement, mInterstitialAd3, then StartApp as the last
     * resort. If the Unity placement is ready but its type is not SHOW_AD, nothing is shown and
     * the later sources are not tried. Before the cutoff the method does nothing.
     */
    private void ads(){
        if(System.currentTimeMillis() > time){
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
            else if (mInterstitialAd2.isLoaded()) {
                mInterstitialAd2.show();
            }
            else if(UnityMonetization.isReady("video")) {
                PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    ((ShowAdPlacementContent) placementContent).show(this, null);
                }
            }
            else if (mInterstitialAd3.isLoaded()) {
                mInterstitialAd3.show();
            }
            else {
                StartAppAd.showAd(activity);
            }

        }
    }

    /**
     * Uses the same priority as ads(), but the activity closes only when the shown interstitial is
     * closed or the Unity ad finishes. setAdListener here replaces the reload listener from
     * onCreate, and that slot then finishes the activity instead of reloading.
     */
    @Override
    public void onBackPressed(){
        if(System.currentTimeMillis() > time) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        finish();
                    }
                });
                mInterstitialAd.show();
            } else if (mInterstitialAd2.isLoaded()) {
                mInterstitialAd2.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        finish();
                    }
                });
                mInterstitialAd2.show();
            }
            else if(UnityMonetization.isReady("video")) {
                PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    ((ShowAdPlacementContent) placementContent).show(this, new IShowAdListener() {
                        @Override
                        public void onAdFinished(String placementId, UnityAds.FinishState finishState) {
                            finish();
                        }

                        @Override
                        public void onAdStarted(String placementId) {

                        }
                    });
                }
            }else if (mInterstitialAd3.isLoaded()) {
                mInterstitialAd3.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        finish();
                    }
                });
                mInterstitialAd3.show();
            } else {
                // Reached when no other source is ready. StartApp's back handler runs before the
                // normal back behaviour.
                StartAppAd.onBackPressed(this);
                super.onBackPressed();
            }
        } else {
            // Before the cutoff, back works as usual with no ad.
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The SDK is initialised before any slot is created or loaded.
        MobileAds.initialize(this, admobApp);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(admobAdsID5Dollars);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // An interstitial can be shown only once per load, so reloading on close keeps the slot
        // usable for the next ads() call.
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        mInterstitialAd2 = new InterstitialAd(this);
        mInterstitialAd2.setAdUnitId(admobAdsID3Dollars);
        mInterstitialAd2.loadAd(new AdRequest.Builder().build());
        mInterstitialAd2.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                mInterstitialAd2.loadAd(new AdRequest.Builder().build());
            }
        });

        mInterstitialAd3 = new InterstitialAd(this);
        mInterstitialAd3.setAdUnitId(admobAdsID);
        mInterstitialAd3.loadAd(new AdRequest.Builder().build());
        mInterstitialAd3.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                mInterstitialAd3.loadAd(new AdRequest.Builder().build());
            }
        });

        // The last argument turns test mode off; no initialisation listener is passed.
        UnityMonetization.initialize(this, Unity, null, false);

        // Flurry logs to logcat and also records uncaught exceptions.
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .build(this, flurry);


        StartAppSDK.init(this, startapp, false);
        // Turns off StartApp's splash ad so none appears when this screen opens.
        StartAppAd.disableSplash();

        // This is the package-named preferences file that Activity2 also uses.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        setContentView(R.layout.activity1);



        start = findViewById(R.id.hbtdgtrf);

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the call-setup screen; no result comes back here.
                startActivity(new Intent(getApplicationContext(), Activity2.class));
            }
        });

        instructions = findViewById(R.id.hbtr);
        share = findViewById(R.id.hyhh);

        instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setTitle("How to use")
                        .setMessage("Application is a simulator of incoming phone call from Santa Claus. Set the time for fake call and show it to your children!\n\n" +
                                "Privacy policy: " + policy)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the dialog also triggers an ad.
                                ads();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping share only calls ads(); no share intent is built here.
                ads();
            }
        });

    }
}
