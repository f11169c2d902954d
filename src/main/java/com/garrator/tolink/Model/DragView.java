package com.garrator.tolink.Model;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.garrator.tolink.Library.Config_items_BaseAdapter;
import com.garrator.tolink.R;

/**
 * A ListView whose rows can be dragged by their handle (imageView1) while listview_dragstatus
 * is true. Dropping a row on another row calls onDrop(from, to); taps elsewhere reach
 * onItemClick as usual. This class sorts Config_items_BaseAdapter lists; DragViewTree and
 * DragViewAccount change only canDrag and onDrop.
 */
public class DragView extends ListView {
	public boolean listview_dragstatus = false;
	private int dragFrom = INVALID_POSITION;
	private View dragRow;
	private float downY;

	public DragView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (listview_dragstatus && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX(), y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION && canDrag(position)) {
				View row = getChildAt(position - getFirstVisiblePosition());
				View handle = row.findViewById(R.id.imageView1);
				if (handle != null && handle.getVisibility() == VISIBLE) {
					Rect r = new Rect();
					handle.getDrawingRect(r);
					offsetDescendantRectToMyCoords(handle, r);
					if (r.contains(x, y)) {
						dragFrom = position;
						dragRow = row;
						downY = ev.getY();
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragRow == null)
			return super.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				dragRow.setTranslationY(ev.getY() - downY);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragRow.setTranslationY(0);
				dragRow = null;
				int to = pointToPosition((int) ev.getX(), (int) ev.getY());
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != dragFrom && canDrag(to))
					onDrop(dragFrom, to);
				dragFrom = INVALID_POSITION;
				break;
		}
		return true;
	}

	// Whether the row at this position may be dragged or dropped on
	protected boolean canDrag(int position) {
		return true;
	}

	// The adapter is read again on every drop: the callbacks replace it
	protected void onDrop(int from, int to) {
		if (getAdapter() instanceof Config_items_BaseAdapter)
			((Config_items_BaseAdapter) getAdapter()).datasort(from, to);
	}
}
