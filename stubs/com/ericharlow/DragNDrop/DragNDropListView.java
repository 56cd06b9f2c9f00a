// Stand-in for the drag-and-drop list library: a ListView whose rows can be dragged or swiped away.
package com.ericharlow.DragNDrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * Not editable by default, and then a plain ListView. When editable, a press on a row's drag
 * handle (the view with the app's id "drag_handle", which every editable row has) drags the row:
 * the DragListener follows it and the DropListener gets the move. A sideways swipe elsewhere on a
 * row, longer than a third of the width, goes to the RemoveListener instead of a click. Every
 * other touch is the ListView's.
 */
public class DragNDropListView extends ListView {
    private boolean mIsEditable;
    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private DragListener mDragListener;

    // the drag in progress: the row, a picture of it and where to draw that
    private View mDragView;
    private Bitmap mDragBitmap;
    private int mDragY;
    private int mDragOffsetY;

    // where the current gesture started: the swipe test, and the dragged row's position
    private float mDownX;
    private float mDownY;
    private int mDownPos = INVALID_POSITION;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsEditable(boolean isEditable) {
        mIsEditable = isEditable;
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!mIsEditable) {
            return super.dispatchTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        if (mDragView != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    moveDrag(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopDrag(y);
                    break;
            }
            return true;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownPos = pointToPosition(x, y);
                if (mDownPos != INVALID_POSITION) {
                    View row = getChildAt(mDownPos - getFirstVisiblePosition());
                    if (isOnHandle(row, x, y)) {
                        startDrag(row, y);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                float dx = Math.abs(ev.getX() - mDownX);
                float dy = Math.abs(ev.getY() - mDownY);
                if (mDownPos != INVALID_POSITION && dx > getWidth() / 3f && dx > dy) {
                    // The list must not take this gesture as a tap.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    int which = mDownPos;
                    mDownPos = INVALID_POSITION;
                    mRemoveListener.onRemove(which);
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isOnHandle(View row, int x, int y) {
        View handle = row.findViewById(getResources().getIdentifier("drag_handle", "id", getContext().getPackageName()));
        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(handle, rect);
        return rect.contains(x, y);
    }

    private void startDrag(View row, int y) {
        mDragView = row;
        mDragY = y;
        mDragOffsetY = y - row.getTop();
        // The picture is taken before the listener hides the row.
        if (row.getWidth() > 0 && row.getHeight() > 0) {
            mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(mDragBitmap));
        }
        mDragListener.onStartDrag(row);
        invalidate();
    }

    private void moveDrag(int x, int y) {
        mDragY = y;
        mDragListener.onDrag(x, y, this);
        // Near the top or bottom edge the list scrolls, so rows out of sight can be reached.
        int edge = getHeight() / 8;
        if (y < edge) {
            scrollListBy(-edge / 2);
        } else if (y > getHeight() - edge) {
            scrollListBy(edge / 2);
        }
        invalidate();
    }

    private void stopDrag(int y) {
        View row = mDragView;
        int to = positionAtY(y);
        mDragView = null;
        if (mDragBitmap != null) {
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
        invalidate();
        mDragListener.onStopDrag(row);
        mDropListener.onDrop(mDownPos, to);
    }

    /**
     * The row at height y. Above the first row gives the first visible one, a divider the row
     * below it, and below the last row the last visible one.
     */
    private int positionAtY(int y) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            if (y < getChildAt(i).getBottom()) {
                return getFirstVisiblePosition() + i;
            }
        }
        return getFirstVisiblePosition() + count - 1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, mDragView.getLeft(), mDragY - mDragOffsetY, null);
        }
    }
}
