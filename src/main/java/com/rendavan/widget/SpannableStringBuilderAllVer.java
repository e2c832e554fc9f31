/*
 * A SpannableStringBuilder that keeps a reply user, a date and a color. When text is appended with
 * a context, it runs the emoji parser over the whole text for square-bracketed tokens, passing
 * those three values along.
 */
package com.rendavan.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.rendavan.widget.emoji.ParseEmojiMsgUtil;

import java.util.regex.Pattern;

public class SpannableStringBuilderAllVer extends SpannableStringBuilder
{

	private static final String REGEX_STR = "\\[(.*?)\\]";

	public SpannableStringBuilderAllVer(CharSequence text, int start, int end)
	{
		super(text, start, end);
	}

	private String replyUser;
	private String date;
	private int color;

	public SpannableStringBuilderAllVer(CharSequence text,String replyUser,String date,int color)
	{
		super(text, 0, text.length());
		this.replyUser=replyUser;
		this.date=date;
		this.color=color;
	}

	public SpannableStringBuilderAllVer(String replyUser,String date,int color)
	{
		super("");
		this.replyUser=replyUser;
		this.date=date;
		this.color=color;
	}

	public SpannableStringBuilderAllVer append(CharSequence text,
			Context context)
	{
		if (text != null)
		{
			length();
			append(text);
			// Non-greedy match, so "[a][b]" yields two tokens rather than one spanning both.
			Pattern sinaPatten = Pattern.compile(REGEX_STR, Pattern.CASE_INSENSITIVE);
			// Parser exceptions are swallowed; the text stays appended without the parser's spans.
			try {
				ParseEmojiMsgUtil.dealExpressionUrl(context, this, sinaPatten, 0,replyUser,date,color);
			} catch (Exception e) {

			}

		}
		return this;
	}

	

	@Override
	public SpannableStringBuilderAllVer append(CharSequence text, Object what,
			int flags)
	{
		if (text != null)
		{
			// The span covers exactly the newly appended text, from the old length to the new one.
			int start = length();
			append(text);
			setSpan(what, start, length(), flags);
		}
		return this;
	}

}
