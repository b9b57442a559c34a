package com.dormeto.androidjj.widget.list.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Page with a side panel. Child 0 is the panel (3/4 of the width), child 1 the page content.
 * Closed, the content fills the view and the panel waits off its right edge; open() scrolls the
 * content left so the panel shows at the right edge, close() scrolls back.
 */
public class OrganizationDetailView extends ViewGroup {

	public OrganizationDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void open() {
		// Animates scrollX to the panel width. At width 800 the panel is 600, so the content moves
		// 600 left and the panel shows at 200..800.
		ObjectAnimator.ofInt(this, "scrollX", getChildAt(0).getMeasuredWidth()).setDuration(250).start();
	}

	public void close() {
		ObjectAnimator.ofInt(this, "scrollX", 0).setDuration(250).start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Spec sizes are used whatever the mode, so the parent must give a bounded width and
		// height.
		int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Needs exactly two children in this order: the panel first, then the content.
		getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width * 3 / 4, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		View panel = getChildAt(0);
		getChildAt(1).layout(0, 0, width, b - t);
		panel.layout(width, 0, width + panel.getMeasuredWidth(), b - t);
	}
}
