/*
 * One Matrix holds both zoom and pan and is applied with setTransform after each change. The scale
 * detector sees every event first, and onScale keeps the total scale within 1 to 4 in mScale.
 * onTouchEvent pans the picture and records whether the gesture moved. A gesture that never moved
 * and used only one finger counts as a tap when the finger lifts.
 */
package kr.co.galnevia.galnevia.pcnvr;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;

/**
 * The player's picture, zoomed and moved with two fingers; a single tap still reaches the click
 * listener, or the parent's when this view has none.
 */
public class ZoomableTextureView extends TextureView {
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private float mScale = 1f;
    private float mLastX, mLastY;
    private boolean mMoved;

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the resulting total scale, then turns it back into a step. At mScale 3
                // with a gesture factor of 2, min(4, 6) = 4 gives a step of 4/3 and a new total of
                // 4. At scale 1, pinching in with 0.5 gives max(1, 0.5) = 1, a step of 1.
                float factor = Math.max(1f, Math.min(4f, mScale * detector.getScaleFactor())) / mScale;
                mScale *= factor;
                // Scaling about the fingers' focus point keeps the spot between them fixed on
                // screen.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setTransform(mMatrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMoved = false;
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger means a pinch, so this gesture can no longer be a tap.
                mMoved = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // One finger pans only while zoomed in. At scale 1 a single-finger drag leaves the
                // picture still.
                if (event.getPointerCount() > 1 || mScale > 1f) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    setTransform(mMatrix);
                }
                // Compares against the previous event, not the down point. A step of 6 px in x and
                // 5 px in y makes 11, which is over 10, so the gesture counts as moved.
                if (Math.abs(event.getX() - mLastX) + Math.abs(event.getY() - mLastY) > 10)
                    mMoved = true;
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Without a listener of its own the tap goes to the parent (LiveYoutubeActivity's framelayout).
                if (!mMoved && !performClick() && getParent() instanceof View)
                    ((View) getParent()).performClick();
                break;
        }
        // Every event is consumed so the view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
