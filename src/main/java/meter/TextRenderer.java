/*
 * Wraps a white, anti-aliased Paint built once; each draw changes only its alignment, so x is the
 * left edge, centre or right edge of the text as align says, and y is the baseline.
 */
package meter;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/* Draws one reading in white, in the given typeface and size. */
public class TextRenderer {
    private final Paint paint = new Paint();

    public TextRenderer(final Typeface typeface, final float size) {
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
    }

    public void draw(final Canvas canvas, final String text, final int x, final int y, final Paint.Align align) {
        paint.setTextAlign(align);
        canvas.drawText(text, x, y, paint);
    }
}
