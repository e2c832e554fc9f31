/*
 * A ListView with pull-to-refresh, driven by a HeaderView and a Scroller that callers must set
 * before touches or stopRefresh arrive. While the first row is visible, finger moves grow the
 * header by 70% of their travel. The header switches between normal and will-release against the
 * measured content height. Releasing past that height enters the refreshing state and calls the
 * listener. resetHeader animates the height with the Scroller, and computeScroll applies each step
 * to the header. stopRefresh stops the animation, collapses the header and re-enables pulling.
 */
package com.rendavan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Scroller;

import com.rendavan.home.activity.R;

public class LoadingListView extends ListView
{

	private final int SCROLL_HEADER = 0;
	private final int SCROLL_FOOTER = 1;
	private int iScrollWhich = SCROLL_HEADER;
	// 顶部下拉刷新部分
	private HeaderView mHeaderView = null;
	private Scroller mScroller = null;
	private int iHeaderHeight = 0;
	private float iLastY = 0;
	/**
	 * Damping factor: a 20 px finger move adds 14 px to the header.
	 */
	private final float OFFSET_Y = 0.7f;
	private float startY;
	private float endY;
	private boolean isRefresh = true;
	private LinearLayout mHeaderContent;
	private boolean isLoading = true;
	private PulltoRefreshListener listener;
	/**
	 * Zero until the first move after a release, so that move restarts tracking from its own
	 * position and adds a delta of 0.
	 */
	private int down = 0;
	private boolean noRefresh;
	private int mTotalNumber = 0;

	public LoadingListView(Context context)
	{
		super(context);
	}

	public LoadingListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LoadingListView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void computeScroll()
	{
		// 滚动未结束时，随滚动更新头部高度
		if (mScroller != null)
		{
			// computeScrollOffset returns false once the animation ends, so the header height
			// stops changing.
			if (mScroller.computeScrollOffset())
			{
				if (iScrollWhich == SCROLL_HEADER)
				{
					mHeaderView.setHeaderHeight(mScroller.getCurrY());
				}
			}
		}

		super.computeScroll();
	}

	public int getiScrollWhich()
	{
		return iScrollWhich;
	}

	public void setiScrollWhich(int iScrollWhich)
	{
		this.iScrollWhich = iScrollWhich;
	}

	public HeaderView getmHeaderView()
	{
		return mHeaderView;
	}

