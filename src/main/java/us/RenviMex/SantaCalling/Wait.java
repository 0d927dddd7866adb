/*
 * Wakes the screen, turns off the keyguard and opens Activity3 for a call number passed in the
 * start intent, then stops itself. It does its work in onStartCommand and allows no binding.
 */
package us.RenviMex.SantaCalling;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

public class Wait extends Service{
 @Override
 public IBinder onBind(Intent intent) {
  return null;
 }

 @Override
 public int onStartCommand(Intent intent, int flags, int startId) {
  PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
  // ACQUIRE_CAUSES_WAKEUP turns the screen on at once. The lock is released right after Activity3
  // is started; the activity's own window flags then keep the screen on.
  PowerManager.WakeLock wl = powerManager.newWakeLock (PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                              PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "d");
  wl.acquire();

  KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
  KeyguardManager.KeyguardLock keyguardLock =  keyguardManager.newKeyguardLock("dc");
  keyguardLock.disableKeyguard();

  Intent intent2 = new Intent(getBaseContext(), Activity3.class);
  Bundle extras = intent.getExtras();
  if (extras != null) {
   // The call number is copied only when present; with no extras Activity3 falls back to
   // preference defaults.
   intent2.putExtra("call", extras.getInt("call"));
  }
  // Starting an activity from a service context needs NEW_TASK.
  intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  getBaseContext().startActivity(intent2);
  wl.release();
  stopSelf();
  // NOT_STICKY: if the process is killed, the service is not restarted to run this again.
  return START_NOT_STICKY;
 }
}
