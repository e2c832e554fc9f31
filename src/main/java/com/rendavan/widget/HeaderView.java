/*
 * Pull-to-refresh header whose visible height is set from outside through setHeaderHeight, with
 * its inflated content pinned to the bottom so the content is revealed as the height grows.
 * setHeaderState only acts when the state changes: it first hides the content, then shows it and
 * starts the frame animation for STATE_REFRESHING, or stops the animation for state 3.
 */
package com.rendavan.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rendavan.home.activity.R;

public class HeaderView extends LinearLayout
{
	/**
	 * 三种状态：正常下拉状态、释放刷新状态、正在刷新状态
	 * 将这三种状态定义为静态的全局变量，方便在其他类或者方法中直接调用
	 */
	public final static int STATE_NORMAL = 0;
	public final static int STATE_WILL_RELEASE = 1;
	public final static int STATE_REFRESHING = 2;
	private int mState = STATE_NORMAL;
	private View mHeader = null;
	private ImageView mArrow = null;
	private RotateAnimation refreshingAnimation;
	private AnimationDrawable animation1;
	private View headerContent;

	public HeaderView(Context context)
	{
		this(context, null);
	}

	public HeaderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initHeaderView(context);
	}

	private void initHeaderView(Context context)
	{
		// Height starts at 0, so the header is collapsed until a caller sets a height.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0);
		// 使用代码由xml创建view元素。
		mHeader = LayoutInflater.from(context).inflate(
				R.layout.refresh_header, null);
		// 加入到这个类中
		this.addView(mHeader, lp);

		// 设置内部内容显示在底部
		this.setGravity(Gravity.BOTTOM);
		mArrow = (ImageView) mHeader.findViewById(R.id.pull_icon);
		mArrow.setImageResource(R.drawable.rf_anim);

		headerContent = mHeader.findViewById(R.id.header_content);

		// The cast assumes the drawable set just above is an AnimationDrawable; it is kept so
		// setHeaderState can start and stop it.
		animation1 = (AnimationDrawable) mArrow.getDrawable();
	}

	/**
	 * 设置头部状态
	 */
	public void setHeaderState(int state)
	{
		// 如果状态改变就改变
		if (mState != state)
		{
			// Every state change hides the content first; only STATE_REFRESHING shows it again.
			headerContent.setVisibility(View.GONE);
			switch (state)
			{
			// 正常的下拉
			case STATE_NORMAL:
				break;
			// 释放刷新阶段
			case STATE_WILL_RELEASE:
				break;
			// 正在刷新的阶段
			case STATE_REFRESHING:
				headerContent.setVisibility(View.VISIBLE);
				animation1.start();
				break;
			// 刷新完成，停止动画
			case 3:
				animation1.stop();
				break;
			default:
			}
			mState = state;
		}
	}

	public int getCurrentState()
	{
		return mState;
	}

	// 设置头部的高度
	public void setHeaderHeight(int height)
	{
		// Negative heights clamp to 0, e.g. -12 becomes 0.
		if (height <= 0)
		{
			height = 0;
		}
		// 获取头部的元素
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeader
				.getLayoutParams();
		// 设置布局的高度
		lp.height = height;
		mHeader.setLayoutParams(lp);
	}

	public int getHeaderHeight()
	{
		// Returns the laid-out height, which only reflects a setHeaderHeight call after the next
		// layout pass.
		return mHeader.getHeight();
	}

	public AnimationDrawable getAnimation1() {
		return animation1;
	}

	public View getMHeader() {
		return mHeader;
	}
}
