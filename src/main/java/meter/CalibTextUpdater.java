/*
 * Refreshes the calibration dialog's result line on the main thread; any kind other than 1 does
 * nothing.
 */
package meter;

import com.drarilia.soundmeternoisehd.MainActivity;

/*
 * Main-thread work: 1 shows the calibrated result, worked out again there from the current
 * reading and offset.
 */
public class CalibTextUpdater implements Runnable {
    private final MainActivity activity;
    private final int kind;

    public CalibTextUpdater(final MainActivity activity, final int result, final int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) activity.updateCalibText();
    }
}
