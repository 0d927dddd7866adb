/*
 * Records to the WAV file behind a single Record/Done button on the chosen background colour, with
 * no way to pause. The library's recorder screen also offers pausing, playback, a wave visualizer
 * and a timer, which this stub leaves out.
 */
package cafe.adriel.androidaudiorecorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Replacement for the audio recorder library's screen (not served here): records the given source
 * with AudioRecord into a 16-bit PCM WAV file at the given path. "Done" writes the file and returns
 * RESULT_OK; backing out returns RESULT_CANCELED.
 */
public class AudioRecorderActivity extends Activity {
    static final String FILE_PATH = "filePath";
    static final String COLOR = "color";
    static final String SOURCE = "source";
    static final String CHANNEL = "channel";
    static final String SAMPLE_RATE = "sampleRate";
    static final String AUTO_START = "autoStart";
    static final String KEEP_DISPLAY_ON = "keepDisplayOn";

    private AudioRecord audioRecord;
    private Thread thread;
    private volatile boolean recording;
    private volatile boolean saved;
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getBooleanExtra(KEEP_DISPLAY_ON, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        button = new Button(this);
        button.setText("Record");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording) {
                    stopRecording();
                    setResult(saved ? RESULT_OK : RESULT_CANCELED);
                    finish();
                } else {
                    startRecording();
                }
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(intent.getIntExtra(COLOR, Color.BLACK));
        layout.addView(button);
        setContentView(layout);
        if (intent.getBooleanExtra(AUTO_START, false)) {
            startRecording();
        }
    }

    private void startRecording() {
        Intent intent = getIntent();
        final String filePath = intent.getStringExtra(FILE_PATH);
        final int sampleRate = intent.getIntExtra(SAMPLE_RATE, 44100);
        final int channel = intent.getIntExtra(CHANNEL, AudioFormat.CHANNEL_IN_MONO);
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(intent.getIntExtra(SOURCE, MediaRecorder.AudioSource.MIC), sampleRate,
                channel, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        final byte[] buffer = new byte[bufferSize];
        audioRecord.startRecording();
        recording = true;
        button.setText("Done");
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (RandomAccessFile file = new RandomAccessFile(filePath, "rw")) {
                    file.setLength(0);
                    file.write(new byte[44]);
                    int read;
                    while (recording && (read = audioRecord.read(buffer, 0, buffer.length)) >= 0) {
                        file.write(buffer, 0, read);
                    }
                    writeHeader(file, sampleRate, Integer.bitCount(channel));
                    saved = true;
                } catch (IOException e) {
                    Log.e("AudioRecorder", "Cannot write " + filePath, e);
                }
            }
        });
        thread.start();
    }

    private void stopRecording() {
        if (audioRecord == null) {
            return;
        }
        recording = false;
        try {
            thread.join();
        } catch (InterruptedException ignored) {
        }
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
    }

    /** The RIFF header of a PCM WAV file, written over the 44 bytes kept free at the start. */
    private static void writeHeader(RandomAccessFile file, int sampleRate, int channels) throws IOException {
        int dataSize = (int) file.length() - 44;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes()).putInt(dataSize);
        file.seek(0);
        file.write(header.array());
    }

    @Override
    protected void onDestroy() {
        stopRecording();
        super.onDestroy();
    }
}
