/*
 * Sets the last-updated line and the pull, release and refreshing labels of a pull-to-refresh
 * loading layout.
 */
package com.dormeto.androidjj.widget.pulllist.grid;

/**
 * Texts of a pull-to-refresh loading layout.
 */
public interface ILoadingLayout {
	void setLastUpdatedLabel(CharSequence label);

	void setPullLabel(CharSequence pullLabel);

	void setRefreshingLabel(CharSequence refreshingLabel);

	void setReleaseLabel(CharSequence releaseLabel);
}
