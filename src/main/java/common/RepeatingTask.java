/*
 * Runs a task on the main thread after a delay in milliseconds, or at once through fire.
 */
package common;

import android.os.Handler;
import android.os.Looper;

/* A task posted on the main thread after its period; MainActivity drops its handler while paused. */
public class RepeatingTask {
    public Handler handler;
    public Runnable task;
    public long period;
    public boolean resumed;
    public boolean pending;
    /* 4: scheduled */
    public int state;

    /* runs the task now */
    public void fire() {
        task.run();
    }

    /* posts the task after its period */
    public void schedule() {
        // The handler is made lazily, so it comes back after being dropped; postDelayed runs the
        // task once, so it repeats only if scheduled again.
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(task, period);
    }
}
