/*
 * Runs the call-setup screen, where the user picks a delay, sets the call-log, proximity-screen,
 * loop and recorded-voice options, and can record a voice clip. Choices pass through the
 * package-named SharedPreferences: some listeners write keys as options change, and the next
 * button reads them back. On next, a Call is serialised to the private file "Call n" under a
 * counter n. It then either opens Activity3 at once or schedules the Wait service through
 * AlarmManager and sends the user to the home screen. Ad handling copies Activity1's, reusing its
 * IDs and cutoff, and most checkbox changes and dialog choices call ads().
 */
package us.RenviMex.SantaCalling;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import cafe.adriel.androidaudiorecorder.AndroidAudioRecorder;
import cafe.adriel.androidaudiorecorder.model.AudioChannel;
import cafe.adriel.androidaudiorecorder.model.AudioSampleRate;
import cafe.adriel.androidaudiorecorder.model.AudioSource;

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

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class Activity2 extends Activity {
    private ImageView next;
    private Spinner time;
    private CheckBox log;
    private CheckBox screen;

    private Uri imageUri = null;
    private SharedPreferences prefs;
    /**
     * Labels appear in spinner order, and each index must match the position-to-seconds mapping in
     * onItemSelected.
     */
    private ArrayList<String> times = new ArrayList<>();
    CheckBox recorded;
    Activity activity = this;
    private InterstitialAd mInterstitialAd;
    private InterstitialAd mInterstitialAd2;
    private InterstitialAd mInterstitialAd3;


    /**
     * This needs the three slots that onCreate creates; every caller here is a listener or the end
     * of onCreate, so those slots already exist.
     */
    private void ads(){
        if(System.currentTimeMillis() > Activity1.time) {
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
     * Same ad order as ads(); the activity finishes only after a shown ad is closed or finished,
     * and falls back to plain back before the cutoff.
     */
    @Override
    public void onBackPressed(){
        if(System.currentTimeMillis() > Activity1.time) {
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
                StartAppAd.onBackPressed(this);
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Reusing Activity1's constants keeps both screens on the same ad units and app keys.
        MobileAds.initialize(this, Activity1.admobApp);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(Activity1.admobAdsID5Dollars);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        mInterstitialAd2 = new InterstitialAd(this);
        mInterstitialAd2.setAdUnitId(Activity1.admobAdsID3Dollars);
        mInterstitialAd2.loadAd(new AdRequest.Builder().build());
        mInterstitialAd2.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                mInterstitialAd2.loadAd(new AdRequest.Builder().build());
            }
        });

        mInterstitialAd3 = new InterstitialAd(this);
        mInterstitialAd3.setAdUnitId(Activity1.admobAdsID);
        mInterstitialAd3.loadAd(new AdRequest.Builder().build());
        mInterstitialAd3.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                mInterstitialAd3.loadAd(new AdRequest.Builder().build());
            }
        });

        UnityMonetization.initialize(this, Activity1.Unity, null, false);

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .build(this, Activity1.flurry);

        StartAppSDK.init(this, Activity1.startapp, false);
        StartAppAd.disableSplash();


        setContentView(R.layout.activity2);

        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);


        screen = findViewById(R.id.cccc);
        // With no proximity sensor the option is hidden and forced off in two places: in
        // preferences, so an earlier true "light" does not survive, and on the checkbox, because
        // the next button saves screen.isChecked().
        if(((SensorManager)getSystemService(SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_PROXIMITY)==null){
            screen.setVisibility(View.INVISIBLE);
            prefs.edit().putBoolean("light", false).commit();
            screen.setChecked(false);
        }

        next = findViewById(R.id.nbv);

        // The button saves the current options, writes a new Call file, then launches or schedules
        // the call based on the stored delay.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edit = prefs.edit();
                // The caller name and number are fixed, and vibration and sound are always saved
                // as true; only the logg and light flags come from the UI.
                edit.putString("name", "Santa Claus");
                edit.putString("number", "+16 5550100000");
                edit.putBoolean("vibr", true);
                edit.putBoolean("soun",true);
                edit.putBoolean("logg", log.isChecked());
                edit.putBoolean("light", screen.isChecked());
                edit.commit();

                // Arguments are read back from preferences, so the defaults here apply only to
                // keys not written just above. "photo" is never written in this class, so it comes
                // from an earlier value or falls back to "". "time" holds the delay the spinner
                // last stored.
                Call call = new Call( prefs.getString("name", "Private number"), prefs.getString("number", ""), prefs.getString("photo", ""), prefs.getBoolean("soun", true),
                        prefs.getBoolean("vibr", true), prefs.getBoolean("logg", true), prefs.getLong("time", 0), prefs.getBoolean("light", true));

                // Each press takes the next number; for example, the third press writes file "Call
                // 3". The counter is committed before the write, so a failed write still uses up
                // the number.
                int n = prefs.getInt("lastf", 0) + 1;
                prefs.edit().putInt("lastf", n).commit();

                // Write errors are swallowed, and the call is still launched or scheduled with n
                // even if no file was written.
                try {
                    FileOutputStream fos = context.openFileOutput("Call " + n, Context.MODE_PRIVATE);
                    ObjectOutputStream os = new ObjectOutputStream(fos);
                    os.writeObject(call);
                    os.close();
                    fos.close();
                }catch (Exception e){}

                long timel = prefs.getLong("time", 0);

                if (timel == 0) {
                    Intent i=new Intent(getApplicationContext(),Activity3.class);
                    i.putExtra("call", n);
                    startActivity(i);
                }else{
                    // Values from 1 to 600 are relative seconds. For example, "After 30 sec"
                    // stores 30, so the alarm is set for now plus 30 000 ms.
                    if(timel < 601){
                        Intent in1 = new Intent(getApplicationContext(), Wait.class);
                        in1.putExtra("call", n);
                        // PendingIntents that differ only in extras match each other, so with
                        // request code 0 a later schedule gets an equal PendingIntent,
                        // FLAG_UPDATE_CURRENT gives it the new call number, and set() replaces
                        // the alarm still pending.
                        PendingIntent pi = PendingIntent.getService(context, 0, in1,PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                        Calendar cl = Calendar.getInstance();
                        cl.setTimeInMillis(System.currentTimeMillis());
                        cl.add(Calendar.SECOND, (int) timel);
                        // An RTC alarm does not wake a sleeping device; it is delivered when the
                        // device is next awake, and on newer platforms set() may be delayed.
                        am.set(AlarmManager.RTC, cl.getTimeInMillis(), pi);
                        // Launching the home screen moves the app to the background, so the call
                        // later arrives from outside it.
                        Intent in = new Intent("android.intent.action.MAIN");
                        in.addCategory("android.intent.category.HOME");
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(in);

                    }else {
                        // Any stored value above 600 is used directly as the absolute RTC trigger
                        // time in epoch milliseconds, with the same PendingIntent matching as the
                        // branch above.
                        Intent in1 = new Intent(getApplicationContext(), Wait.class);
                        in1.putExtra("call", n);
                        PendingIntent pi = PendingIntent.getService(context, 0, in1, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                        am.set(AlarmManager.RTC, timel, pi);
                        Intent in = new Intent("android.intent.action.MAIN");
                        in.addCategory("android.intent.category.HOME");
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(in);
                    }
                }

            }
        });

        // The delay is reset on every creation so an old value cannot survive; this matches the
        // spinner's first entry, "Call immediately".
        prefs.edit().putLong("time", 0).commit();
        log = findViewById(R.id.nml);
        time = findViewById(R.id.nou);

        times.add("Call immediately");
        times.add("After 10 sec");
        times.add("After 30 sec");
        times.add("After 1 min");
        times.add("After 5 min");
        times.add("After 10 min");

        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.spinner_item, times);

        time.setAdapter(aa);
        // Maps a position to seconds; for example, position 4 ("After 5 min") stores 300. A
        // position outside 0–5 commits an empty edit and leaves the old value in place.
        time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor edit = prefs.edit();
                if(position == 0) edit.putLong("time", 0);
                else if(position == 1) edit.putLong("time", 10);
                else if(position == 2) edit.putLong("time", 30);
                else if(position == 3) edit.putLong("time", 60);
                else if(position == 4) edit.putLong("time", 300);
                else if(position == 5) edit.putLong("time", 600);

                edit.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The call-log and screen checkboxes are not saved when they change; next reads
        // isChecked() at click time, so these listeners only show an ad.
        log.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ads();
            }
        });

        screen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ads();
            }
        });

        loop = findViewById(R.id.gtrr);
        // Unlike the other boxes, loop is restored from preferences. It is set before its listener
        // is attached, so restoring it neither writes nor shows an ad.
        loop.setChecked(prefs.getBoolean("loop", false));
        loop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ads();
                prefs.edit().putBoolean("loop", isChecked).commit();
            }
        });

        recorded = findViewById(R.id.bnbyh);
        // The recorded-voice flag is cleared in the UI and in preferences on every creation, so
        // only a recording finished during this visit turns it on. Both happen before the listener
        // is attached.
        recorded.setChecked(false);
        prefs.edit().putBoolean("voiceee", false).commit();

        recorded.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ads();
                // Mirrors the checkbox state into "voiceee".
                if(isChecked) prefs.edit().putBoolean("voiceee", true).commit();
                else  prefs.edit().putBoolean("voiceee", false).commit();
            }
        });

        ImageView voiceRecord = findViewById(R.id.juu);
        voiceRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A version above LOLLIPOP_MR1 means runtime permissions apply. Request code 11
                // links this request to onRequestPermissionsResult, which starts recording once
                // both permissions are granted.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!Activity2.hasPermissions(context, permissions)) {
                        requestPermissions(permissions, 11);
                    }else {
                        startRecording();
                    }
                } else startRecording();
            }
        });



        // On the first launch only an ad is shown. On later launches the rating dialog appears
        // until "rated" is set. "first" is cleared at the end, after this check, whichever branch
        // ran.
        if(prefs.getBoolean("first", true)){
            ads();
        }else if(!prefs.getBoolean("rated", false)){

            // The dialog cannot be cancelled, so the user must choose No or Yes.
            new AlertDialog.Builder(context)
                    .setTitle("Can you help?")
                    .setCancelable(false)
                    .setMessage("Please rate this app if you like it")
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ads();
                        }
                    })
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // If no app handles the market URI, startActivity throws, and the
                                // catch shows an ad instead. "rated" is set either way, so the
                                // dialog never returns.
                                Intent i = new Intent("android.intent.action.VIEW");
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                                context.startActivity(i);
                            }catch (Exception e){ ads();}

                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean("rated", true);
                            edit.commit();
                        }
                    })
                    .show();
        }else{ ads();}
        prefs.edit().putBoolean("first", false).commit();
    }

    /**
     * A static value evaluated once at class initialisation; every recording targets this one path
     * at the root of primary external storage.
     */
    public static final String filePath = Environment.getExternalStorageDirectory() + "/recorded_audio.wav";

    /**
     * Field initialisers run before onCreate, so the listeners built there can use this reference.
     */
    Context context = this;

    /**
     * Opens the recorder library's screen for a result with request code 888. It records 48 kHz
     * stereo from the microphone, starts automatically and keeps the display on.
     */
    private void startRecording() {
        int color = getResources().getColor(R.color.colorPrimaryDark);
        AndroidAudioRecorder.with(activity)
                .setFilePath(filePath)
                .setColor(color)
                .setRequestCode(888)
                .setSource(AudioSource.MIC)
                .setChannel(AudioChannel.STEREO)
                .setSampleRate(AudioSampleRate.HZ_48000)
                .setAutoStart(true)
                .setKeepDisplayOn(true)
                .record();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the recorder's result is handled. On OK, checking the box fires its listener, which
        // stores "voiceee" as true; if the box is already checked no change event fires, but the
        // preference is already true.
        if (requestCode == 888) {
            if (resultCode == RESULT_OK) {
                recorded.setChecked(true);
                Toast.makeText(context, "Voice recorded!", Toast.LENGTH_LONG).show();
                ads();
            } else if (resultCode == RESULT_CANCELED) {
                ads();
                Toast.makeText(context, "No voice recorded", Toast.LENGTH_LONG).show();
            }
        }
    }

    CheckBox loop;

    /**
     * Returns true below API 23, where permissions are granted at install, and also when context
     * or permissions is null or the array is empty. Otherwise it returns false at the first
     * permission that is not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rechecks the real grant state through hasPermissions instead of reading grantResults. A
     * denial on code 11 does nothing, and code 1 only shows an ad when granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 11 && hasPermissions(context, permissions)) {
            startRecording();
        }else if (requestCode == 1 && hasPermissions(context, permissions)) {
            ads();
        }
    }
}
