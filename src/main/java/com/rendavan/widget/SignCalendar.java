/*
 * Month calendar built in code: a title, a weekday header row and a fixed 6x7 grid of day cells.
 * Setters change the shown year, month or marked days and then call update, which recomputes every
 * cell's text, color and background from mYear, mMonth, mCurrentYear, mCurrentMonth and mMarks.
 * Marked days are selected and get either the mMarkId background or the orange color.
 */
package com.rendavan.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendavan.home.activity.R;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 签到日历：显示一个月的日期表格，已签到的日期被标记（setSelected为true并换背景）
 */
public class SignCalendar extends LinearLayout
{
	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };
	private final TextView mTitleView;
	/**
	 * 42 cells fit any month: a 31-day month starting on Saturday ends in cell 6 + 30 = 36.
	 */
	private final TextView[] mDayViews = new TextView[42];
	/**
	 * Days are stored as year * 10000 + month * 100 + day, giving month and day two decimal digits
	 * each.
	 */
	private final Set<Integer> mMarks = new HashSet<Integer>();
	private int mMarkId;
	private int mYear, mMonth, mCurrentYear, mCurrentMonth;

	public SignCalendar(Context context)
	{
		this(context, null);
	}

	public SignCalendar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		Calendar today = Calendar.getInstance();
		mYear = mCurrentYear = today.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based; stored months are 1-12.
		mMonth = mCurrentMonth = today.get(Calendar.MONTH) + 1;

		mTitleView = new TextView(context);
		mTitleView.setGravity(Gravity.CENTER);
		mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
		addView(mTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		LinearLayout weekRow = newRow(context);
		for (String week : WEEK)
		{
			weekRow.addView(newCell(context, week));
		}
		// Rows are appended in call order, so they sit below the title and weekday row.
		for (int row = 0; row < 6; row++)
		{
			LinearLayout dayRow = newRow(context);
			for (int col = 0; col < 7; col++)
			{
				mDayViews[row * 7 + col] = newCell(context, "");
				dayRow.addView(mDayViews[row * 7 + col]);
			}
		}
		update();
	}

	/**
	 * @param year 要显示的年份
	 * @param currentYear 当前年份
	 */
	public void setCalendarYear(int year, int currentYear)
	{
		mYear = year;
		mCurrentYear = currentYear;
		update();
	}

	/**
	 * @param month 要显示的月份（1-12）
	 * @param currentMonth 当前月份；当前年月以后的月份日期显示为灰色
	 */
	public void setCalendarMonth(int month, int currentMonth)
	{
		mMonth = month;
		mCurrentMonth = currentMonth;
		update();
	}

	/**
	 * 标记日期，如"2017-01-05"（也可带时间）
	 * @param markId 标记用的背景图，0为默认的橙色背景
	 */
	public void addMarks(List<String> dates, int markId)
	{
		// markId applies to every marked day, including those from earlier calls, since marks are
		// never removed here.
		mMarkId = markId;
		for (String date : dates)
		{
			// Splitting on runs of non-digits accepts any separator and ignores a trailing time;
			// only the first three numbers are used, and entries with fewer are skipped.
			String[] parts = date.trim().split("[^0-9]+");
			if (parts.length >= 3)
			{
				mMarks.add(Integer.parseInt(parts[0]) * 10000 + Integer.parseInt(parts[1]) * 100 + Integer.parseInt(parts[2]));
			}
		}
		update();
	}

	private void update()
	{
		mTitleView.setText(mYear + "年" + mMonth + "月");
		Calendar calendar = Calendar.getInstance();
		// clear() drops the current time fields so only year, month and day 1 are set.
		calendar.clear();
		calendar.set(mYear, mMonth - 1, 1);
		// Offset of day 1 from the first column, with Sunday as 0 to match the header; if the 1st
		// is a Wednesday, firstCell is 3 and cell 3 shows 1.
		int firstCell = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Counting months as year * 12 + month makes the comparison work across year boundaries.
		boolean future = mYear * 12 + mMonth > mCurrentYear * 12 + mCurrentMonth;
		for (int i = 0; i < mDayViews.length; i++)
		{
			TextView cell = mDayViews[i];
			int day = i - firstCell + 1;
			boolean inMonth = day >= 1 && day <= days;
			boolean marked = inMonth && mMarks.contains(mYear * 10000 + mMonth * 100 + day);
			cell.setText(inMonth ? String.valueOf(day) : "");
			cell.setSelected(marked);
			// White for marked days, gray for months after the current one, black otherwise.
			cell.setTextColor(ContextCompat.getColor(getContext(), marked ? R.color.white : future ? R.color.text_gray : R.color.text_black));
			if (!marked)
			{
				// Resource 0 clears a background left from an earlier mark.
				cell.setBackgroundResource(0);
			} else if (mMarkId != 0)
			{
				cell.setBackgroundResource(mMarkId);
			} else
			{
				cell.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.orange));
			}
		}
	}

	private LinearLayout newRow(Context context)
	{
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(HORIZONTAL);
		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return row;
	}

	private TextView newCell(Context context, String text)
	{
		TextView cell = new TextView(context);
		cell.setGravity(Gravity.CENTER);
		cell.setText(text);
		int padding = (int) (6 * getResources().getDisplayMetrics().density);
		cell.setPadding(0, padding, 0, padding);
		// Width 0 with weight 1 gives seven equal columns.
		cell.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return cell;
	}
}
