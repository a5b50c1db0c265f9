/*
 * Keeps one drag position. startEditMode sets it, and onTouchEvent handles touches as a drag only
 * while it is valid. Each time the finger reaches another reorderable cell, the adapter moves the
 * item, the listener hears of it, and the drag position follows. Lifting or cancelling ends the
 * drag, but edit mode stays on until stopEditMode. The adapter must implement
 * DynamicGridAdapterInterface, or adapter() throws a ClassCastException.
 */
package kr.co.galnevia.galnevia.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * A GridView with an edit mode: the cell given to startEditMode follows the finger, and the
 * adapter (a DynamicGridAdapterInterface) moves it to each cell it is dragged over.
 */
public class DynamicGridView extends GridView {

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private boolean mEditMode = false;
    private int mDragPosition = INVALID_POSITION;
    private OnDragListener mDragListener;

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDragListener(OnDragListener listener) {
        mDragListener = listener;
    }

    public void startEditMode(int position) {
        mEditMode = true;
        // Edit mode turns on even for an invalid or non-reorderable position; in that case no drag
        // begins.
        if (position != INVALID_POSITION && adapter().canReorder(position)) {
            mDragPosition = position;
            // Stops the parent, such as a scroll container, from intercepting the following moves
            // and taking over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            if (mDragListener != null) mDragListener.onDragStarted(position);
        }
    }

    public void stopEditMode() {
        mEditMode = false;
        mDragPosition = INVALID_POSITION;
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no drag in progress the GridView handles touches as usual, including scrolling and
        // item clicks.
        if (mDragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                // For example, dragging from cell 2 over cell 5 calls reorderItems(2, 5) and
                // onDragPositionsChanged(2, 5), and cell 5 becomes the new drag position.
                if (position != INVALID_POSITION && position != mDragPosition && adapter().canReorder(position)) {
                    adapter().reorderItems(mDragPosition, position);
                    if (mDragListener != null) mDragListener.onDragPositionsChanged(mDragPosition, position);
                    mDragPosition = position;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragPosition = INVALID_POSITION;
                // UP and CANCEL still reach GridView so it can reset its own touch state.
                super.onTouchEvent(ev);
                break;
        }
        // Every event is consumed during a drag, so GridView does not scroll under the finger.
        return true;
    }

    private DynamicGridAdapterInterface adapter() {
        return (DynamicGridAdapterInterface) getAdapter();
    }
}
