// Stand-in for the wheel widget library: a vertical wheel of labelled items moved by the finger.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Shows the current item in a highlighted band with up to two items above and below it. Dragging
 * the finger moves the current item one step for each item height travelled; each step reaches
 * the change listeners. The wheel does not wrap around.
 */
public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;

    private WheelViewAdapter mAdapter;
    private int mCurrentItem;
    private ArrayList<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mCurrentTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mBandPaint = new Paint();

    // finger travel not yet turned into whole items
    private float mLastY;
    private float mScrolled;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        mTextPaint.setTextSize(textSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.GRAY);
        mCurrentTextPaint.set(mTextPaint);
        mCurrentTextPaint.setColor(Color.WHITE);
        mCurrentTextPaint.setFakeBoldText(true);
        mBandPaint.setColor(Color.argb(224, 31, 124, 124));
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        mAdapter = adapter;
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Does nothing for an index outside the items or equal to the current one. Otherwise the item
     * becomes current at once (animated or not) and the listeners are called before returning.
     */
    public void setCurrentItem(int index, boolean animated) {
        if (index < 0 || index >= mAdapter.getItemsCount() || index == mCurrentItem) {
            return;
        }
        int old = mCurrentItem;
        mCurrentItem = index;
        invalidate();
        for (OnWheelChangedListener listener : mChangingListeners) {
            listener.onChanged(this, old, index);
        }
    }

    private int itemHeight() {
        return (int) (mTextPaint.getTextSize() * 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (int i = 0; i < mAdapter.getItemsCount(); i++) {
            widest = Math.max(widest, mCurrentTextPaint.measureText(String.valueOf(mAdapter.getItemText(i))));
        }
        int width = (int) widest + itemHeight() + getPaddingLeft() + getPaddingRight();
        int height = itemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemHeight = itemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, mBandPaint);
        // the text baseline that centres a line on a given height
        float baseline = -(mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
            CharSequence text = mAdapter.getItemText(mCurrentItem + i);
            if (text != null) {
                canvas.drawText(text.toString(), centerX, centerY + i * itemHeight + baseline,
                        i == 0 ? mCurrentTextPaint : mTextPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                mScrolled = 0;
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger down brings the earlier items into the middle.
                mScrolled += event.getY() - mLastY;
                mLastY = event.getY();
                int steps = (int) (mScrolled / itemHeight());
                if (steps != 0) {
                    mScrolled -= steps * itemHeight();
                    int target = Math.max(0, Math.min(mAdapter.getItemsCount() - 1, mCurrentItem - steps));
                    setCurrentItem(target);
                }
                break;
        }
        return true;
    }
}
