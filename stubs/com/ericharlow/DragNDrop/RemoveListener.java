// Stand-in for the drag-and-drop list library: told when a row is swiped away.
package com.ericharlow.DragNDrop;

/**
 * Called with the adapter position of the row the user swiped sideways.
 */
public interface RemoveListener {
    void onRemove(int which);
}
