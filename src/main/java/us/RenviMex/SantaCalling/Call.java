/*
 * Holds the settings of one fake call: caller name, phone, photo URI, switches for sound,
 * vibration, call log and screen light, and a time value. It is Serializable, and Activity3 reads
 * it back whole from a "Call N" file. Values are set only through the full constructor; the
 * no-argument constructor leaves nulls, false and 0.
 */
package us.RenviMex.SantaCalling;

import java.io.Serializable;

public class Call implements Serializable {

 /**
  * A fixed UID keeps files saved earlier readable as long as the fields stay compatible; changing
  * it makes those files fail to deserialize.
  */
 private static final long serialVersionUID = 1L;


 public Call() {
 }


 public Call(String name, String phone, String photoURI, boolean sound,
             boolean vibration, boolean callLog, long time, boolean light) {
  this.name = name;
  this.phone = phone;
  this.photoURI = photoURI;
  this.sound = sound;
  this.vibration = vibration;
  this.callLog = callLog;
  this.time = time;
  this.light = light;
 }


 private String name;
 private String phone;
 private String photoURI;

 private boolean sound;
 private boolean vibration;
 private boolean callLog;
 private long time;
 private boolean light;

 public String getName() {
  return name;
 }

 public String getPhone() {
  return phone;
 }

 public String getPhotoURI() {
  return photoURI;
 }

 public boolean isSound() {
  return sound;
 }

 public boolean isVibration() {
  return vibration;
 }

 public boolean isCallLog() {
  return callLog;
 }

 public long getTime() {
  return time;
 }

 /**
  * When true, Activity3 uses a proximity wake lock that can turn the screen off while the answered
  * call lasts.
  */
 public boolean getLight() {
  return light;
 }

 public static long getSerialversionuid() {
  return serialVersionUID;
 }

}
