// Stand-in for the wheel widget library: wheel items that are the whole numbers of a range.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kankan.wheel.widget.WheelViewAdapter;

/**
 * Items are minValue..maxValue, labelled with the number. Subclasses may change the labels by
 * overriding getItemText. getItem builds an item view from the layout and text id set by
 * setItemResource and setItemTextResource.
 */
public class NumericWheelAdapter implements WheelViewAdapter {
    private Context mContext;
    private int mMinValue;
    private int mMaxValue;
    private int mItemResource;
    private int mItemTextResource;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        mContext = context;
        mMinValue = minValue;
        mMaxValue = maxValue;
    }

    public void setItemResource(int itemResource) {
        mItemResource = itemResource;
    }

    public void setItemTextResource(int itemTextResource) {
        mItemTextResource = itemTextResource;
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

    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(mItemResource, parent, false);
        ((TextView) view.findViewById(mItemTextResource)).setText(getItemText(index));
        return view;
    }
}
