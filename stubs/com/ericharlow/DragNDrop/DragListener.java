// Stand-in for the drag-and-drop list library: follows a row while it is dragged.
package com.ericharlow.DragNDrop;

import android.view.View;
import android.widget.ListView;

/**
 * onStartDrag and onStopDrag get the dragged row's view; onDrag gets each finger position in the
 * list's coordinates.
 */
public interface DragListener {
    void onStartDrag(View itemView);

    void onDrag(int x, int y, ListView listView);

    void onStopDrag(View itemView);
}
