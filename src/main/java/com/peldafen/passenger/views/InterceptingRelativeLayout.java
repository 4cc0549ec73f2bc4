/*
 * A RelativeLayout that sees the touches passing to its children and tracks whether a finger is on
 * them. It reports each change to at most one listener. It never takes the touches itself, so the
 * children still receive them.
 */
package com.peldafen.passenger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Watches the touches on its children without taking them: a finger down or moving is dragging,
 * a lifted or cancelled one is not.
 */
public class InterceptingRelativeLayout extends RelativeLayout {

    public interface DraggingListener {
        void onDraggingChanged(boolean isDragging);
    }

    /**
     * Public and writable from outside; setDragging compares against it, so an outside write
     * changes whether the next event notifies.
     */
    public boolean isDragging;
    private DraggingListener mDraggingListener;

    public InterceptingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDraggingListener(DraggingListener listener) {
        mDraggingListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The masked action has no pointer index, so a second finger's pointer down or up falls to
        // the default case and leaves the state as it is.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setDragging(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setDragging(false);
                break;
            default:
                break;
        }
        // Returning false lets the children keep receiving the events.
        return false;
    }

    private void setDragging(boolean dragging) {
        // Notifies only on change: a run of move events gives one true call, not one per event.
        if (isDragging != dragging) {
            isDragging = dragging;
            // Without a listener the state is still tracked.
            if (mDraggingListener != null) {
                mDraggingListener.onDraggingChanged(dragging);
            }
        }
    }
}
