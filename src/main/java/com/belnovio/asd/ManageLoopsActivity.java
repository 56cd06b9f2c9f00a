/*
 * Shows the stored loops of the currently opened file in a drag-and-drop list and keeps them in
 * the loop data source keyed by that file's path. Add captures the player's current start, end,
 * stretch, pitch and mix as a new loop at the top. Edit switches between a read-only adapter and
 * an editable one that allows reordering, removal and renaming. Outside edit mode, tapping a row
 * applies that loop to the player and closes the screen. Edits only change mLoops and set
 * mbDataChanged; onPause then rewrites the stored loops from the adapter, and the data source is
 * closed there and reopened in onResume.
 */
package com.belnovio.asd;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ericharlow.DragNDrop.DragListener;
import com.ericharlow.DragNDrop.DragNDropListView;
import com.ericharlow.DragNDrop.DropListener;
import com.ericharlow.DragNDrop.RemoveListener;
import com.belnovio.jniglue.PlayerModel;
import com.belnovio.loops.ASDLoop;
import com.belnovio.loops.ASDLoopDataSource;

import java.util.ArrayList;

public class ManageLoopsActivity extends ListActivity
{
    private PlayerModel m_playerModel;

    /**
     * Every adapter built by privateSetListAdapter wraps this same list, so switching modes keeps
     * the edits; new loops are inserted at index 0.
     */
    ArrayList<ASDLoop> mLoops;


    Button m_buttonAdd;
    Button m_buttonHide;
    Button m_buttonEdit;

    private boolean mbIsEditing = false;

    private ASDLoopDataSource datasource;

    private String m_pathToFile;

    /**
     * Set by add, edit toggling, drop and remove. Renames do not set it themselves, but they can
     * only happen after entering edit mode, and that toggle already sets it.
     */
    private boolean mbDataChanged = false;

    /**
     * The last rename dialog opened, dismissed in onStop if it is still showing.
     */
    private AlertDialog mAlert = null;

    /**
     * Counts rows whose name equals the search text exactly; the add button uses it to find an
     * unused default name.
     */
    private long countItemsForNameInAdapter(final String nameToSearch)
    {
        final DragNDropLoopAdapter aAdapter = (DragNDropLoopAdapter)getListAdapter();
        int nCount = aAdapter.getCount();
        long nItemsFound = 0;

        for ( int i=0; i<nCount; i++ ) {
            ASDLoop loop = aAdapter.getItem(i);
            if ( loop.getName().equals(nameToSearch) ) {
                nItemsFound++;
            }
        }

        return nItemsFound;
    }