	public void setmHeaderView(final HeaderView mHeaderView)
	{
		this.mHeaderView = mHeaderView;

		// The header must contain a LinearLayout with the id header_content, or this cast fails.
		mHeaderContent = (LinearLayout) mHeaderView.findViewById(R.id.header_content);
		// 他表示当现在的节点树发生改变或者视图树的可见肚或者状态发生改变的时候呢就将会调用onGlobalLayout()这个函数
		mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{

					@Override
					public void onGlobalLayout()
					{
						// Threshold used by updateHeaderState, onTouchEvent and resetHeader; it is
						// re-read on every layout pass.
						iHeaderHeight = mHeaderContent.getHeight();
					}
				}
				);
	}

	public Scroller getmScroller()
	{
		return mScroller;
	}

	public void setmScroller(Scroller mScroller)
	{
		this.mScroller = mScroller;
	}

	public void setmTotalNumber(int mTotalNumber)
	{
		this.mTotalNumber = mTotalNumber;
	}

	public void stopRefresh()
	{
		// Only acts while refreshing, so further calls do nothing.
		if (mHeaderView.getCurrentState() == HeaderView.STATE_REFRESHING)
		{
			// State 3 stops the header animation; the flags are then reset so the next pull can
			// refresh.
			mHeaderView.setHeaderState(3);
			resetHeader();
			noRefresh = false;
			isRefresh = true;
			isLoading = true;
		}

	}

	private boolean canHeaderPull()
	{
		return true;
	}// 重设头部下拉刷新view

	private void resetHeader()
	{
		int height = mHeaderView.getHeaderHeight();
		if (height == 0)
		{
			return;
		}

		// Collapses to 0, or to the threshold when pulled past it. For example, height 200 with
		// threshold 120 animates by -80 to 120; while refreshing, a height at or below the
		// threshold is left as is.
		int finalHeight = 0;
		if (height > iHeaderHeight)
		{
			finalHeight = iHeaderHeight;
		} else
		{
			if (mHeaderView.getCurrentState() == HeaderView.STATE_REFRESHING)
			{
				return;
			}
		}
		// Marks the header as the scroll target so computeScroll feeds Scroller positions to it;
		// invalidate starts that per-frame loop.
		iScrollWhich = SCROLL_HEADER;

		// 让listview返回至header正常高度
		mScroller.startScroll(0, height, 0, finalHeight - height, 250);
		// 重构这个view
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		 
		 
		 // Pulling is allowed only when the first child is not scrolled above the top and
		 // noRefresh is unset.
		 if (getChildAt(0) != null && getChildAt(0).getTop() < 0)
		 {
			 isRefresh = false;
		 } else if (noRefresh == true)//内容未显示完成
		 {
			 isRefresh = false;
		 } else
		 {
			 isRefresh = true;
		 }
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			iLastY = ev.getY();
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// 滑动时按的时候
			if (down == 0)
			{
				iLastY = ev.getY();
				startY = ev.getY();
				down++;
			}
			// Delta is measured from the previous event, not from the start of the gesture.
			float deltaY = ev.getY() - iLastY;
			iLastY = ev.getY();
			// 第一项可见并且向下滑动的时候 头部的高度应该小于下拉的偏移量
			if (this.canHeaderPull())
			{
				// getFirstVisiblePosition 获取第一项可见的数据索引在数据集中的位置，从0开始
				if (getFirstVisiblePosition() == 0
						&& (deltaY > 0 || mHeaderView.getHeaderHeight() > 0)
						&& isRefresh)
				{
					// Runs while the first row is visible and either the finger moves down or the
					// header is already open, so moving up shrinks it back.
					updateHeaderState(deltaY * OFFSET_Y);
				}
			}
			endY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			// 如果第一项可见
			if (getFirstVisiblePosition() == 0)
			{
				// Release past the threshold starts refreshing; resetHeader then settles at the
				// threshold because the height exceeds it.
				if (mHeaderView.getHeaderHeight() > iHeaderHeight && isRefresh)
				{
					// 更新头部刷新实现刷新功能
					mHeaderView.setHeaderState(HeaderView.STATE_REFRESHING);
					listener.onRefresh();
				}
				// 恢复头部
				resetHeader();
			}
			endY = ev.getY();
			if (isLoading && mTotalNumber - 1 == getLastVisiblePosition())
			{
			}
			// Reset so the next gesture's first move starts a fresh delta.
			down = 0;// 每次up事件归零
			break;
		}

		// 还是需要等有一个滑动事件发生的时候呢，也就是调用onTouchEvent来实现滑动
		return super.onTouchEvent(ev);
	}

	private void updateHeaderState(float deltaY)
	{
		// 增加头部的高度
		mHeaderView.setHeaderHeight((int) (mHeaderView.getHeaderHeight() + deltaY));
		// Height picks the state only outside refreshing; with threshold 120, height 130 gives
		// will-release and 110 gives normal.
		if (mHeaderView.getCurrentState() != HeaderView.STATE_REFRESHING)
		{
			// 如果高度大于头部高度
			if (mHeaderView.getHeaderHeight() > iHeaderHeight)
			{
				mHeaderView.setHeaderState(HeaderView.STATE_WILL_RELEASE);
			} else
			{
				mHeaderView.setHeaderState(HeaderView.STATE_NORMAL);
			}
		}
		// Keeps the list on its first row while the header grows.
		this.setSelection(0);
	}

	public void setListener(PulltoRefreshListener listener)
	{
		this.listener = listener;
	}

	public boolean isRefresh()
	{
		return isRefresh;
	}

	public void setRefresh(boolean isRefresh)
	{
		this.isRefresh = isRefresh;
	}

	public boolean isLoading()
	{
		return isLoading;
	}

	public void setLoading(boolean isLoading)
	{
		this.isLoading = isLoading;
	}

	public void setNoRefresh(boolean noRefresh)
	{
		this.noRefresh = noRefresh;
	}

}
