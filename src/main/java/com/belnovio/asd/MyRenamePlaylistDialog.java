/*
 * Rename dialog for one playlist in AllPlaylistsActivity. On OK it replaces the name at the stored
 * position in the caller's list, or puts a placeholder there and shows a toast when the text is
 * empty. It then refreshes the activity's adapter and marks its data as changed. Unlike the loop
 * dialog, it catches no exceptions.
 */
package com.belnovio.asd;

import android.widget.Toast;

import com.ericharlow.DragNDrop.DragNDropAdapter;
import com.belnovio.myjavalibrary.MyGetTextDialog;

import java.util.ArrayList;

class MyRenamePlaylistDialog extends MyGetTextDialog
{
    private final AllPlaylistsActivity mActivity;
    /**
     * The caller's list of names, changed in place at mPosition.
     */
    private final ArrayList<String> mContent;
    private final int mPosition;


    MyRenamePlaylistDialog(AllPlaylistsActivity activity, String playlistName, ArrayList<String> content, int position)
    {
        super(activity, playlistName);
        mActivity = activity;
        mContent = content;
        mPosition = position;
    }

    // Overridden method custom handling the result
    public void tappedOK()
    {
        // mFinalText the final text user entered

        if ( mFinalText.isEmpty() ) {
            mContent.set(this.mPosition, "\"Name is missing");
            Toast.makeText(mActivity, "It's much better to give the playlist a name ;-)", Toast.LENGTH_LONG).show();
        } else {
            this.mContent.set(this.mPosition, mFinalText);
        }

        ((DragNDropAdapter)mActivity.getListAdapter()).notifyDataSetChanged();
        // Tells the activity its data changed after the list is refreshed.
        mActivity.setDataChanged();
    }
}
