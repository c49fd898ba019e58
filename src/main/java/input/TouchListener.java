/*
 * Turns touches on the meter's surface into actions, using the rects and pressed flags kept on
 * MainActivity. Down records which target is under the finger. Up acts only when that same target
 * was pressed and still holds the finger, so a press that slides off does nothing.
 */
package input;

import android.view.MotionEvent;
import android.view.View;

import com.drarilia.soundmeternoisehd.MainActivity;

/*
 * Touches on the meter's surface: down on the indicator or a button shows its pressed art, up
 * inside it acts. The indicator resets the two extreme readings, button 1 opens the calibration
 * dialog and button 2 the info dialog.
 */
public class TouchListener implements View.OnTouchListener {
    private final MainActivity activity;

    /* kind 4 is the meter's surface, the only one */
    public TouchListener(final MainActivity activity, final int kind) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // Before layout the handler returns false, so the event is not consumed.
        final MainActivity a = activity;
        /* the rects are set with the layout */
        if (!a.layoutReady) return false;

        final int x = (int) event.getX();
        final int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                a.indicatorPressed = a.indicatorRect.contains(x, y);
                a.button1Pressed = a.button1Rect.contains(x, y);
                a.button2Pressed = a.button2Rect.contains(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // The checks run in this order, so where rects overlap the indicator wins, then
                // button 1.
                if (a.indicatorPressed && a.indicatorRect.contains(x, y)) {
                    // The extremes are set past any real reading, so the next reading becomes both
                    // the min and the max.
                    a.minDb = Integer.MAX_VALUE;
                    a.maxDb = Integer.MIN_VALUE;
                    a.minText = "";
                    a.maxText = "";
                } else if (a.button1Pressed && a.button1Rect.contains(x, y)) {
                    a.showDialog(MainActivity.DIALOG_CALIBRATE_ID);
                } else if (a.button2Pressed && a.button2Rect.contains(x, y)) {
                    a.showDialog(MainActivity.DIALOG_INFO_ID);
                }
                // fall through: up ends the press
            case MotionEvent.ACTION_CANCEL:
                a.indicatorPressed = false;
                a.button1Pressed = false;
                a.button2Pressed = false;
                break;
        }
        // Every touch after layout is consumed, including touches outside all three rects.
        return true;
    }
}
