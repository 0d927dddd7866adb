package cafe.adriel.androidaudiorecorder.model;

import android.media.AudioFormat;

/** Replacement for the audio recorder library (not served here): the channels to record. */
public enum AudioChannel {
    STEREO(AudioFormat.CHANNEL_IN_STEREO);

    private final int channel;

    AudioChannel(int channel) {
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }
}
