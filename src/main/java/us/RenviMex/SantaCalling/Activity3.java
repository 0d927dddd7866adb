/*
 * Shows a full-screen fake incoming call that can appear over the lock screen, with interstitial
 * ads on back press. onCreate loads the call's settings, starts the ringtone and vibration, and
 * sets a touch listener on the background layout: a press that starts on the left half answers,
 * one on the right half ends. Answering plays a voice clip or a bundled sound and swaps the
 * listener so that any release ends the call. Ending stops playback, shows a closing image and
 * opens Activity2 after three seconds. The endedCall flag stops either action once the call has
 * ended, and onPause and onResume stop or keep sound and the proximity lock.
 */
package us.RenviMex.SantaCalling;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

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

import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class Activity3 extends Activity {

 /**
  * The mask equals the flags, so only these three are set and the others are left as they are;
  * this lets the call screen turn the display on and show above the keyguard.
  */
 @Override
 public void onAttachedToWindow() {
  this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                           WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                           WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
 }

 /**
  * Ads are tried in a fixed order: these three AdMob interstitials are used as first, second and
  * fourth choice, with a Unity video third and StartApp last. Each one loads a new ad when it
  * closes, through the listener set in onCreate.
  */
 private InterstitialAd mInterstitialAd;
 private InterstitialAd mInterstitialAd2;
 private InterstitialAd mInterstitialAd3;

 private void ads() {
  // Ads are only shown once the clock passes Activity1.time; before that the method does nothing.
  if (System.currentTimeMillis() > Activity1.time) {
   if (mInterstitialAd.isLoaded()) {
    mInterstitialAd.show();
   } else {
    if (mInterstitialAd2.isLoaded()) {
     mInterstitialAd2.show();
    } else {

     if (UnityMonetization.isReady("video")) {
      PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
      if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
       ((ShowAdPlacementContent) placementContent).show(this, null);
      }
     } else {
      if (mInterstitialAd3.isLoaded()) {
       mInterstitialAd3.show();
      } else {
       StartAppAd.showAd(activity);
      }
     }

    }
   }
  }
 }

 @Override
 public void onBackPressed() {
  // Uses the same order as ads(), but each branch first sets a listener so that closing the ad
  // also finishes the activity. That listener replaces the reload listener from onCreate.
  if (System.currentTimeMillis() > Activity1.time) {
   if (mInterstitialAd.isLoaded()) {
    mInterstitialAd.setAdListener(new AdListener() {
     @Override
     public void onAdClosed() {
      super.onAdClosed();
      finish();
     }
    });
    mInterstitialAd.show();
   } else {
    if (mInterstitialAd2.isLoaded()) {
     mInterstitialAd2.setAdListener(new AdListener() {
      @Override
      public void onAdClosed() {
       super.onAdClosed();
       finish();
      }
     });
     mInterstitialAd2.show();
    } else {

     if (UnityMonetization.isReady("video")) {
      final PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
      if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
       ((ShowAdPlacementContent) placementContent).show(this, new IShowAdListener() {
        @Override
        public void onAdStarted(String s) {

        }

        @Override
        public void onAdFinished(String s, UnityAds.FinishState finishState) {
         finish();
        }
       });
      }
     } else {
      if (mInterstitialAd3.isLoaded()) {
       mInterstitialAd3.setAdListener(new AdListener() {
        @Override
        public void onAdClosed() {
         super.onAdClosed();
         finish();
        }
       });
       mInterstitialAd3.show();
      } else {

       // When no ad is ready, or before the ad time, back press goes through to the default handling.
       StartAppAd.onBackPressed(this);
       super.onBackPressed();

      }

     }

    }
   }
  } else {
   // Before the ad time, back works as usual.
   super.onBackPressed();
  }

 }

 /**
  * Screen width in pixels, measured in onCreate; 1080 is used only until then. Half of it divides
  * the answer side from the hang-up side.
  */
 private int width = 1080;

 private int seconds = 0;
 private int minutes = 0;

 private PowerManager.WakeLock mWakeLock;
 private boolean defaultCaller = false;
 private Call callObject;
 private SharedPreferences prefs;
 private Vibrator vibrator;
 MediaPlayer callPlayer;
 private PowerManager mPowerManager;
 /**
  * Set by answerCall. Together with endedCall it decides whether onPause and onResume let go of
  * and take back the proximity wake lock.
  */
 private boolean answered = false;
 private boolean gotDataFromObject = false;
 /**
  * Comes from Call.getLight, or from the "light" preference (default true) when no Call was read.
  * When true, a proximity wake lock is created on Lollipop and later and held while an answered
  * call lasts.
  */
 private boolean turnOffScreen = false;
 private Handler mHandler = new Handler();

 private MediaPlayer mMediaPlayer;
 private MediaPlayer callPlayer2;
 /**
  * False from onPause until onResume; the delayed task in onPause reads it to decide whether to
  * stop the ringtone.
  */
 private boolean works = true;

 /**
  * Aliases of this for use inside anonymous classes and SDK calls.
  */
 Activity activity = this;
 Context context = this;


 @SuppressLint("NewApi")
 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);

  this.requestWindowFeature(Window.FEATURE_NO_TITLE);

  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
  getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
  setContentView(R.layout.activity3);


  // Initializes the ads SDK before any interstitial is created or loaded.
  MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

  mInterstitialAd = new InterstitialAd(this);
