/*
 * Runs on its own thread: it makes a mono 16-bit 44100 Hz recorder, reads until running turns
 * false, then stops and releases the recorder even if the listener throws.
 */
package meter;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

import common.PeriodicListener;

/* Reads the microphone while running and hands each buffer read to the listener. */
public class SoundSampler implements Runnable {
    private static final int SAMPLE_RATE = 44100;

    public volatile boolean running;
    public Thread thread;

    private final PeriodicListener listener;

    public SoundSampler(final PeriodicListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        /* bufferSize is in bytes, two to a sample */
        final short[] buffer = new short[bufferSize / 2];

        record.startRecording();
        try {
            while (running) {
                // running is checked only between reads, so a stop can take up to one buffer's
                // time to end the loop.
                final int read = record.read(buffer, 0, buffer.length);
                // Zero or negative results are skipped. A short read is copied to its length. A
                // full read passes the shared buffer itself, which the next read overwrites.
                if (read > 0)
                    listener.processSamples(read == buffer.length ? buffer : Arrays.copyOf(buffer, read));
            }
        } finally {
            record.stop();
            record.release();
        }
    }
}
