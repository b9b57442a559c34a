/*
 * Wraps a BaseAdapter and forwards count, item and id calls to it. getView lets the wrapped
 * adapter build the row, then slides positions not yet animated up from one list-height below. An
 * observer on the wrapped adapter turns its change notices into this adapter's own.
 */
package com.dormeto.androidjj.widget.list.swinginadapters.prepared;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Wraps a BaseAdapter; every position shown for the first time slides up from the bottom.
 * Changes of the wrapped adapter are passed on to this adapter's observers.
 */
public class SwingBottomInAnimationAdapter extends BaseAdapter {
	private final BaseAdapter adapter;
	private AbsListView listView;
	/**
	 * Highest position animated so far; scrolling back to lower positions does not replay the
	 * effect, and nothing resets it when the data changes.
	 */
	private int lastAnimated = -1;

	public SwingBottomInAnimationAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		// Forwards only onChanged; the wrapped adapter's invalidation is not passed on.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * No row animates until this is set, since getView needs the list height as the start offset.
	 */
	public void setAbsListView(AbsListView listView) {
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return adapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView != null) {
			// A recycled row may still be sliding; stopping it and clearing the offset keeps it
			// from showing up shifted.
			convertView.animate().cancel();
			convertView.setTranslationY(0);
		}
		View view = adapter.getView(position, convertView, parent);
		if (listView != null && position > lastAnimated) {
			lastAnimated = position;
			// Starts one full list height below its place, so the row enters from the bottom edge
			// over 400 ms.
			view.setTranslationY(listView.getHeight());
			view.animate().translationY(0).setDuration(400).start();
		}
		return view;
	}
}
