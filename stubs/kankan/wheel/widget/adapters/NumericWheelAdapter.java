// Stand-in for the wheel widget library: wheel items that are the whole numbers of a range.
package kankan.wheel.widget.adapters;

import android.content.Context;

import kankan.wheel.widget.WheelViewAdapter;

/**
 * Items are minValue..maxValue, labelled with the number. Subclasses may change the labels by
 * overriding getItemText. The WheelView draws the labels itself, so the item layout set by
 * setItemResource and setItemTextResource is not used.
 */
public class NumericWheelAdapter implements WheelViewAdapter {
    private int mMinValue;
    private int mMaxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        mMinValue = minValue;
        mMaxValue = maxValue;
    }

    public void setItemResource(int itemResource) {
    }

    public void setItemTextResource(int itemTextResource) {
    }

    public int getItemsCount() {
        return mMaxValue - mMinValue + 1;
    }

    public CharSequence getItemText(int index) {
        if (index >= 0 && index < getItemsCount()) {
            return String.valueOf(mMinValue + index);
        }
        return null;
    }
}
