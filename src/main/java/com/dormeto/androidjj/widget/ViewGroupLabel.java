/*
 * Flow layout that places visible children left to right and starts a new row when the next child
 * would pass the right edge. onMeasure and onLayout repeat the same width arithmetic and wrap
 * test, so a change to one has to be made in the other too, or children get placed on rows
 * different from the measured ones.
 */
package com.dormeto.androidjj.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows, left to right, wrapping to a new row when one is full.
 * Children come with LinearLayout.LayoutParams, whose margins are honoured; {@link #gap} adds a fixed space
 * around every child.
 */
public class ViewGroupLabel extends ViewGroup {
	/**
	 * Extra space on every side of each child, 0 unless a subclass sets it (FlowLayout sets 4dp).
	 */
	protected int gap;

	public ViewGroupLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			// With no width limit, everything stays on one row.
			maxWidth = Integer.MAX_VALUE;
		}
		int x = 0, rowHeight = 0, height = 0, width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// The cast below needs each child's params to be MarginLayoutParams; the 0 used-width
			// arguments mean gap is not taken from a child's available width.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin + 2 * gap;
			int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin + 2 * gap;
			// The x > 0 test keeps a child wider than the row on a row of its own instead of
			// leaving an empty row before it.
			if (x > 0 && x + w > maxWidth) {
				height += rowHeight;
				x = 0;
				rowHeight = 0;
			}
			x += w;
			// Example: maxWidth 300 and three children 120 wide each (margins and gaps included):
			// the third wraps, so width is 240 and height is the first row's tallest plus the
			// third child's height.
			width = Math.max(width, x);
			rowHeight = Math.max(rowHeight, h);
		}
		height += rowHeight;
		// resolveSize clamps the wanted size to an AT_MOST limit and gives way to an EXACTLY size.
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Layout wraps against the actual width given by the parent, with padding offsetting the
		// start of each row.
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin + 2 * gap;
			int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin + 2 * gap;
			// Same wrap rule as in onMeasure, measured from the left padding instead of 0.
			if (x > getPaddingLeft() && x + w > maxRight) {
				x = getPaddingLeft();
				y += rowHeight;
				rowHeight = 0;
			}
			// The child sits inside its margins plus gap on the left and top; the right and bottom
			// share come from w and h.
			int cl = x + lp.leftMargin + gap, ct = y + lp.topMargin + gap;
			child.layout(cl, ct, cl + child.getMeasuredWidth(), ct + child.getMeasuredHeight());
			x += w;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
