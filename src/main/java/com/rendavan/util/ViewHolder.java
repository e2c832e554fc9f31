/*
 * Caches the child views of one inflated list item for an adapter's getView. get either inflates a
 * new item and tags it with its holder, or returns the holder stored in a recycled view's tag.
 * getView finds a child by id once and then serves it from a SparseArray keyed by that id.
 */
package com.rendavan.util;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendavan.home.activity.R;

/**
 * 通用列表项：缓存item中的控件
 */
public class ViewHolder {

	private final SparseArray<View> mViews = new SparseArray<View>();
	private final View mConvertView;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// get reads this tag back, so a convertView passed to get must have been created by this
		// class.
		mConvertView.setTag(this);
	}

	/**
	 * convertView为空时新建，否则复用其中的ViewHolder
	 */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId);
		}
		// A recycled view always returns its existing holder, even if layoutId now names a
		// different layout.
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return mConvertView;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		// The cast is unchecked: asking for the wrong view type throws ClassCastException at the
		// caller's assignment, not here.
		return (T) view;
	}

	public ViewHolder setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
		// Returning this lets the setters be chained.
		return this;
	}

	/**
	 * 显示本地或网络图片
	 */
	public ViewHolder setImageByUrl(int viewId, String url) {
		ImageView view = getView(viewId);
		MethodUtil.setImgBitmap(view, url, R.drawable.default_pic);
		return this;
	}
}
