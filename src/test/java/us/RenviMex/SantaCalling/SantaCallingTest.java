/*
 * Drives each screen of the app and its Wait service under Robolectric, one behaviour per test,
 * and checks the results through shadows: started intents, scheduled alarms, ad calls found in the
 * log, toasts, dialogs, media players, the vibrator, wake locks and the shared preferences file
 * named after the package. setUp runs before every test to give each media clip a playable length,
 * set the ring volume and feed the shadow microphone with constant bytes. Tests that need a
 * proximity sensor or the recording permissions add them before building the screen, because the
 * screen reads them when it is created. The helpers at the end press buttons, send touches at an x
 * position and read Activity3's private fields by reflection, so renaming mMediaPlayer, mWakeLock
 * or callPlayer2 breaks these tests.
 */
package us.RenviMex.SantaCalling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import cafe.adriel.androidaudiorecorder.AudioRecorderActivity;

/** Each task of the app, run from the screen that the app itself starts it from. */
@RunWith(RobolectricTestRunner.class)
public class SantaCallingTest {
    /**
     * The order matters: the grant-result arrays passed to onRequestPermissionsResult hold one
     * entry per permission in this order.
     */
    private static final String[] VOICE_PERMISSIONS =
            {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Recreated by Robolectric for each test, so preferences and files written by one test do not
     * carry into the next.
     */
    private Application app;
    /**
     * The same file the app writes its keys to, so a test can preset a key before building a
     * screen and read what the screen stored.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        // Every data source, whether the bundled clip or the recorded WAV, gets a 2000 ms duration
        // and no preparation delay; ShadowMediaPlayer rejects a data source it has no media info
        // for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // A non-zero ring volume makes Activity3 ring by default; defaultsApplyWithoutReadableCall
        // drops it to 0 to show the silent case.
        ringVolume(5);
        // The microphone: like a real one, each read waits for its samples.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                SystemClock.sleep(5);
                // Each read returns the full size it was asked for, so every data byte in the
                // recorded WAV is 7, which recordedVoiceIsPlayedOnAnswer checks at offset 44.
                Arrays.fill(buffer, offset, offset + size, (byte) 7);
                return size;
            }
        });
    }

    // The launcher opens Activity1, whose three image buttons are there.
    @Test
    public void launcherOpensActivity1WithItsButtons() {
        // The same intent a home-screen launcher sends, so resolveActivity answers from the
        // manifest's MAIN/LAUNCHER filter.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        assertEquals(Activity1.class.getName(), name);

        // setup() takes the activity through create, start, resume and a visible layout, so the
        // visibility checks see the inflated views.
        Activity1 activity = Robolectric.buildActivity(Activity1.class, launcher).setup().get();
        for (int id : new int[]{R.id.hbtdgtrf, R.id.hbtr, R.id.hyhh}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    // The start button opens Activity2, instructions show the help whose OK shows an ad,
    // and share shows an ad, StartApp's being the last resort.
    @Test
    public void launchScreenButtons() {
        Activity1 activity = Robolectric.buildActivity(Activity1.class).setup().get();

        // getNextStartedActivity pops the started intent from the queue, so each later check in
        // the test sees only what came after it.
        activity.findViewById(R.id.hbtdgtrf).performClick();
        assertEquals(Activity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.hbtr).performClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("How to use", shadowOf(help).getTitle().toString());
        assertTrue(shadowOf(help).getMessage().toString().endsWith("Privacy policy: " + Activity1.policy));
        // Showing the dialog alone must not show an ad; only its positive button does.
        assertEquals(0, adsShown());
        // click() idles the main looper, so any ad call posted by the button runs before the count
        // is taken.
        click(help, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, adsShown());

        activity.findViewById(R.id.hyhh).performClick();
        assertEquals(2, adsShown());
    }

    // With no ad ready, back closes each screen, also while the clock is before the ad gate
    // (the app's classes then read Robolectric's clock, which starts in 1970).
    @Test
    @Config(instrumentedPackages = "us.RenviMex.SantaCalling")
    public void backClosesEachScreen() {
        for (boolean afterGate : new boolean[]{false, true}) {
            // The second pass moves Robolectric's clock to the real wall time, so the app's time
            // checks fall after the gate; the first pass leaves it at its 1970 start.
            if (afterGate) SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
            for (Class<? extends Activity> screen : Arrays.asList(Activity1.class, Activity2.class, Activity3.class)) {
                Activity activity = Robolectric.buildActivity(screen).setup().get();
                activity.onBackPressed();
                assertTrue(screen.getSimpleName(), activity.isFinishing());
            }
        }
        // Of the six back presses over both passes, exactly three reach the ad library's back
        // handling, yet every press finishes its screen.
        assertEquals(3, ShadowLog.getLogsForTag("StartAppAd").stream().filter(l -> l.msg.startsWith("onBackPressed")).count());
    }

    // The delay spinner stores seconds for each entry, and each create starts at "Call immediately".
    @Test
    public void delaySpinnerStoresSecondsAndResetsOnCreate() {
        // A stored 600 proves that creating the screen overwrites the value with 0 rather than
        // keeping it.
        prefs.edit().putLong("time", 600).commit();
        Activity2 activity = Robolectric.buildActivity(Activity2.class).setup().get();
        assertEquals(0, prefs.getLong("time", -1));

        Spinner delay = activity.findViewById(R.id.nou);
        long[] seconds = new long[delay.getCount()];
        // The spinner starts at position 0 after create, so going from the last position down
        // makes every setSelection a change, and position 0's value is written by the selection
        // listener, not only by create.
        for (int position = seconds.length - 1; position >= 0; position--) {
            delay.setSelection(position);
            // Lets any posted selection callback run before the stored value is read.
            shadowOf(Looper.getMainLooper()).idle();
            seconds[position] = prefs.getLong("time", -1);
        }
        // For example, position 4 stores 300, so a call chosen there is delayed by five minutes.
        assertArrayEquals(new long[]{0, 10, 30, 60, 300, 600}, seconds);
    }

    // Call log and screen-off are stored on Next, loop is kept across visits, and the
    // recorded-voice flag is reset on each create.
    @Test
    public void optionsAreStored() {
        // Added before create, because the screen decides whether to show cccc when it is created.
        addProximitySensor();
        Activity2 activity = Robolectric.buildActivity(Activity2.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.nml)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.cccc)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.gtrr)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.bnbyh)).setChecked(true);
        // voiceee is true as soon as bnbyh is checked, before any click; logg and light are
        // checked only after the click on nbv.
        assertTrue(prefs.getBoolean("voiceee", false));
        activity.findViewById(R.id.nbv).performClick();
        assertTrue(prefs.getBoolean("logg", false));
        assertTrue(prefs.getBoolean("light", false));

        // A second instance of the screen: gtrr comes back checked from storage, while bnbyh and
        // voiceee are reset by create.
        Activity2 again = Robolectric.buildActivity(Activity2.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.gtrr)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.bnbyh)).isChecked());
        assertFalse(prefs.getBoolean("voiceee", true));
    }

    // Without a proximity sensor the screen-off option is hidden and never stored as true.
    @Test
    public void noProximitySensorHidesScreenOff() {
        // A preset true proves that creating the screen writes false when no proximity sensor
        // exists.
        prefs.edit().putBoolean("light", true).commit();
        Activity2 activity = Robolectric.buildActivity(Activity2.class).setup().get();
        // INVISIBLE, not GONE, so the option still keeps its place in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cccc).getVisibility());
        assertFalse(prefs.getBoolean("light", true));
    }

    // "Call immediately" writes "Call n", counting on from the last one, and opens Activity3
    // with that number.
    @Test
    public void callImmediatelyWritesTheCallAndRings() throws Exception {
        Activity2 activity = Robolectric.buildActivity(Activity2.class).setup().get();
        // Two clicks on the same screen show that the number counts on from lastf: the first gives
        // call 1 and the second call 2.
        for (int n = 1; n <= 2; n++) {
            activity.findViewById(R.id.nbv).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Activity3.class.getName(), started.getComponent().getClassName());
            assertEquals(n, started.getIntExtra("call", 0));
            assertEquals(n, prefs.getInt("lastf", 0));
            // The call is stored in the app's files directory as a Java-serialized Call named
            // "Call " plus its number; with nothing changed on the screen it carries the name
            // "Santa Claus" with sound and vibration on.
            try (ObjectInputStream in = new ObjectInputStream(app.openFileInput("Call " + n))) {
                Call call = (Call) in.readObject();
                assertEquals("Santa Claus", call.getName());
                assertTrue(call.isSound() && call.isVibration());
            }
        }
    }

    // A delay sets an RTC alarm that starts Wait with the call number, then goes home; a time
    // above 600 is taken as the alarm's own time.
    @Test
    public void delayedCallSetsAnAlarmForWait() {
        Activity2 activity = Robolectric.buildActivity(Activity2.class).setup().get();
        ((Spinner) activity.findViewById(R.id.nou)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Taken before the click, so the trigger time can be bounded on both sides. For a click at
        // wall time T the trigger must lie in [before + 30000, now + 30000], since position 2
        // stores 30 seconds.
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.nbv).performClick();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 30_000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 30_000);
        // Reads the intent wrapped in the alarm's PendingIntent without waiting for the alarm to
        // fire.
        Intent wait = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Wait.class.getName(), wait.getComponent().getClassName());
        assertEquals(1, wait.getIntExtra("call", 0));
        // After scheduling, the screen sends the user home instead of opening the call.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // 1_900_000_000_000 is far above 600, so it is used unchanged as the trigger time rather
        // than added to the current time.
        prefs.edit().putLong("time", 1_900_000_000_000L).commit();
        activity.findViewById(R.id.nbv).performClick();
        alarm = alarms.getNextScheduledAlarm();
        assertEquals(1_900_000_000_000L, alarm.getTriggerAtMs());
        // The second delayed call gets number 2, counted on from the first.
        assertEquals(2, shadowOf(alarm.operation).getSavedIntent().getIntExtra("call", 0));
    }

    // The alarm's Wait service wakes the screen and starts Activity3 in a new task with the call.
    @Test
    public void waitServiceStartsTheCall() {
        Activity2 activity = Robolectric.buildActivity(Activity2.class).setup().get();
        ((Spinner) activity.findViewById(R.id.nou)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.nbv).performClick();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's own intent is used to start Wait directly, as the alarm would when it fires.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // create() then startCommand with flags 0 and start id 1, which runs onStartCommand
        // synchronously.
        Wait wait = Robolectric.buildService(Wait.class, alarm).create().startCommand(0, 1).get();

        PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
        // The screen wake lock was taken exactly once and is already released when onStartCommand
        // returns.
        assertEquals(1, shadowOf(screenOn).getTimesHeld());
        assertFalse(screenOn.isHeld());
        // Read from the application, because the service starts the activity outside any Activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity3.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("call", 0));
        // The new-task flag is needed to start an activity from a service's context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(wait).isStoppedBySelf());
    }

    // The call from Next rings, vibrates and arms the proximity wake lock when asked.
    @Test
    public void incomingCallRingsAndVibrates() {
        addProximitySensor();
        Activity2 setup = Robolectric.buildActivity(Activity2.class).setup().get();
        ((CheckBox) setup.findViewById(R.id.cccc)).setChecked(true);
        // cccc is checked before the click on nbv, so the light option is stored for the call.
        ActivityController<Activity3> controller = callFrom(setup);
        Activity3 call = controller.get();

        assertTrue(ringtone(call).isPlaying());
        assertTrue(shadowOf(vibrator()).isVibrating());
        // Starts at once, vibrates for 300 ms, then pauses for 300 ms.
        assertArrayEquals(new long[]{0, 300, 300}, shadowOf(vibrator()).getPattern());
        // Read by reflection because the wake lock is a private field of Activity3.
        PowerManager.WakeLock proximity = ReflectionHelpers.getField(call, "mWakeLock");
        assertNotNull(proximity);

        // A touch near the left edge answers, so the proximity lock is acquired only once the call
        // is taken.
        touch(call, 10);
        assertTrue(proximity.isHeld());
        // The lock follows the lifecycle: it is released on pause and taken again on resume.
        controller.pause();
        assertFalse(proximity.isHeld());
        controller.resume();
        assertTrue(proximity.isHeld());
    }

    // With no call number, or one whose file is missing, the defaults ring and vibrate; the
    // "light" preference decides the proximity lock, and a silent ringer does not ring.
    @Test
    public void defaultsApplyWithoutReadableCall() {
        Activity3 noExtra = Robolectric.buildActivity(Activity3.class).setup().get();
        assertTrue(ringtone(noExtra).isPlaying());
        assertTrue(shadowOf(vibrator()).isVibrating());
        // No proximity sensor is added and light is unset, yet the lock exists, so a missing light
        // key counts as on.
        assertNotNull(ReflectionHelpers.getField(noExtra, "mWakeLock"));

        // With light false the call creates no lock, and with ring volume 0 the ringtone does not
        // play.
        prefs.edit().putBoolean("light", false).commit();
        ringVolume(0);
        // Call 99 was never written, so the file read fails and the defaults are used.
        Intent missing = new Intent(app, Activity3.class).putExtra("call", 99);
        Activity3 missingFile = Robolectric.buildActivity(Activity3.class, missing).setup().get();
        assertFalse(ringtone(missingFile).isPlaying());
        assertNull(ReflectionHelpers.getField(missingFile, "mWakeLock"));
    }

    // Answering plays the bundled clip, stops ringing and shows santa2; the next touch ends.
    @Test
    public void answerPlaysTheClipAndShowsSanta2() {
        Activity3 call = callFrom(Robolectric.buildActivity(Activity2.class).setup().get()).get();
        MediaPlayer ringtone = ringtone(call);

        touch(call, 10);
        assertTrue(call.callPlayer.isPlaying());
        // END is the state after release(), so answering frees the ringtone player, not just
        // pauses it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());
        assertFalse(shadowOf(vibrator()).isVibrating());
        assertEquals(R.drawable.santa2, background(call));

        // A second touch, at the same x, ends the answered call: santa3 is shown and the clip
        // stops.
        touch(call, 10);
        assertEquals(R.drawable.santa3, background(call));
        assertFalse(call.callPlayer.isPlaying());
    }

    // Declining shows santa3 and, 3 s later, goes back to Activity2 once; later taps do nothing.
    @Test
    public void declineEndsTheCallAndReturnsToSetUp() {
        Activity3 call = callFrom(Robolectric.buildActivity(Activity2.class).setup().get()).get();
        MediaPlayer ringtone = ringtone(call);

        // Ten pixels from the right edge of the decor view, the side that declines.
        touch(call, call.getWindow().getDecorView().getWidth() - 10);
        assertEquals(R.drawable.santa3, background(call));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());
        assertFalse(shadowOf(vibrator()).isVibrating());
        assertFalse(call.callPlayer.isPlaying());
        // The return to Activity2 is delayed, so the call screen is still open right after
        // declining.
        assertFalse(call.isFinishing());

        // Taps after declining change nothing: the clip does not start and santa3 stays.
        touch(call, 10);
        touch(call, call.getWindow().getDecorView().getWidth() - 10);
        assertEquals(R.drawable.santa3, background(call));
        assertFalse(call.callPlayer.isPlaying());
        // Advances the paused looper by the 3 seconds the delayed return waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Activity2.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());
        // Only one start is queued despite the extra taps, so the return is posted once.
        assertNull(shadowOf(call).getNextStartedActivity());
        assertTrue(call.isFinishing());
    }

    // On pause vibration stops at once, the ringtone after 1.5 s unless the call resumes.
    @Test
    public void pauseStopsVibrationThenRingtone() {
        ActivityController<Activity3> controller = Robolectric.buildActivity(Activity3.class).setup();
        MediaPlayer ringtone = ringtone(controller.get());

        // Vibration stops on pause, while the ringtone stop is delayed by 1.5 s.
        controller.pause();
        assertFalse(shadowOf(vibrator()).isVibrating());
        controller.resume();
        // Resuming within the delay cancels the pending stop, so the ringtone still plays after
        // the full 1.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(ringtone.isPlaying());

        controller.pause();
        // Without a resume the delayed stop runs and releases the ringtone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());
    }

    // The voice button opens the recorder, which writes a WAV; OK ticks "recorded", and the
    // next call answered plays that file, looped when asked.
    @Test
    public void recordedVoiceIsPlayedOnAnswer() throws Exception {
        // Granted up front, so the button opens the recorder directly instead of asking.
        shadowOf(app).grantPermissions(VOICE_PERMISSIONS);
        Activity2 activity = Robolectric.buildActivity(Activity2.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.gtrr)).setChecked(true);

        // The app opens the recorder through AndroidAudioRecorder, which starts
        // AudioRecorderActivity for a result.
        activity.findViewById(R.id.juu).performClick();
        Intent recorder = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AudioRecorderActivity.class.getName(), recorder.getComponent().getClassName());
        // One click gives RESULT_OK only if recording already began in onCreate, which happens
        // when the app's intent sets autoStart.
        Activity screen = Robolectric.buildActivity(AudioRecorderActivity.class, recorder).setup().get();
        // Gives the recording thread time to write samples before Done, so the data chunk is not
        // empty and wav[44] exists.
        SystemClock.sleep(50);
        // The recorder screen's layout holds a single button, which is Done once recording runs.
        clickOnlyButton(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // WAV header offsets: 22 holds the channel count, 24 the sample rate and 40 the data size,
        // all little-endian; sample data starts at 44.
        byte[] wav = Files.readAllBytes(new File(Activity2.filePath).toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // Two channels means the app asks for a two-channel input mask, since the header stores
        // the number of bits set in the mask.
        assertEquals(2, header.getShort(22));
        assertEquals(48000, header.getInt(24));
        assertEquals(wav.length - 44, header.getInt(40));
        assertEquals(7, wav[44]);

        // Delivers the result to Activity2's onActivityResult, as the platform would once the
        // recorder finishes.
        shadowOf(activity).receiveResult(recorder, Activity.RESULT_OK, null);
        assertTrue(((CheckBox) activity.findViewById(R.id.bnbyh)).isChecked());
        assertTrue(prefs.getBoolean("voiceee", false));
        assertEquals("Voice recorded!", ShadowToast.getTextOfLatestToast());

        // Uses the same screen, so the voiceee flag set by the result is still true when the call
        // is written.
        ActivityController<Activity3> controller = callFrom(activity);
        Activity3 call = controller.get();
        touch(call, 10);
        // With gtrr checked before recording, the recorded voice plays looping in place of the
        // bundled clip.
        MediaPlayer voice = ReflectionHelpers.getField(call, "callPlayer2");
        assertEquals(DataSource.toDataSource(call, Uri.parse(Activity2.filePath)), shadowOf(voice).getDataSource());
        assertTrue(voice.isPlaying() && voice.isLooping());
        assertFalse(call.callPlayer.isPlaying());

        // Leaving the answered call without ending it releases the voice.
        controller.pause().stop().destroy();
        // Destroying the answered call releases the voice player, which ends in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(voice).getState());
    }

    // Recording cancelled: a toast says so and "recorded" stays unticked.
    @Test
    public void cancelledRecordingRecordsNoVoice() {
        shadowOf(app).grantPermissions(VOICE_PERMISSIONS);
        Activity2 activity = Robolectric.buildActivity(Activity2.class).setup().get();
        activity.findViewById(R.id.juu).performClick();
        Intent recorder = shadowOf(activity).getNextStartedActivityForResult().intent;

        ActivityController<AudioRecorderActivity> screen = Robolectric.buildActivity(AudioRecorderActivity.class, recorder).setup();
        // The recorder's default back handling finishes it without setting a result, which gives
        // RESULT_CANCELED.
        screen.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        // Destroying the recorder runs its onDestroy, which stops the recording thread started by
        // autoStart.
        screen.destroy();
        shadowOf(activity).receiveResult(recorder, Activity.RESULT_CANCELED, null);
        assertEquals("No voice recorded", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("voiceee", true));
    }

    // Permissions missing: the button asks for them (request 11), a refusal opens no recorder and a
    // grant opens it.
    @Test
    public void voiceButtonAsksForMissingPermissions() {
        Activity2 activity = Robolectric.buildActivity(Activity2.class).setup().get();
        activity.findViewById(R.id.juu).performClick();
        // The permission request itself goes out under code 11.
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started-for-result intent with code 11,
        // and popping it here leaves the queue empty for the next checks.
        assertEquals(11, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // -1 is PERMISSION_DENIED for both entries, so no recorder is started.
        activity.onRequestPermissionsResult(11, VOICE_PERMISSIONS, new int[]{-1, -1});
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(VOICE_PERMISSIONS);
        activity.onRequestPermissionsResult(11, VOICE_PERMISSIONS, new int[]{0, 0});
        // After a grant (0 is PERMISSION_GRANTED), the recorder is started under its own request
        // code 888.
        assertEquals(888, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    // The first create shows no prompt; later ones ask for a rating until Yes opens the store.
    @Test
    public void ratingPromptUntilRated() {
        // The first create shows an ad but no rating prompt.
        Robolectric.buildActivity(Activity2.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, adsShown());

        Robolectric.buildActivity(Activity2.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Can you help?", shadowOf(prompt).getTitle().toString());
        // The negative button shows an ad and leaves rated false, so the next create asks again.
        click(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, adsShown());
        assertFalse(prefs.getBoolean("rated", false));

        Robolectric.buildActivity(Activity2.class).setup();
        // The positive button opens the store page for this package and sets rated.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=us.RenviMex.SantaCalling", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("rated", false));

        // Clears the last dialog, so the null check below is about the fourth create alone: once
        // rated, no prompt appears.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(Activity2.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void ringVolume(int volume) {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, volume, 0);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs any work the button posts, such as showing an ad, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long adsShown() {
        // Counts showAd log lines under the ad tag; ShadowLog is cleared between tests, so counts
        // start at 0 in each test.
        return ShadowLog.getLogsForTag("StartAppAd").stream().filter(l -> l.msg.startsWith("showAd")).count();
    }

    private void addProximitySensor() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registers the sensor with the shadow SensorManager, so the app's lookup of a proximity
        // sensor finds one.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
    }

    /** Presses Next on the set-up screen and opens the call screen with the intent it started. */
    private static ActivityController<Activity3> callFrom(Activity2 setup) {
        setup.findViewById(R.id.nbv).performClick();
        return Robolectric.buildActivity(Activity3.class, shadowOf(setup).getNextStartedActivity()).setup();
    }

    private static void touch(Activity3 call, float x) {
        View back = call.findViewById(R.id.back);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down then an up at (x, 100), dispatched to the back view; x alone chooses the
            // action, for example 10 answers while width - 10 declines.
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, 100, 0);
            back.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static MediaPlayer ringtone(Activity3 call) {
        return ReflectionHelpers.getField(call, "mMediaPlayer");
    }

    private static int background(Activity3 call) {
        // The resource id the background drawable was created from, for example R.drawable.santa2
        // after answering.
        return shadowOf(call.findViewById(R.id.back).getBackground()).getCreatedFromResId();
    }

    private Vibrator vibrator() {
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static void clickOnlyButton(Activity screen) {
        // content's first child is the layout set with setContentView, and that layout's first
        // child is its only button.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(0).performClick();
    }
}
