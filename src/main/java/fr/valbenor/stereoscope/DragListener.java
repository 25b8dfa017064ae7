/*
 * Callbacks for dragging a list row: its start, its stop and each pointer move.
 */
package fr.valbenor.stereoscope;

import android.view.View;
import android.widget.ListView;

public abstract interface DragListener {

        public void onDrag(int x, int y, ListView listView);
        public void onStartDrag(View itemView);
        public void onStopDrag(View itemView);

}
