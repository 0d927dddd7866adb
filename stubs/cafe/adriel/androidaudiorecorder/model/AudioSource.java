package cafe.adriel.androidaudiorecorder.model;

import android.media.MediaRecorder;

/** Replacement for the audio recorder library (not served here): the input to record from. */
public enum AudioSource {
    MIC(MediaRecorder.AudioSource.MIC);

    private final int source;

    AudioSource(int source) {
        this.source = source;
    }

    public int getSource() {
        return source;
    }
}