    private void listViewSetOnFocusChangeListener()
    {
        getListView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    ListView listView = (ListView) v;
                    int selItem = listView.getSelectedItemPosition();
                    // Only the first visible child sends the event; the selected position is
                    // checked only for being valid.
                    View selView = listView.getChildAt(0);
                    if (selView != null && selItem != AdapterView.INVALID_POSITION) {
                        selView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }
            }
        });
    }


    public void onClick(View view)
    {
        final DragNDropLoopAdapter adapter = (DragNDropLoopAdapter)getListAdapter();
        if ( view == m_buttonAdd ) {
            mbDataChanged = true;

            // Example: three loops named "Loop 1", "Loop 2" and "Loop 4" give a count of 3. The
            // first try, "Loop 4", is taken, so the new loop becomes "Loop 5".
            int newlyCreatedIndex = adapter.getCount();
            String proposedName;
            do {
                newlyCreatedIndex++;
                proposedName = String.format("Loop %d", newlyCreatedIndex);
                // In case the user has deleted or renamed some loops, we may need to skip indexes
            } while ( countItemsForNameInAdapter(proposedName) != 0 );
            ASDLoop loop = new ASDLoop(
                    proposedName,
                    m_playerModel.GetStartPosition(),
                    m_playerModel.GetEndPosition(),
                    m_playerModel.GetTimeStretch(),
                    m_playerModel.GetPitch(),
                    m_playerModel.GetMix());
            // The new loop goes at the top, and the list scrolls there so it is visible.
            mLoops.add(0, loop);
            adapter.notifyDataSetChanged();
            getListView().smoothScrollToPosition(0);
        } else if ( view == m_buttonEdit ) {
            mbDataChanged = true;

            // Toggling replaces the adapter with one using the other row layout and editability.
            mbIsEditing = !mbIsEditing;
            m_buttonEdit.setText(mbIsEditing ? "Done" : "Edit");
            m_buttonEdit.setTextColor(mbIsEditing ? 0xFF00B000 : Color.WHITE);
            // Keep the scroll position while switching between edit and drag/drop mode
            int nCurrentFirstVisibleItem = getListView().getFirstVisiblePosition();
            privateSetListAdapter(mbIsEditing);
            getListView().setSelection(nCurrentFirstVisibleItem);
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.three_buttons_listview_layout);

        m_buttonAdd = (Button)findViewById(R.id.buttonLeft);
        m_buttonAdd.setText("Add");
        m_buttonAdd.requestFocus();

        m_buttonHide = (Button)findViewById(R.id.buttonMiddle);
        m_buttonHide.setVisibility(View.INVISIBLE);

        m_buttonEdit = (Button)findViewById(R.id.buttonRight);
        m_buttonEdit.setText("Edit");

        AmazingApplication appContext = (AmazingApplication)getApplication();
        // The player model is shared through the application object, so loops read and write the
        // live playback settings.
        m_playerModel = appContext.m_playerModel;

        // First get the loops for this path from database
        m_pathToFile = m_playerModel.GetPathAsString();
        // The data source is bound to the file path, so only loops for the currently opened file
        // are loaded and saved.
        datasource = new ASDLoopDataSource(this, m_pathToFile);
        datasource.open();

        mLoops = datasource.getAllLoops();

        mbIsEditing = false;

        privateSetListAdapter(false);

        listViewSetOnFocusChangeListener();
    }

    private DropListener mDropListener =
            new DropListener() {
                public void onDrop(int from, int to) {
                    ListAdapter adapter = getListAdapter();
                    if (adapter instanceof DragNDropLoopAdapter) {
                        ((DragNDropLoopAdapter)adapter).onDrop(from, to);
                        ((DragNDropLoopAdapter)adapter).notifyDataSetChanged();
                        // A move marks the data changed so that onPause rewrites the database.
                        mbDataChanged = true;
                    }
                }};

    private RemoveListener mRemoveListener =
            new RemoveListener() {
                public void onRemove(int which) {
                    ListAdapter adapter = getListAdapter();
                    if (adapter instanceof DragNDropLoopAdapter) {
                        ((DragNDropLoopAdapter)adapter).onRemove(which);
                        ((DragNDropLoopAdapter)adapter).notifyDataSetChanged();
                        mbDataChanged = true;
                    }
                }};

    private DragListener mDragListener =
            new DragListener() {

                // Highlight colour for the row being dragged, mostly opaque (alpha 224).
                int backgroundColor = Color.argb(224, 31, 124, 124);
                int defaultBackgroundColor;

                public void onDrag(int x, int y, ListView listView) {}

                public void onStartDrag(View itemView) {
                    itemView.setVisibility(View.INVISIBLE);
                    // The original colour is captured before highlighting so onStopDrag can
                    // restore it.
                    defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
                    itemView.setBackgroundColor(backgroundColor);
                }

                public void onStopDrag(View itemView) {
                    // Without a view, every visible row is restored. getChildAt returns null
                    // past the visible rows, and the null check filters that out.
                    if (itemView == null) {
                        final ListView lv = getListView();
                        for ( int i = 0; i < lv.getCount(); i++ ) { // All available items
                            View view = lv.getChildAt(i);
                            if ( view != null ) {
                                view.setVisibility(View.VISIBLE);
                                view.setBackgroundColor(defaultBackgroundColor);
                            }
                        }
                    } else {
                        itemView.setVisibility(View.VISIBLE);
                        itemView.setBackgroundColor(defaultBackgroundColor);
                    }
                }
            };

    /**
     * Both modes differ only in row layout and the list's editable flag. The listeners are
     * reattached each time the adapter is replaced, but only if the list view is a
     * DragNDropListView.
     */
    private void privateSetListAdapter(final boolean bEditable)
    {
        if ( bEditable ) {
            setListAdapter(
                    new DragNDropLoopAdapter(
                            this, new int[]{R.layout.dragitem_edit_mode_two_lines},
                            new int[]{R.id.DnDTextView02}, mLoops, m_playerModel));
        } else {
            setListAdapter(
                    new DragNDropLoopAdapter(
                            this, new int[]{R.layout.dragitem_text_only_two_lines},
                            new int[]{R.id.DnDTextView02}, mLoops, m_playerModel));
        }
        ListView lv = getListView();
        if (lv instanceof DragNDropListView) {
            ((DragNDropListView) lv).setDropListener(mDropListener);
            ((DragNDropListView) lv).setRemoveListener(mRemoveListener);
            ((DragNDropListView) lv).setDragListener(mDragListener);
            ((DragNDropListView) lv).setIsEditable(bEditable);
        }
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        final DragNDropLoopAdapter adapter = (DragNDropLoopAdapter)getListAdapter();
        if ( mbIsEditing ) {
            // The rename dialog gets the position and later writes the new name into the adapter
            // item at that position.
            ASDLoop loop = adapter.getItem(position);

            /* Name editing */
            MyRenameLoopNewDialog aDialog = new MyRenameLoopNewDialog(this, loop.getName(), position);
            mAlert = aDialog.getDialogHandle();
        } else {
            ASDLoop loop = adapter.getItem(position);

            // Playback is stopped before the loop's bounds and settings are applied and restarted
            // afterwards, only if it was playing.
            boolean bIsPlaying = m_playerModel.IsPlaying();
            if ( bIsPlaying ) {
                m_playerModel.StopPlayback();
            }
            m_playerModel.SetStartSliderAction((float) loop.getStart(), false);
            m_playerModel.SetEndSliderAction((float) loop.getEnd(), false);
            m_playerModel.SetTimeStretch((float) loop.getStretch());
            m_playerModel.SetPitch((float) loop.getPitch());
            m_playerModel.SetMix((float) loop.getMix());
            if ( bIsPlaying ) {
                m_playerModel.PlayStop(false, true);
            }
            this.finish();
        }
    }

    @Override
    protected void onPause() {
        // Without changes nothing is written. With changes every stored loop is deleted and each
        // row is inserted again, from the bottom row to the top.
        if ( mbDataChanged ) {
            // Save data to DB
            // Most brutal way to destroy existing data...
            datasource.deleteAllLoops();

            DragNDropLoopAdapter adapter = (DragNDropLoopAdapter) getListAdapter();

            if ( adapter.getCount() > 0 ) {
                // Create new ones based on UI elements
                for ( int i = adapter.getCount()-1; i >= 0; i-- ) {
                    ASDLoop loop = adapter.getItem(i);
                    datasource.createAndInsertLoop(m_pathToFile,
                            loop.getName(),
                            loop.getStart(),
                            loop.getEnd(),
                            loop.getStretch(),
                            loop.getPitch(),
                            loop.getMix());
                }
            }
        }

        // Closed on every pause; onResume reopens it before the screen is used again.
        datasource.close();
        super.onPause();
    }

    @Override
    protected void onResume() {
        datasource.open();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A rename dialog still showing is dismissed when the activity stops.
        if ( mAlert != null && mAlert.isShowing() ) {
            mAlert.dismiss();
        }
    }

}