// set the ad unit ID
  mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
  mInterstitialAd.loadAd(new AdRequest.Builder().build());
  // Loads the next ad after this one closes, so a ready ad is available the next time.
  mInterstitialAd.setAdListener(new AdListener() {
   @Override
   public void onAdClosed() {
    mInterstitialAd.loadAd(new AdRequest.Builder().build());

   }
  });

  mInterstitialAd2 = new InterstitialAd(this);
// set the ad unit ID
  mInterstitialAd2.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
  mInterstitialAd2.loadAd(new AdRequest.Builder().build());
  mInterstitialAd2.setAdListener(new AdListener() {
   @Override
   public void onAdClosed() {
    mInterstitialAd2.loadAd(new AdRequest.Builder().build());

   }
  });

  mInterstitialAd3 = new InterstitialAd(this);
// set the ad unit ID
  mInterstitialAd3.setAdUnitId("ca-app-pub-0000000000000000/0000000003");
  mInterstitialAd3.loadAd(new AdRequest.Builder().build());
  mInterstitialAd3.setAdListener(new AdListener() {
   @Override
   public void onAdClosed() {
    mInterstitialAd3.loadAd(new AdRequest.Builder().build());

   }
  });

  // Started here so the "video" placement can be checked for readiness when back is pressed.
  UnityMonetization.initialize(this, "UNITY_GAME_ID", null, false);

  new FlurryAgent.Builder().withLogEnabled(true)
          .withCaptureUncaughtExceptions(true)
          .build(this, "FLURRY_API_KEY");
  StartAppSDK.init(this, "STARTAPP_APP_ID", false);
  StartAppAd.disableSplash();
  // Private preferences named after the package; this class reads "light", "loop" and "voiceee".
  prefs = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE);


  WindowManager wm = this.getWindowManager();
  // getSize needs API 13; older devices use the deprecated Display.getWidth.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
   Point size = new Point();
   wm.getDefaultDisplay().getSize(size);
   width = size.x;
  } else {
   Display d = wm.getDefaultDisplay();
   width = d.getWidth();
  }

  back = findViewById(R.id.back);

  // The integer extra "call" picks the saved file, for example 3 opens "Call 3" in app-private
  // storage; a missing key gives 0 and so "Call 0".
  Bundle extras = getIntent().getExtras();
  if (extras != null) {
   try {
    FileInputStream fis = openFileInput("Call " + extras.getInt("call"));
    try {
     ObjectInputStream ois = new ObjectInputStream(fis);
     callObject = (Call) ois.readObject();
     ois.close();
    } finally {
     fis.close();
    }
    // Follows the saved sound and vibration switches, so a Call can ring silently or without
    // vibration.
    if (callObject != null) {
     defaultCallerPhoto();
     if (callObject.isSound()) {
      playRingtone();
     }
     if (callObject.isVibration()) {
      vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
      try {
       // Starts at once, 300 ms on, 300 ms off. Repeat index 0 loops the pattern until
       // stopVibration cancels it.
       vibrator.vibrate(new long[]{0, 300, 300}, 0);
      } catch (Exception e) {
      }
     }
     // gotDataFromObject becomes true only after the light flag is read. Any exception earlier,
     // such as a missing file or a failed read, leaves it false and the defaults below are used.
     try {
      if (callObject.getLight()) {
       turnOffScreen = true;
      } else {
       turnOffScreen = false;
      }
      gotDataFromObject = true;
     } catch (Exception e) {
     }
    }
   } catch (Exception e) {

   }
  }
  // The default path always rings and vibrates; screen-off comes from the "light" preference,
  // which defaults to true.
  if (!gotDataFromObject) {
   if (prefs.getBoolean("light", true)) {
    turnOffScreen = true;
   } else {
    turnOffScreen = false;
   }
   playRingtone();
   vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
   try {
    vibrator.vibrate(new long[]{0, 300, 300}, 0);
   } catch (Exception e) {
   }
   defaultCallerPhoto();
  }

  // ACTION_DOWN records which half was touched and ACTION_UP acts on it, so a finger that slides
  // across the middle still counts for the half it started on.
  back.setOnTouchListener(new View.OnTouchListener() {
   @Override
   public boolean onTouch(View v, MotionEvent event) {

    switch (event.getAction()) {
     case MotionEvent.ACTION_DOWN:

      // Integer half of the width: with width 1080 the split is at 540, so a press at x=400
      // answers and one at x=700 ends the call.
      if (event.getX() < width / 2) {
       leftPanelTouched = true;
      } else {
       leftPanelTouched = false;
      }

      break;

     case MotionEvent.ACTION_UP:
      if (leftPanelTouched) {
       answerCall();
      } else {
       endCall();
      }
      break;
    }


    // Returning true consumes ACTION_DOWN, which makes this view receive the ACTION_UP that
    // follows.
    return true;
   }
  });


  // mWakeLock is created only on Lollipop and later; on older versions it stays null, and the
  // acquire and release calls fail inside their try blocks.
  if (turnOffScreen) {
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
    mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "sedrgv");
   }
  }
  // The bundled raw "sound" is prepared here on the voice-call stream, so answerCall can start it
  // at once when "voiceee" is false.
  callPlayer = new MediaPlayer();
  callPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
  Uri myUri1 = Uri.parse("android.resource://"
                         + getPackageName() + "/raw/sound");
  try {
   callPlayer.setDataSource(context, myUri1);
   callPlayer.prepare();
  } catch (Exception e) {

  }
 }

 @Override
 protected void onResume() {
  super.onResume();
  works = true;
  // An answered call takes the proximity lock back that onPause let go.
  if (turnOffScreen && answered && !endedCall) {
   try {
    mWakeLock.acquire();
   } catch (Exception ignored) {

   }
  }
 }

 @Override
 protected void onPause() {
  works = false;
  // Waits 1.5 s before stopping the ringtone, and stops it only if onResume has not set works back
  // to true in that time.
  new Handler().postDelayed(new Runnable() {
    @Override
    public void run() {
     if (!works) {
      stopRingtone();
     }
    }
   }
          , 1500);
  // Vibration stops at once on every pause, and onResume does not start it again.
  stopVibration();
  if (turnOffScreen && answered && !endedCall) {
   try {
    mWakeLock.release();
   } catch (Exception ignored) {

   }
  }
  super.onPause();
 }

 @Override
 protected void onDestroy() {
  // Releases both call players; the ringtone is stopped in onPause or during the call.
  stopVoice();
  callPlayer.release();
  super.onDestroy();
 }

 private void playRingtone() {
  AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
  // Sets the music stream to the ring stream's volume, with a flag that asks for no sound or
  // vibration as feedback for the change.
  am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamVolume(AudioManager.STREAM_RING), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
  try {
   Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
   mMediaPlayer = new MediaPlayer();
   mMediaPlayer.setDataSource(Activity3.this, notification);
   // With the ring volume at 0 the player is created but never prepared or started; stopRingtone
   // still releases it.
   if (am.getStreamVolume(AudioManager.STREAM_RING) != 0) {
    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
    mMediaPlayer.setLooping(true);
    mMediaPlayer.prepare();
    mMediaPlayer.start();
   }
  } catch (Exception e) {

  }
 }

 private LinearLayout back;

 private void defaultCallerPhoto() {
  defaultCaller = true;
 }

 private boolean leftPanelTouched;

 private void playVoice() {
  callPlayer2 = new MediaPlayer();
  // The "loop" preference (default false) repeats the voice clip until the call ends.
  if (prefs.getBoolean("loop", false)) {
   callPlayer2.setLooping(true);
  }
  callPlayer2.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
  // Plays the clip at Activity2.filePath; a failure is printed and the answered call goes on
  // without sound.
  Uri myUri1 = Uri.parse(Activity2.filePath);
  try {
   callPlayer2.setDataSource(context, myUri1);
   callPlayer2.prepare();
   callPlayer2.start();
  } catch (Exception e) {
   e.printStackTrace();
  }
 }


 /**
  * Stop and release each have their own try, so a failed stop still leads to a release. Nulling
  * the field makes a second call do nothing.
  */
 private void stopVoice() {
  if (callPlayer2 != null) {
   try {
    callPlayer2.stop();
   } catch (Exception e) {

   } catch (Error e) {

   }
   try {
    callPlayer2.release();
   } catch (Exception e) {

   } catch (Error e) {

   }
   callPlayer2 = null;
  }
 }


 /**
  * Does nothing once the call has ended. The "voiceee" preference, true by default, chooses the
  * recorded voice over the bundled sound.
  */
 private void answerCall() {
  if (endedCall) {
   return;
  }
  if (prefs.getBoolean("voiceee", true)) {
   try {
    playVoice();
   } catch (Exception e) {

   } catch (Error e) {

   }
  } else {
   try {
    callPlayer.start();
   } catch (Exception ignored) {

   }
  }
  // The proximity lock is held only from answering until endCall, so the screen can turn off near
  // the ear during that time.
  if (turnOffScreen) {
   try {
    mWakeLock.acquire();
   } catch (Exception ignored) {

   }
  }
  answered = true;
  stopRingtone();
  stopVibration();

  // The new listener ignores the screen halves: any release ends the call.
  back.setBackgroundResource(R.drawable.santa2);
  back.setOnTouchListener(new View.OnTouchListener() {
   @Override
   public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
     case MotionEvent.ACTION_UP:


      endCall();
      break;
    }
    return true;
   }
  });


 }

 /**
  * Set by endCall before the delayed launch, so more taps cannot answer again or queue another
  * launch of Activity2.
  */
 boolean endedCall = false;

 private void endCall() {
  if (endedCall) {
   return;
  }
  // Checks the same preference as answerCall, so the player started there is stopped.
  if (prefs.getBoolean("voiceee", true)) {
   try {
    stopVoice();
   } catch (Exception e) {

   } catch (Error e) {

   }
  } else {
   try {
    callPlayer.stop();
   } catch (Exception ignored) {

   }
  }
  if (turnOffScreen) {
   try {
    mWakeLock.release();
   } catch (Exception ignored) {

   }
  }
  endedCall = true;
  stopRingtone();
  stopVibration();
  back.setBackgroundResource(R.drawable.santa3);
  // After 3000 ms opens Activity2 and closes this screen; mHandler was created on the main thread
  // in field setup.
  mHandler.postDelayed(new Runnable() {
   @Override
   public void run() {
    Intent i = new Intent(getApplicationContext(), Activity2.class);
    startActivity(i);
    finish();

   }
  }, 3000);
 }

 /**
  * Resets and then releases the player, and nulls it so that repeated calls from onPause and the
  * call actions do nothing.
  */
 private void stopRingtone() {
  if (mMediaPlayer != null) {
   try {
    mMediaPlayer.reset();
    mMediaPlayer.release();
    mMediaPlayer = null;
   } catch (Exception ignored) {

   }
  }
 }

 private void stopVibration() {
  if (vibrator != null) {
   vibrator.cancel();
  }
 }

}
