/*
 * Computes every on-screen position for a surface size and stores it on MainActivity, where
 * drawing and touch handling read it. The bitmaps are decoded only on the first layout and reused
 * after that. layoutReady is set last, so readers that wait for it see complete rects and label
 * renderers.
 */
package meter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.drarilia.soundmeternoisehd.MainActivity;
import com.drarilia.soundmeternoisehd.R;

/*
 * Lays the meter out for a surface size: the scale at the bottom at full width, nine label rows
 * above it with the current one in the middle. Positions inside the scale are relative to it, as
 * MainActivity's ratio arrays are: the min reading at leftUpperRatio (the max one mirrored), the
 * indicator centred at leftMiddleRatio, button 1 at leftLowerRatio and button 2 at rightLowerRatio.
 */
public class SurfaceRenderer implements Runnable {
    private static final int LABEL_ROWS = 9;
    private static final float[] pivotRatio = {0.5F, 0.55F};
    private static final float NEEDLE_LENGTH = 0.27F;
    private static final float CURRENT_LABEL_Y = 0.9F;
    private static final float INDICATOR_WIDTH = 0.16F;
    private static final float LABEL_TEXT_SIZE = 0.06F;
    private static final float CURRENT_TEXT_SIZE = 0.1F;

    private final MainActivity activity;
    private final int width;
    private final int height;

    /* kind 0 is the only layout */
    public SurfaceRenderer(final MainActivity activity, final int width, final int height, final int kind) {
        this.activity = activity;
        this.width = width;
        this.height = height;
    }

    private Bitmap load(final int id) {
        return BitmapFactory.decodeResource(activity.getResources(), id);
    }

    private static Rect rectAt(final float x, final float y, final Bitmap img, final int width) {
        return new Rect((int) x, (int) y, (int) x + width, (int) y + MainActivity.scaledHeight(img, width));
    }

    @Override
    public void run() {
        final MainActivity a = activity;
        if (a.scaleBitmap == null) {
            a.scaleBitmap = load(R.drawable.scale);
            a.gaugeBitmap = load(R.drawable.gauge);
            a.needleBitmap = load(R.drawable.needle);
            a.indicatorBitmap = load(R.drawable.indicator);
            a.indicatorPressedBitmap = load(R.drawable.indicator_pressed);
            a.button1Bitmap = load(R.drawable.button1);
            a.button1PressedBitmap = load(R.drawable.button1_pressed);
            a.button2Bitmap = load(R.drawable.button2);
            a.button2PressedBitmap = load(R.drawable.button2_pressed);
        }

        final int scaleHeight = MainActivity.scaledHeight(a.scaleBitmap, width);
        final int top = height - scaleHeight;
        a.scaleRect = new Rect(0, top, width, height);
        a.gaugeRect = new Rect(a.scaleRect);

        /* the current label settles 4 rows from the top, on the bar */
        a.labelStep = top / LABEL_ROWS;
        // With top 905, labelStep is 100 and the bar starts at y 400; the 5 px left over by the
        // integer division stay unused.
        a.barY = 4 * a.labelStep;
        // This equals -(9 - levelIndex) label steps: with labelStep 100, level 5 gives -400 and
        // level 9 gives 0.
        a.scrollOffset = -(14 - (a.levelIndex + 4) - 1) * a.labelStep;
        a.textPaint.setTextSize(a.labelStep * 0.5f);

        // On a 720 px wide surface the pivot sits at x 360, 55% of the way down the scale.
        a.pivot = new Point((int) (pivotRatio[0] * width), top + (int) (pivotRatio[1] * scaleHeight));
        // Scales the needle art so its height is 27% of the width, 194.4 px on a 720 px surface.
        a.needleScale = NEEDLE_LENGTH * width / a.needleBitmap.getHeight();
        a.needleWidth = (int) (a.needleBitmap.getWidth() * a.needleScale);
        a.needleInset = (int) (a.needleBitmap.getHeight() * a.needleScale);
        // This is the top-left corner for drawing the scaled needle so it is centred on the pivot
        // across and its lower end rests on it.
        a.pivotX = a.pivot.x - a.needleWidth / 2;
        a.pivotY = a.pivot.y - a.needleInset;
        a.angleScale = 120;

        a.minLabelX = (int) (MainActivity.leftUpperRatio[0] * width);
        // The max label mirrors the min one: a min at x 72 puts the max at x 648 on a 720 px
        // surface.
        a.maxLabelX = width - a.minLabelX;
        a.labelY = top + (int) (MainActivity.leftUpperRatio[1] * scaleHeight);
        a.currentLabelY = top + (int) (CURRENT_LABEL_Y * scaleHeight);

        final int indicatorWidth = (int) (INDICATOR_WIDTH * width);
        final int indicatorHeight = MainActivity.scaledHeight(a.indicatorBitmap, indicatorWidth);
        // Subtracting half the size centres the indicator on the leftMiddleRatio point instead of
        // putting its corner there.
        a.indicatorRect = rectAt(MainActivity.leftMiddleRatio[0] * width - indicatorWidth / 2f,
                top + MainActivity.leftMiddleRatio[1] * scaleHeight - indicatorHeight / 2f, a.indicatorBitmap, indicatorWidth);

        /* the buttons keep equal margins at both sides */
        final int buttonWidth = (int) ((1 - MainActivity.rightLowerRatio[0] - MainActivity.leftLowerRatio[0]) * width);
        // With ratios 0.1 and 0.55 at 720 px, each button is 252 px wide, spanning 72 to 324 and
        // 396 to 648, which leaves 72 px at both edges.
        a.button1Rect = rectAt(MainActivity.leftLowerRatio[0] * width, top + MainActivity.leftLowerRatio[1] * scaleHeight, a.button1Bitmap, buttonWidth);
        a.button2Rect = rectAt(MainActivity.rightLowerRatio[0] * width, top + MainActivity.rightLowerRatio[1] * scaleHeight, a.button2Bitmap, buttonWidth);

        final Typeface typeface = a.textPaint.getTypeface();
        // The label renderers are made again on each layout, so their text sizes follow the width:
        // 43.2 px and 72 px at 720.
        a.minLabelView = new TextRenderer(typeface, LABEL_TEXT_SIZE * width);
        a.maxLabelView = new TextRenderer(typeface, LABEL_TEXT_SIZE * width);
        a.currentLabelView = new TextRenderer(typeface, CURRENT_TEXT_SIZE * width);

        a.layoutReady = true;
    }
}
