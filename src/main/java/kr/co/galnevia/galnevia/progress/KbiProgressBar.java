/*
 * setProgress clamps the value to 0 to 100 and invalidate() schedules onDraw, which redraws the
 * whole arc. The arc starts at the top, at -90 degrees, and sweeps clockwise 3.6 degrees per
 * percent, so 25 draws a quarter from the top to the right side and 100 draws a full ring.
 */
package kr.co.galnevia.galnevia.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An arc that shows the player's buffering from 0 to 100.
 */
public class KbiProgressBar extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mProgress = 0;

    public KbiProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 8 px wide and centred on the oval's edge, so the 8 px inset in onDraw
        // keeps it inside the view.
        mPaint.setStrokeWidth(8);
        mPaint.setColor(Color.WHITE);
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect.set(8, 8, getWidth() - 8, getHeight() - 8);
        canvas.drawArc(mRect, -90, 360f * mProgress / 100, false, mPaint);
    }
}
