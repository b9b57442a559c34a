/*
 * Row of text tabs for a ViewPager. setViewPager builds one TextView per adapter page and
 * registers a page-change listener: scrolling stores the page and offset and redraws, and
 * selecting a page recolours the tabs and scrolls the selected tab to the centre. onDraw paints a
 * thin underline across the tabs and an indicator under the current tab, sliding it toward the
 * next tab by the scroll offset.
 */
package com.dormeto.androidjj.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs for a ViewPager, titled by the adapter's getPageTitle. A tab click selects its page;
 * the indicator under the tabs follows page scrolling.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	private static final int TEXT_COLOR = 0xFF666666;
	private final LinearLayout tabsContainer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private ViewPager pager;
	/**
	 * Last values from onPageScrolled; onDraw moves the indicator from tab currentPosition toward
	 * the next tab by currentOffset (0 to 1).
	 */
	private int currentPosition;
	private float currentOffset;
	/**
	 * shouldExpand is read only while tabs are built in setViewPager, so it has to be set first.
	 */
	private boolean shouldExpand, fullScreen;
	private int indicatorColor = 0xFF666666, underlineColor = 0x1A000000;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill-viewport stretches the tab container to the strip's width, which weighted tabs need
		// when they are narrower than the strip.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		density = context.getResources().getDisplayMetrics().density;
		tabsContainer = new LinearLayout(context);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
	}

	/** true: the indicator spans the whole tab; false: only its text area. */
	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
		invalidate();
	}

	public void setUnderlineColor(int color) {
		underlineColor = color;
		invalidate();
	}

	public void setIndicatorColor(int color) {
		indicatorColor = color;
		updateTabColors();
		invalidate();
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// Uses the setter, so any page-change listener previously set on the pager is replaced.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				currentPosition = position;
				currentOffset = offset;
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				updateTabColors();
				View tab = tabsContainer.getChildAt(position);
				// Centres the selected tab: left 300, width 100 in a 400-wide strip scrolls to 300
				// - (400-100)/2 = 150.
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Removing old tabs lets a repeat call rebuild the row for a changed adapter.
		tabsContainer.removeAllViews();
		// The pager needs its adapter set before this call; a null adapter throws here.
		int count = pager.getAdapter().getCount();
		int pad = (int) (12 * density);
		for (int i = 0; i < count; i++) {
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(15);
			tab.setPadding(pad, 0, pad, 0);
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PagerSlidingTabStrip.this.pager.setCurrentItem(position);
				}
			});
			// With shouldExpand, width 0 and weight 1 split the strip equally between tabs;
			// otherwise each tab is as wide as its text plus 12dp padding per side.
			tabsContainer.addView(tab, shouldExpand ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		// Sets the starting position directly, since no scroll event arrives until the user moves
		// the pager.
		currentPosition = pager.getCurrentItem();
		updateTabColors();
	}

	/**
	 * Before setViewPager the container is empty, so the loop body, which reads pager, never runs.
	 */
	private void updateTabColors() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			((TextView) tabsContainer.getChildAt(i)).setTextColor(pager.getCurrentItem() == i ? indicatorColor : TEXT_COLOR);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		paint.setColor(underlineColor);
		// A 2dp underline across the whole tab container, drawn before the indicator so the
		// indicator covers it.
		canvas.drawRect(0, height - 2 * density, tabsContainer.getWidth(), height, paint);
		View tab = tabsContainer.getChildAt(currentPosition);
		// No tab at currentPosition, as before tabs are built, means no indicator.
		if (tab == null) {
			return;
		}
		float left = tab.getLeft(), right = tab.getRight();
		View next = tabsContainer.getChildAt(currentPosition + 1);
		if (next != null && currentOffset > 0) {
			// Linear blend: current tab 0 to 100, next 100 to 250, offset 0.5 give an indicator
			// from 50 to 175.
			left += (next.getLeft() - left) * currentOffset;
			right += (next.getRight() - right) * currentOffset;
		}
		if (!fullScreen) {
			// Shrinks the indicator by the tab padding (12dp per side) so it spans only the text
			// area.
			left += tab.getPaddingLeft();
			right -= tab.getPaddingRight();
		}
		paint.setColor(indicatorColor);
		canvas.drawRect(left, height - 3 * density, right, height, paint);
	}
}
