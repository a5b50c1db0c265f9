// Stand-in for crystalrangeseekbar's CrystalRangeSeekbar (com.crystal:crystalrangeseekbar 1.1.3, not
// served): a small range bar with two thumbs dragged by touch. The values are set (min, max, the max
// start value, the least gap between the thumbs) and take effect on apply(); the selected values are
// Longs; valueChanged is called on every change, finalValue when a thumb is let go.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

/**
 * Keeps the selection as doubles between mMin and mMax and maps them to x positions across the
 * padded width, less one thumb radius at each end. It draws with fixed colours and sizes, while
 * the real widget takes its colours, corner radius and values from XML attributes that this
 * constructor never reads.
 */
public class CrystalRangeSeekbar extends View {
    private static final int NONE = 0;
    private static final int MIN = 1;
    private static final int MAX = 2;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mThumbRadius;
    private final float mBarHeight;
    private OnRangeSeekbarChangeListener mChangeListener;
    private OnRangeSeekbarFinalValueListener mFinalListener;
    private float mMin = 0;
    private float mMax = 100;
    private float mMaxStart = -1;
    private float mGap = 0;
    private double mSelMin = 0;
    private double mSelMax = 100;
    private int mThumb = NONE;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mThumbRadius = 14 * density;
        mBarHeight = 16 * density;
    }

    public CrystalRangeSeekbar setMinValue(float value) {
        mMin = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxValue(float value) {
        mMax = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float value) {
        mMaxStart = value;
        return this;
    }

    public CrystalRangeSeekbar setGap(float value) {
        mGap = value;
        return this;
    }

    /** Puts the thumbs at the min and the max start value (the max if none was set). */
    public void apply() {
        mSelMin = mMin;
        mSelMax = mMaxStart >= 0 ? Math.min(Math.max(mMaxStart, mMin), mMax) : mMax;
        changed();
    }

    public Number getSelectedMinValue() {
        return Math.round(mSelMin);
    }

    public Number getSelectedMaxValue() {
        return Math.round(mSelMax);
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        mChangeListener = listener;
        if (listener != null)
            listener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        mFinalListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) Math.ceil(2 * mThumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        mRect.set(left(), cy - mBarHeight / 2, left() + width(), cy + mBarHeight / 2);
        mPaint.setShader(null);
        mPaint.setColor(Color.parseColor("#c6c6c6"));
        canvas.drawRect(mRect, mPaint);

        mRect.left = x(mSelMin);
        mRect.right = x(mSelMax);
        mPaint.setColor(Color.parseColor("#39bdfa"));
        drawHighlightBar(canvas, mPaint, mRect);

        mPaint.setShader(null);
        mPaint.setColor(Color.parseColor("#1a317c"));
        canvas.drawCircle(x(mSelMin), cy, mThumbRadius, mPaint);
        canvas.drawCircle(x(mSelMax), cy, mThumbRadius, mPaint);
    }

    protected void drawHighlightBar(Canvas canvas, Paint paint, RectF rect) {
        canvas.drawRect(rect, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float dMin = Math.abs(event.getX() - x(mSelMin));
                float dMax = Math.abs(event.getX() - x(mSelMax));
                mThumb = dMin < dMax || (dMin == dMax && event.getX() < x(mSelMin)) ? MIN : MAX;
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                move(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                move(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mThumb == NONE)
                    return false;
                move(event.getX());
                mThumb = NONE;
                if (mFinalListener != null)
                    mFinalListener.finalValue(getSelectedMinValue(), getSelectedMaxValue());
                return true;
        }
        return false;
    }

    private void move(float x) {
        double value = mMin + (x - left()) / width() * (mMax - mMin);
        double gap = Math.min(mGap, mMax - mMin);
        if (mThumb == MIN)
            mSelMin = Math.max(mMin, Math.min(value, mSelMax - gap));
        else if (mThumb == MAX)
            mSelMax = Math.min(mMax, Math.max(value, mSelMin + gap));
        changed();
    }

    private void changed() {
        invalidate();
        if (mChangeListener != null)
            mChangeListener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
    }

    private float left() {
        return getPaddingLeft() + mThumbRadius;
    }

    private float width() {
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mThumbRadius);
    }

    private float x(double value) {
        return mMax > mMin ? (float) (left() + (value - mMin) / (mMax - mMin) * width()) : left();
    }
}
