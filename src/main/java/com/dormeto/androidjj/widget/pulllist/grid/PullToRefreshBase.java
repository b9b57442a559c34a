/*
 * Stacks a header loading layout, the subclass's view and a footer loading layout vertically, with
 * both layouts starting at height 0. onInterceptTouchEvent takes over a vertical drag once it
 * passes the touch slop at an edge the subclass reports ready, and records which layout is being
 * pulled. onTouchEvent then sets that layout's height to half the drag and, on release past 60 dp,
 * starts a refresh and calls the listener. The refreshing flag blocks new pulls until
 * onRefreshComplete collapses both layouts.
 */
package com.dormeto.androidjj.widget.pulllist.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Simple pull-to-refresh container: a header loading layout, the refreshable view T and a footer
 * loading layout, stacked vertically. Pulling down at the top calls onPullDownToRefresh, pulling up
 * at the bottom onPullUpToRefresh; {@link #onRefreshComplete()} hides the loading layout again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		BOTH
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final LoadingLayout header, footer;
	private final T refreshableView;
	private final int touchSlop, threshold;
	private OnRefreshListener2<T> listener;
	/**
	 * Header or footer while a pull is under way, null otherwise.
	 */
	private LoadingLayout pulling;
	private boolean refreshing;
	private float downY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
		header = new LoadingLayout(context, "下拉刷新", "松开刷新", "正在刷新...");
		footer = new LoadingLayout(context, "上拉加载", "松开加载", "正在加载...");
		// Called from this constructor, before the subclass's own fields are initialized, so an
		// implementation must not depend on them.
		refreshableView = createRefreshableView(context, attrs);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		// Height 0 with weight 1 gives the view all the space the collapsed layouts leave.
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public T getRefreshableView() {
		return refreshableView;
	}

	/** Both ends always pull. */
	public void setMode(Mode mode) {
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public ILoadingLayout getLoadingLayoutProxy() {
		return getLoadingLayoutProxy(true, true);
	}

	public ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
		return new ILoadingLayout() {
			@Override
			public void setLastUpdatedLabel(CharSequence label) {
				if (includeStart) header.time.setText(label);
				if (includeEnd) footer.time.setText(label);
			}

			@Override
			public void setPullLabel(CharSequence label) {
				if (includeStart) header.pullLabel = label;
				if (includeEnd) footer.pullLabel = label;
			}

			@Override
			public void setRefreshingLabel(CharSequence label) {
				if (includeStart) header.refreshingLabel = label;
				if (includeEnd) footer.refreshingLabel = label;
			}

			@Override
			public void setReleaseLabel(CharSequence label) {
				if (includeStart) header.releaseLabel = label;
				if (includeEnd) footer.releaseLabel = label;
			}
		};
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setPull(0);
		footer.setPull(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While refreshing, the gesture stays with the child view.
		if (refreshing) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			float dy = ev.getY() - downY;
			if (dy > touchSlop && isReadyForPullStart()) {
				pulling = header;
			} else if (dy < -touchSlop && isReadyForPullEnd()) {
				pulling = footer;
			} else {
				return false;
			}
			// Restarting from the interception point makes the pull begin at 0 instead of jumping
			// by the slop.
			downY = ev.getY();
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Until a pull starts, events that reach here go through the intercept logic, so DOWN
		// records downY and a qualifying MOVE picks the layout; returning true keeps the gesture
		// coming.
		if (pulling == null) {
			// 空白处的手势也要收到（例如表格为空）
			onInterceptTouchEvent(ev);
			return true;
		}
		// Integer halving after the cast: a 301 px drag gives 150.
		int pull = (int) Math.abs(ev.getY() - downY) / 2;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			pulling.setPull(pull);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// With density 2 the threshold is 120, so a 150 px pull refreshes and a pull of
			// exactly 120 collapses.
			if (pull > threshold) {
				refreshing = true;
				pulling.setPull(threshold);
				// Set after setPull, which would otherwise leave the release label showing.
				pulling.label.setText(pulling.refreshingLabel);
				if (pulling == header) {
					listener.onPullDownToRefresh(this);
				} else {
					listener.onPullUpToRefresh(this);
				}
			} else {
				pulling.setPull(0);
			}
			// Cleared so the next gesture starts through onInterceptTouchEvent.
			pulling = null;
			break;
		}
		return true;
	}

	/** Header or footer: a label and a last-updated line; its height follows the pull. */
	private class LoadingLayout extends LinearLayout {
		final TextView label, time;
		/**
		 * Writable through getLoadingLayoutProxy; new values show at the next setPull or refresh.
		 */
		CharSequence pullLabel, releaseLabel, refreshingLabel;

		LoadingLayout(Context context, CharSequence pull, CharSequence release, CharSequence refreshing) {
			super(context);
			setOrientation(VERTICAL);
			setGravity(Gravity.CENTER);
			pullLabel = pull;
			releaseLabel = release;
			refreshingLabel = refreshing;
			label = new TextView(context);
			time = new TextView(context);
			time.setTextSize(12);
			addView(label);
			addView(time);
		}

		void setPull(int height) {
			// Relies on the layout params given by addView in the outer constructor.
			getLayoutParams().height = height;
			requestLayout();
			label.setText(height > threshold ? releaseLabel : pullLabel);
		}
	}
}
