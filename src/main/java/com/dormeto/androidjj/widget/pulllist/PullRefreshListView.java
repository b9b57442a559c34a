/*
 * A ListView whose header row grows as the user drags down from the top, and starts a refresh when
 * released past 60 dp. Its footer text starts a load-more when tapped or when scrolling stops on
 * the footer row. onTouchEvent turns drag distance into header height through setHeaderHeight,
 * which also sets the state label. The refreshing and loading flags block repeats until
 * stopRefresh or stopLoadMore, and the listener has to be set before either gesture can fire.
 */
package com.dormeto.androidjj.widget.pulllist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a pull-down-to-refresh header (its only header row) and a "加载更多" footer.
 * Defaults: refresh enabled, load more disabled.
 */
public class PullRefreshListView extends ListView {
	/**
	 * Inner header layout; its layout-params height is the visible pull distance, and the outer
	 * wrap_content header follows it.
	 */
	private final LinearLayout headerContent;
	private final TextView stateText, timeText, footerText;
	/**
	 * 60 dp in pixels, truncated (density 1.5 gives 90); it is both the release threshold and the
	 * height held while refreshing.
	 */
	private final int headerHeight;
	private IXListViewListener listener;
	private boolean refreshEnabled = true, refreshing, loadEnabled, loading;
	private float lastY = -1;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public PullRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		headerHeight = (int) (60 * density);
		// 头部：外层 wrap_content，内层高度随下拉变化
		LinearLayout header = new LinearLayout(context);
		headerContent = new LinearLayout(context);
		headerContent.setOrientation(LinearLayout.VERTICAL);
		headerContent.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		stateText = new TextView(context);
		stateText.setText("下拉刷新");
		timeText = new TextView(context);
		timeText.setTextSize(12);
		headerContent.addView(stateText);
		headerContent.addView(timeText);
		header.addView(headerContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);

		LinearLayout footer = new LinearLayout(context);
		footerText = new TextView(context);
		footerText.setText("加载更多");
		footerText.setGravity(Gravity.CENTER);
		footerText.setPadding(0, (int) (12 * density), 0, (int) (12 * density));
		footerText.setVisibility(View.GONE);
		footerText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footer.addView(footerText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);

		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes this class's one header and one footer, so 10 items give a
				// count of 12 with the footer row at position 11.
				if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
					startLoadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public void setPullRefreshEnable(boolean enable) {
		refreshEnabled = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		loadEnabled = enable;
		footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void stopRefresh() {
		// Clearing refreshing before the collapse lets setHeaderHeight put back the pull label.
		if (refreshing) {
			refreshing = false;
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		loading = false;
		footerText.setText("加载更多");
	}

	public void setRefreshTime(String time) {
		timeText.setText("最近更新：" + time);
	}

	private int getHeaderHeight() {
		return headerContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		headerContent.getLayoutParams().height = Math.max(0, height);
		headerContent.requestLayout();
		if (!refreshing) {
			// Compares the requested height, not the clamped one; the label is left alone while
			// refreshing.
			stateText.setText(height > headerHeight ? "松开刷新数据" : "下拉刷新");
		}
	}

	private void startLoadMore() {
		if (loadEnabled && !loading) {
			loading = true;
			footerText.setText("正在加载...");
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds lastY when a gesture reaches here without ACTION_DOWN, so its first move gives dy
		// 0 rather than a jump from -1.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (refreshEnabled && !refreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || dy > 0)) {
				// Damped by 1.8: a 90 px drag adds (int)(90 / 1.8) = 50 px. Upward moves shrink an
				// open header, clamped at 0.
				setHeaderHeight(getHeaderHeight() + (int) (dy / 1.8f));
				setSelection(0);
			}
			break;
		// Covers ACTION_UP, ACTION_CANCEL and every other action, ending the gesture.
		default:
			lastY = -1;
			// With a 120 px threshold, releasing at 130 px snaps to 120 and refreshes; the label
			// set first survives because refreshing is already true.
			if (refreshEnabled && !refreshing && getHeaderHeight() > headerHeight) {
				refreshing = true;
				stateText.setText("正在刷新...");
				setHeaderHeight(headerHeight);
				listener.onRefresh();
			} else if (!refreshing) {
				setHeaderHeight(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
