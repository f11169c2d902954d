package com.garrator.tolink.Model;

import android.content.Context;
import android.util.AttributeSet;

import com.garrator.tolink.Account_list_item;

/**
 * DragView for the account list: row 0 is the header and never moves or takes a drop.
 */
public class DragViewAccount extends DragView {

	public DragViewAccount(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canDrag(int position) {
		return position > 0;
	}

	@Override
	protected void onDrop(int from, int to) {
		if (getAdapter() instanceof Account_list_item)
			((Account_list_item) getAdapter()).datasort(from, to);
	}
}
