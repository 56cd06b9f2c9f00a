/*
 * Adapter that shows a list of ASDLoop items as two-line rows (name, then start and end times,
 * speed, pitch and mix). It also applies drag-and-drop moves and removals straight to that list.
 * The list reference passed in is stored, so these edits change the caller's list. Item IDs are
 * plain positions, so they change whenever items move.
 */
package com.belnovio.asd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.ericharlow.DragNDrop.DropListener;
import com.ericharlow.DragNDrop.RemoveListener;
import com.belnovio.jniglue.PlayerModel;
import com.belnovio.loops.ASDLoop;

import java.util.ArrayList;
import java.util.Locale;

class DragNDropLoopAdapter extends BaseAdapter implements RemoveListener, DropListener {
    private int[] mIds;
    private LayoutInflater mInflater;
    private int[] mLayouts;
    private ArrayList<ASDLoop> mLoops;
    private PlayerModel m_playerModel;

    private static class ViewHolder {
        TwoLineListItem view;

        private ViewHolder() {
        }
    }

    /**
     * dPos is a fraction of the track length. With 200 s total, 0.5 gives 100 s, shown as "1:40".
     * If the player is not open, the total is 0 and every time shows "0:00".
     */
    private String formatTimeString(double dPos) {
        double totalTime = this.m_playerModel.IsOpen() ? this.m_playerModel.GetTotalPlayingTime() : 0.0d;
        int intDuration = (int) (totalTime * dPos);
        int mins = intDuration / 60;
        int secs = intDuration % 60;
        return String.format(Locale.getDefault(), "%d:%02d", mins, secs);
    }

    public DragNDropLoopAdapter(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<ASDLoop> loops, PlayerModel playerModel) {
        init(context, itemLayouts, itemIDs, loops, playerModel);
    }

    private void init(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<ASDLoop> loops, PlayerModel playerModel) {
        this.mInflater = LayoutInflater.from(context);
        this.mIds = itemIDs;
        this.mLayouts = itemLayouts;
        this.mLoops = loops;
        this.m_playerModel = playerModel;
    }

    public int getCount() {
        return this.mLoops.size();
    }

    public ASDLoop getItem(int position) {
        return this.mLoops.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a fresh row on every call and ignores convertView. Only the first entry of the
     * layout and ID arrays is used.
     */
    public View getView(int itemIndex, View convertView, ViewGroup parent) {
        View v = this.mInflater.inflate(this.mLayouts[0], null);
        ViewHolder holder = new ViewHolder();
        holder.view = (TwoLineListItem) v.findViewById(this.mIds[0]);
        v.setTag(holder);
        ASDLoop loop = this.mLoops.get(itemIndex);
        TextView name = holder.view.getText1();
        TextView start_end = holder.view.getText2();
        name.setText(loop.getName());
        String dPosStartString = formatTimeString(loop.getStart());
        String dPosEndString = formatTimeString(loop.getEnd());
        // Speed as a percentage is 100 / stretch: a stretch of 1.25 shows "80 %".
        double dSpeedAsPercentageOfNormal = 100.0d / loop.getStretch();
        String dSpeedAsPercentageOfNormalString = String.format(Locale.getDefault(), "%.0f %%", dSpeedAsPercentageOfNormal);
        String dPitchString = String.format(Locale.US, "%.2f", loop.getPitch());
        int intMix = (int) (loop.getMix() * 100.0d);
        start_end.setText(String.format("Start: %s   End: %s \nSpeed: %s   Pitch: %s   %s", dPosStartString, dPosEndString, dSpeedAsPercentageOfNormalString, dPitchString, String.format(Locale.getDefault(), "Mix: Left %d Right %d", 100 - intMix, intMix)));
        return v;
    }

    /**
     * `to` is an index in the list after removal. Example: [A,B,C] with from 0 and to 2 becomes
     * [B,C], then [B,C,A]. Indexes out of range throw from ArrayList.
     */
    public void onDrop(int from, int to) {
        ASDLoop item = this.mLoops.get(from);
        this.mLoops.remove(from);
        this.mLoops.add(to, item);
    }

    public void onRemove(int which) {
        // Indexes out of range are ignored instead of throwing.
        if (which >= 0 && which < this.mLoops.size()) {
            this.mLoops.remove(which);
        }
    }
}
