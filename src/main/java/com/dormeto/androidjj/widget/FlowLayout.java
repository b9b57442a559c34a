package com.dormeto.androidjj.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Wrapping row layout (hot cities): like {@link ViewGroupLabel}, with a small space around each child.
 */
public class FlowLayout extends ViewGroupLabel {

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 4dp in pixels, for example 8px at density 2.0.
		gap = (int) (4 * context.getResources().getDisplayMetrics().density);
	}
}
