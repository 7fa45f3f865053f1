/*
 * Turns a horizontal ProgressBar into a vertical one by swapping width and height when measuring
 * and on size changes, then rotating the canvas so the base drawing runs from bottom to top.
 * Touches set progress from the touch height and report it to one optional listener.
 */
package com.valnovio.voicefun.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ProgressBar;

public class VerticalProgressBar extends ProgressBar {

    /**
     * Holds one listener at a time; setting a new one replaces it, and null turns reporting off.
     */
    OnProgressUpdatedListener listener;

    public VerticalProgressBar(Context context) {
        super(context);
    }

    public VerticalProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
                                          int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        c.rotate(-90);
        // After the quarter turn, shifting by the height moves the drawing back inside the view.
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    public interface OnProgressUpdatedListener {

        void onProgressUpdated(int progress);
    }

    public void setOnProgressUpdatedListener(OnProgressUpdatedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        if (!isEnabled())
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The top of the bar is max and the bottom is zero. With max 100 and height 400, a
                // touch at y 100 gives 100 - 25 = 75. The listener gets this value before
                // setProgress clamps it, so a drag past either end can report a value outside
                // 0..max.
                int i = getMax() - (int) (getMax() * event.getY() / getHeight());
                setProgress(i);
                if (listener != null)
                    listener.onProgressUpdated(i);
                Log.i("Progress", getProgress() + "");
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
        }
        return true;
    }
}
