/*
 * Plays a WAV file into the meter through Robolectric's fake microphone, with the main looper and
 * the drawing driven by hand. The file is converted on the fly to the sampler's format, and each
 * recorder reads the one shared stream through its own WavSource. The test thread draws frames
 * into a bitmap and samples the readings once a second.
 */
package com.drarilia.soundmeternoisehd;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSurfaceView;

/*
 * The start: runs the meter under Robolectric, its host, with the microphone fed from the WAV file
 * named by -Dwav (44100 Hz, 16-bit, mono) in real time and silence after it. Prints the reading each
 * second and writes the screen to target/meter.png. Not part of the default test run:
 *   mvn -q test -Dtest=MeterStart -Dwav=tone.wav [-Dwidth=720 -Dheight=1280]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeterStart {
    /**
     * A float, so sample counts divided by it give fractional seconds.
     */
    private static final float RATE = 44100;

    /* hands out the file's samples no faster than real time */
    static class WavSource implements ShadowAudioRecord.AudioRecordSource {
        private final InputStream in;
        private final long startNanos = System.nanoTime();
        /**
         * The number of samples handed out so far, which acts as the pacing clock.
         */
        private long delivered;

        WavSource(final InputStream in) {
            this.in = in;
        }

        @Override
        public int readInShortArray(final short[] audioData, final int offset, final int size, final boolean isBlocking) {
            final byte[] bytes = new byte[size * 2];
            int got = 0;
            try {
                // Reads until the request is filled or the stream ends; bytes past the end stay
                // zero, which gives the silence after the file.
                for (int n; got < bytes.length && (n = in.read(bytes, got, bytes.length - got)) > 0; ) got += n;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // Little-endian, as the converted stream was asked to be; each pair of bytes becomes
            // one sample.
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(audioData, offset, size);
            delivered += size;
            // Sleeps until the samples delivered so far would have played: after 44100 samples,
            // that is one second after the source was made.
            final long due = startNanos + (long) (delivered / RATE * 1e9);
            try {
                Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Always a full read, so the sampler never sees the end of the file.
            return size;
        }
    }

    @Test
    public void run() throws Exception {
        final File wav = new File(System.getProperty("wav"));
        // Converts to signed 16-bit little-endian mono at 44100 Hz; AudioSystem throws if it
        // cannot.
        final AudioInputStream in = AudioSystem.getAudioInputStream(
                new AudioFormat(RATE, 16, 1, true, false), AudioSystem.getAudioInputStream(wav));
        // Rounded up: a file of 100000 frames runs three one-second rounds.
        final int seconds = (int) Math.ceil(in.getFrameLength() / RATE);
        final int width = Integer.getInteger("width", 720);
        final int height = Integer.getInteger("height", 1280);

        // Each recorder gets a new WavSource, so a restarted sampler picks the stream up where it
        // stopped, with its pacing clock reset.
        ShadowAudioRecord.setSourceProvider(record -> new WavSource(in));
        try {
            // The activity is only created, started and resumed, never made visible.
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();

            // The host's part: Robolectric's surface is never created nor sized.
            final ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) activity.surfaceView.getHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);

            // Robolectric's surface gives the render thread no canvas: frames go to a bitmap instead.
            final Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(screen);
            for (int s = 1; s <= seconds; s++) {
                final long until = System.currentTimeMillis() + 1000;
                while (System.currentTimeMillis() < until) {
                    // Each pass lets 50 ms of main-looper work run, draws a frame and sleeps 50
                    // ms, about ten frames a second.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    activity.drawGauge(canvas);
                    Thread.sleep(50);
                }
                System.out.println(s + " s: " + activity.currentText + " dB  (extremes " + activity.minText + " / " + activity.maxText + ")");
            }

            final File png = new File("target/meter.png");
            try (OutputStream out = new FileOutputStream(png)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
        } finally {
            // This sits in finally, so the file source is removed even if the run fails.
            ShadowAudioRecord.clearSource();
        }
    }
}
