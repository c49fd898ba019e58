/*
 * Redraws the gauge about every 16 ms, roughly 60 frames a second, on its own thread, locking the
 * surface's canvas for each frame.
 */
package meter;

import android.graphics.Canvas;

import com.drarilia.soundmeternoisehd.MainActivity;

/* Draws the gauge on the surface until it is stopped or interrupted. */
public class RenderThread extends Thread {
    private static final long FRAME_DELAY = 16;

    public volatile boolean running = true;

    private final MainActivity activity;

    public RenderThread(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        while (running) {
            final Canvas canvas = activity.surfaceHolder.lockCanvas();
            // lockCanvas gives null while the surface is not available; that frame is skipped, but
            // the loop keeps running.
            if (canvas != null) {
                try {
                    activity.drawGauge(canvas);
                } finally {
                    // This sits in finally, so a failing draw still unlocks the surface.
                    activity.surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }

            try {
                sleep(FRAME_DELAY);
            } catch (final InterruptedException e) {
                return;
            }
        }
    }
}
