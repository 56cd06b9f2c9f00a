// Stand-in for the drag-and-drop list library: told when a dragged row is dropped.
package com.ericharlow.DragNDrop;

/**
 * Called once a drag ends. Both values are adapter positions; "to" counts in the list after the
 * dragged item is taken out.
 */
public interface DropListener {
    void onDrop(int from, int to);
}
