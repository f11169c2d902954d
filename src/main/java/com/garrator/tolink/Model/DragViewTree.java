package com.garrator.tolink.Model;

import android.content.Context;
import android.util.AttributeSet;

import com.garrator.tolink.Config_items_tree;

import java.util.List;
import java.util.Map;

/**
 * DragView for the sub-item list: a drop moves the row inside the adapter's list and redraws;
 * Config_items_tree saves the new order itself.
 */
public class DragViewTree extends DragView {

	public DragViewTree(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDrop(int from, int to) {
		if (getAdapter() instanceof Config_items_tree.DragListAdapter) {
			Config_items_tree.DragListAdapter adapter = (Config_items_tree.DragListAdapter) getAdapter();
			List<Map<String, String>> list = adapter.getList();
			list.add(to, list.remove(from));
			adapter.notifyDataSetChanged();
		}
	}
}
