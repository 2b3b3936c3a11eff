/*
 * A list adapter that is also a drag-and-drop item listener, with an int drag-handler getter.
 */
package com.alrelin.dragablelistview;

import android.widget.ListAdapter;

public interface DragNDropAdapter extends ListAdapter, DragNDropListView.OnItemDragNDropListener {
	public int getDragHandler();
}
