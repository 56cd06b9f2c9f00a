// Stand-in for the drag-and-drop list library: an adapter of strings that can move and remove rows.
package com.ericharlow.DragNDrop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the caller's own list (kept by reference, so the caller's edits show after
 * notifyDataSetChanged). Each row is inflated from the first layout and its text goes into the
 * TextView with the first id. Rows are never reused, because a DragListener may have hidden or
 * tinted them.
 */
public class DragNDropAdapter extends BaseAdapter implements RemoveListener, DropListener {
    private LayoutInflater mInflater;
    private int[] mLayouts;
    private int[] mIds;
    private ArrayList<String> mContent;

    public DragNDropAdapter(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<String> content) {
        mInflater = LayoutInflater.from(context);
        mLayouts = itemLayouts;
        mIds = itemIDs;
        mContent = content;
    }

    public int getCount() {
        return mContent.size();
    }

    public String getItem(int position) {
        return mContent.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = mInflater.inflate(mLayouts[0], parent, false);
        ((TextView) row.findViewById(mIds[0])).setText(mContent.get(position));
        return row;
    }

    /** Moves one item: moving 0 to 2 in [a,b,c] gives [b,c,a]. */
    public void onDrop(int from, int to) {
        String item = mContent.remove(from);
        mContent.add(to, item);
    }

    public void onRemove(int which) {
        mContent.remove(which);
    }
}
