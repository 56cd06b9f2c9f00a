package com.belnovio.myjavalibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar standing upright: 0 at the bottom, max at the top. The horizontal bar is measured with
 * width and height swapped and drawn rotated by -90 degrees. Touches map their Y position to
 * progress; a disabled bar ignores them. setProgress also moves the drawn thumb and, like any
 * SeekBar, reports a changed value to the listener.
 */
public class MyVerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener mListener;

    public MyVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The horizontal bar's left end (progress 0) lands at the bottom
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The base places the thumb along getWidth(); recompute it with the swapped size
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                if (mListener != null)
                    mListener.onStartTrackingTouch(this);
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                trackTouch(event);
                setPressed(false);
                if (mListener != null)
                    mListener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (mListener != null)
                    mListener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    // The track runs from getPaddingLeft() above the bottom edge up to getPaddingRight() below the top
    private void trackTouch(MotionEvent event) {
        int available = getHeight() - getPaddingLeft() - getPaddingRight();
        float fromBottom = getHeight() - getPaddingLeft() - event.getY();
        int progress = Math.round(getMax() * fromBottom / available);
        setProgress(Math.max(0, Math.min(getMax(), progress)));
    }
}
