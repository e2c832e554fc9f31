/*
 * Callbacks for pull-to-refresh; LoadingListView calls onRefresh on release.
 */
package com.rendavan.widget;

public interface PulltoRefreshListener
{
	public void onRefresh();
	public void onLoadMore();
}
