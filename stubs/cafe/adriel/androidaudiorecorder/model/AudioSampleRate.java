package cafe.adriel.androidaudiorecorder.model;

/** Replacement for the audio recorder library (not served here): the sample rate to record at. */
public enum AudioSampleRate {
    HZ_48000(48000);

    private final int sampleRate;

    AudioSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
