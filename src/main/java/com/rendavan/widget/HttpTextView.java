/*
 * Text view that turns web addresses into links and handles link taps itself by mapping the touch
 * point to a character offset. setUrlText stores whether other taps reach normal click handling,
 * linkifies and sets the text; setCommentUrlText first colors a name and a date, then takes the
 * same path. onTouchEvent asks findLink for a span under the finger before falling back to the
 * superclass.
 */
package com.rendavan.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 内容中的网址可点击的TextView；评论回复时用户名和日期着色
 */
public class HttpTextView extends TextView
{
	/**
	 * 点击网址以外的文字时，是否交给本视图的OnClickListener
	 */
	private boolean mViewClick = true;

	public HttpTextView(Context context)
	{
		this(context, null);
	}

	public HttpTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setUrlText(CharSequence text)
	{
		setUrlText(text, true);
	}

	/**
	 * @param viewClick 点击网址以外的文字是否触发本视图的点击事件
	 */
	public void setUrlText(CharSequence text, boolean viewClick)
	{
		mViewClick = viewClick;
		// A non-spannable input is wrapped so Linkify has somewhere to put its spans.
		Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
		Linkify.addLinks(spannable, Linkify.WEB_URLS);
		setText(spannable);
	}

	/**
	 * 回复内容：text以nameText开头、以dateText结尾，两部分用colorId着色
	 */
	public void setCommentUrlText(SpannableString text, String nameText, String dateText, int colorId)
	{
		int color = ContextCompat.getColor(getContext(), colorId);
		String str = text.toString();
		// Only the first occurrence of the name and the last occurrence of the date are colored;
		// an empty or absent part is skipped.
		if (!TextUtils.isEmpty(nameText) && str.indexOf(nameText) > -1)
		{
			int start = str.indexOf(nameText);
			text.setSpan(new ForegroundColorSpan(color), start, start + nameText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (!TextUtils.isEmpty(dateText) && str.lastIndexOf(dateText) > -1)
		{
			int start = str.lastIndexOf(dateText);
			text.setSpan(new ForegroundColorSpan(color), start, start + dateText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setUrlText(text, true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		ClickableSpan link = findLink(event);
		if (link != null)
		{
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				link.onClick(this);
			}
			// Every event over a link is consumed so the link also receives the matching up event;
			// the click fires only on ACTION_UP.
			return true;
		}
		// With mViewClick false, touches outside links are not consumed and go to the parent.
		return mViewClick && super.onTouchEvent(event);
	}

	private ClickableSpan findLink(MotionEvent event)
	{
		Layout layout = getLayout();
		if (!(getText() instanceof Spanned) || layout == null)
		{
			return null;
		}
		// Converts view coordinates to layout coordinates by removing padding and adding scroll.
		int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
		int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
		int line = layout.getLineForVertical(y);
		// Without this check a tap in the blank area right of a short line would resolve to that
		// line's last character.
		if (x < layout.getLineLeft(line) || x > layout.getLineRight(line))
		{
			return null;
		}
		int offset = layout.getOffsetForHorizontal(line, x);
		ClickableSpan[] links = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
		return links.length > 0 ? links[0] : null;
	}
}
