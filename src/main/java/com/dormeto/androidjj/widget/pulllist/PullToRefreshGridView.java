/*
 * Fits PullToRefreshBase around a GridView built from the same XML attributes, reporting when the
 * grid rests at its top or bottom edge so a pull may start there; the adapter and item-click
 * setters pass straight to the inner grid.
 */
package com.dormeto.androidjj.widget.pulllist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.dormeto.androidjj.widget.pulllist.grid.PullToRefreshBase;

/**
 * Pull-to-refresh GridView. The XML attributes (numColumns, spacing...) go to the inner GridView.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		GridView grid = new GridView(context, attrs);
		// The grid read android:id from attrs too; clearing it leaves the id to the container,
		// which findViewById then returns.
		grid.setId(View.NO_ID);
		return grid;
	}

	@Override
	protected boolean isReadyForPullStart() {
		GridView grid = getRefreshableView();
		return grid.getChildCount() == 0
				|| (grid.getFirstVisiblePosition() == 0 && grid.getChildAt(0).getTop() >= grid.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullEnd() {
		GridView grid = getRefreshableView();
		int n = grid.getChildCount();
		// An empty grid counts as ready; otherwise the last item must be on screen with its bottom
		// inside the bottom padding.
		return n == 0 || (grid.getLastVisiblePosition() == grid.getCount() - 1
				&& grid.getChildAt(n - 1).getBottom() <= grid.getHeight() - grid.getPaddingBottom());
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}
}
