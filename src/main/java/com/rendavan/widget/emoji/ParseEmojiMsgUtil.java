/*
 * Converts between chat text with bracketed emoji names and spans that draw the emoji images.
 * getExpressionString and dealExpressionUrl attach an ImageSpan for each bracketed name found in
 * EMOJI_NAMES and optionally color a leading name and trailing date; convertToMsg walks the
 * ImageSpans and writes each span's source back in place of its characters. EMOJI_NAMES and
 * EMOJI_IMAGES are parallel arrays shared with SelectFaceHelper.
 */
package com.rendavan.widget.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

import com.rendavan.home.activity.R;

import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情解析：文字中的"[表情名]"显示为表情图片（ImageSpan），convertToMsg再把图片变回"[表情名]"
 */
public class ParseEmojiMsgUtil
{
	/**
	 * The lazy match takes the shortest bracketed run, so "[a][b]" gives two matches, not one.
	 */
	private static final String REGEX_STR = "\\[(.*?)\\]";

	/**
	 * 表情名，文字中写作"[表情名]"；EMOJI_NAMES[i]的图片是EMOJI_IMAGES[i]
	 */
	static final String[] EMOJI_NAMES = { "微笑", "大笑", "哭", "生气", "害羞", "惊讶", "睡觉", "点赞" };
	/**
	 * Must keep the same length and order as EMOJI_NAMES.
	 */
	static final int[] EMOJI_IMAGES = { R.drawable.emoji_1, R.drawable.emoji_2, R.drawable.emoji_3,
			R.drawable.emoji_4, R.drawable.emoji_5, R.drawable.emoji_6, R.drawable.emoji_7, R.drawable.emoji_8 };

	/**
	 * @param str 文字
	 * @param nameText 要着色的开头部分（如用户名），不着色时为""
	 * @param dateText 要着色的结尾部分（如日期），不着色时为""
	 * @param colorId 着色用的颜色资源，0为不着色
	 */
	public static SpannableString getExpressionString(Context context, String str, String nameText, String dateText,
			int colorId)
	{
		SpannableString spannableString = new SpannableString(str);
		Pattern pattern = Pattern.compile(REGEX_STR, Pattern.CASE_INSENSITIVE);
		dealExpressionUrl(context, spannableString, pattern, 0, nameText, dateText, colorId);
		return spannableString;
	}

	/**
	 * 从start开始把匹配到的"[表情名]"换成表情图片，并给nameText、dateText着色
	 */
	public static void dealExpressionUrl(Context context, Spannable spannable, Pattern pattern, int start,
			String nameText, String dateText, int colorId)
	{
		String text = spannable.toString();
		Matcher matcher = pattern.matcher(text);
		int size = (int) (20 * context.getResources().getDisplayMetrics().density);
		// find(start) searches from start, which then moves past the match so each bracket pair is
		// visited once.
		while (matcher.find(start))
		{
			int index = Arrays.asList(EMOJI_NAMES).indexOf(matcher.group(1));
			// Names not in the list stay plain text, and ranges already holding an ImageSpan are
			// skipped so running twice over one Spannable does not stack images.
			if (index > -1 && spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class).length == 0)
			{
				Drawable drawable = ContextCompat.getDrawable(context, EMOJI_IMAGES[index]);
				drawable.setBounds(0, 0, size, size);
				// The span's source is the bracketed text, which convertToMsg later writes back.
				spannable.setSpan(new ImageSpan(drawable, matcher.group(), ImageSpan.ALIGN_BOTTOM), matcher.start(),
						matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			start = matcher.end();
		}
		if (colorId != 0)
		{
			int color = ContextCompat.getColor(context, colorId);
			// Colors the first occurrence of the name and the last occurrence of the date.
			if (!TextUtils.isEmpty(nameText) && text.indexOf(nameText) > -1)
			{
				int nameStart = text.indexOf(nameText);
				spannable.setSpan(new ForegroundColorSpan(color), nameStart, nameStart + nameText.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (!TextUtils.isEmpty(dateText) && text.lastIndexOf(dateText) > -1)
			{
				int dateStart = text.lastIndexOf(dateText);
				spannable.setSpan(new ForegroundColorSpan(color), dateStart, dateStart + dateText.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * 把文字中的表情图片换回"[表情名]"，得到发给服务器的文字
	 */
	public static String convertToMsg(CharSequence cs, Context context)
	{
		if (!(cs instanceof Spanned))
		{
			return cs.toString();
		}
		final Spanned spanned = (Spanned) cs;
		ImageSpan[] spans = spanned.getSpans(0, spanned.length(), ImageSpan.class);
		// getSpans does not promise any order, so spans are sorted by start before the single
		// forward pass.
		Arrays.sort(spans, new Comparator<ImageSpan>()
		{
			@Override
			public int compare(ImageSpan a, ImageSpan b)
			{
				return spanned.getSpanStart(a) - spanned.getSpanStart(b);
			}
		});
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		for (ImageSpan span : spans)
		{
			int spanStart = spanned.getSpanStart(span);
			// Spans overlapping text already written, or without a source, are skipped and their
			// characters are copied as plain text; "a[微笑]b" with one span over 1..5 gives "a", the
			// source, then "b".
			if (spanStart < pos || span.getSource() == null)
			{
				continue;
			}
			sb.append(spanned, pos, spanStart).append(span.getSource());
			pos = spanned.getSpanEnd(span);
		}
		sb.append(spanned, pos, spanned.length());
		return sb.toString();
	}
}
