package cafe.adriel.androidaudiorecorder;

import android.app.Activity;
import android.content.Intent;

import cafe.adriel.androidaudiorecorder.model.AudioChannel;
import cafe.adriel.androidaudiorecorder.model.AudioSampleRate;
import cafe.adriel.androidaudiorecorder.model.AudioSource;

/**
 * Replacement for the audio recorder library (not served here): record() opens
 * AudioRecorderActivity for result under the request code, which records to a WAV file.
 */
public class AndroidAudioRecorder {
    private final Activity activity;
    private final Intent intent;
    private int requestCode;

    private AndroidAudioRecorder(Activity activity) {
        this.activity = activity;
        this.intent = new Intent(activity, AudioRecorderActivity.class);
    }

    public static AndroidAudioRecorder with(Activity activity) {
        return new AndroidAudioRecorder(activity);
    }

    public AndroidAudioRecorder setFilePath(String filePath) {
        intent.putExtra(AudioRecorderActivity.FILE_PATH, filePath);
        return this;
    }

    public AndroidAudioRecorder setColor(int color) {
        intent.putExtra(AudioRecorderActivity.COLOR, color);
        return this;
    }

    public AndroidAudioRecorder setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public AndroidAudioRecorder setSource(AudioSource source) {
        intent.putExtra(AudioRecorderActivity.SOURCE, source.getSource());
        return this;
    }

    public AndroidAudioRecorder setChannel(AudioChannel channel) {
        intent.putExtra(AudioRecorderActivity.CHANNEL, channel.getChannel());
        return this;
    }

    public AndroidAudioRecorder setSampleRate(AudioSampleRate sampleRate) {
        intent.putExtra(AudioRecorderActivity.SAMPLE_RATE, sampleRate.getSampleRate());
        return this;
    }

    public AndroidAudioRecorder setAutoStart(boolean autoStart) {
        intent.putExtra(AudioRecorderActivity.AUTO_START, autoStart);
        return this;
    }

    public AndroidAudioRecorder setKeepDisplayOn(boolean keepDisplayOn) {
        intent.putExtra(AudioRecorderActivity.KEEP_DISPLAY_ON, keepDisplayOn);
        return this;
    }

    public void record() {
        activity.startActivityForResult(intent, requestCode);
    }
}
