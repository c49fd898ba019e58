/*
 * Runs posted work on the main thread, chosen by the kind given at construction.
 */
package meter;

import com.drarilia.soundmeternoisehd.MainActivity;

/* Work handed to the main thread: 0 shows the rate dialog, 1 starts the render thread. */
public class UiRunnable implements Runnable {
    private final MainActivity activity;
    private final int kind;

    public UiRunnable(final MainActivity activity, final int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                activity.showDialog(MainActivity.DIALOG_RATE_ID);
                break;
            case 1:
                synchronized (activity.renderLock) {
                    // Under renderLock, a start that comes after the surface was lost, or while a
                    // render thread exists, does nothing, so a repeated post does not start a
                    // second thread.
                    if (!activity.surfaceLost && activity.renderThread == null) {
                        activity.renderThread = new RenderThread(activity);

                        // surfaceReady is set before start, so the new thread never runs while it
                        // is still false.
                        activity.surfaceReady = true;
                        activity.renderThread.start();
                    }
                }
                break;
        }
    }
}
