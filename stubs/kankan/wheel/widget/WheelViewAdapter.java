// Stand-in for the wheel widget library: what a WheelView needs to know about its items.
package kankan.wheel.widget;

public interface WheelViewAdapter {
    int getItemsCount();

    /** The label of the item, or null for an index outside the items. */
    CharSequence getItemText(int index);
}
