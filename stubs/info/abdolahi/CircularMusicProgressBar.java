/*
 * Stand-in for info.abdolahi.CircularMusicProgressBar, which no package registry here serves: an
 * ImageView that draws a progress ring around its image. It has only the members the app calls.
 */
package info.abdolahi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircularMusicProgressBar extends ImageView {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private float value;

    public CircularMusicProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(0xFF1E88E5);
    }

    /**
     * Progress from 0 to 100; the ring is redrawn to match.
     */
    public void setValue(float value) {
        this.value = Math.max(0, Math.min(100, value));
        invalidate();
    }

    /**
     * Whether a new value is animated. This stand-in always draws it at once, as the app asks.
     */
    public void setProgressAnimationState(boolean animated) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = ringPaint.getStrokeWidth() / 2;
        ringBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(ringBounds, -90, 360 * value / 100, false, ringPaint);
    }
}
