/*
 * Rename dialog for one row in ManageLoopsActivity. On OK it writes the entered text into the loop
 * at the stored position, using a placeholder name and a toast when the text is empty, then
 * refreshes the list. Any exception raised there is ignored.
 */
package com.belnovio.asd;

import android.widget.Toast;

import com.belnovio.loops.ASDLoop;
import com.belnovio.myjavalibrary.MyGetTextDialog;

class MyRenameLoopNewDialog extends MyGetTextDialog
{
    private ManageLoopsActivity mActivity;
    /**
     * The row index captured when the dialog opened; it is read again on OK.
     */
    private int mSelectedItem;

    MyRenameLoopNewDialog(ManageLoopsActivity activity, String loopName, int selectedItem)
    {
        super(activity, loopName);
        mActivity = activity;
        mSelectedItem = selectedItem;
    }

    // Overridden method custom handling the result
    public void tappedOK()
    {
        try {
            DragNDropLoopAdapter adapter = (DragNDropLoopAdapter) mActivity.getListAdapter();

            final ASDLoop loop = adapter.getItem(mSelectedItem);

            // An empty name is replaced by a placeholder so the row is never left unnamed.
            if (mFinalText.isEmpty()) {
                loop.setName("\"Name is missing");
                Toast.makeText(mActivity, "It's much better to give the loop a name ;-)", Toast.LENGTH_LONG).show();
            } else {
                loop.setName(mFinalText);
            }

            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            // Ignored
        }
    }
}
