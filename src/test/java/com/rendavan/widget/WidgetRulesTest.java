/*
 * Exercises app widgets and an adapter on a bare Activity under Robolectric, without the app's
 * screens. The cases are emoji text parsing, a ViewPager that ignores drags, the sign-in
 * calendar's marks and the image picker's selection limit. Bimp.tempSelectBitmap and Bimp.drr are
 * static lists that the picker fills, so they are emptied before and after each test to keep
 * selections from leaking between tests.
 */
package com.rendavan.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendavan.activity.post.ImageGridAdapter;
import com.rendavan.entity.ImageItem;
import com.rendavan.home.activity.R;
import com.rendavan.util.Bimp;
import com.rendavan.widget.emoji.ParseEmojiMsgUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the widgets and adapters that jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

	private Activity activity;

	@Before
	public void setUp() {
		// A plain Activity supplies the context, and the window used by setContentView.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Bimp.tempSelectBitmap.clear();
		Bimp.drr.clear();
	}

	@After
	public void tearDown() {
		Bimp.tempSelectBitmap.clear();
		Bimp.drr.clear();
	}

	@Test
	public void emojiTextBecomesImagesAndComesBackAsTheSameText() {
		String text = "你好[微笑]，[不是表情]再见[点赞]";
		EditText edit = new EditText(activity);
		// Example: [微笑] and [点赞] become ImageSpans and [不是表情] stays as text, giving 2 spans;
		// convertToMsg must then restore the exact original string.
		edit.setText(ParseEmojiMsgUtil.getExpressionString(activity, text, "", "", 0));

		ImageSpan[] spans = edit.getText().getSpans(0, edit.length(), ImageSpan.class);
		assertEquals(2, spans.length);
		assertEquals(text, ParseEmojiMsgUtil.convertToMsg(edit.getText(), activity));
	}

	@Test
	public void noScrollViewPageStaysOnItsPageWhenDragged() {
		NoScrollViewPage pager = new NoScrollViewPage(activity);
		// Two pages, so a swipe from page 0 would have a page to move to on an ordinary ViewPager.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = new View(activity);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		activity.setContentView(pager);
		// Measured and laid out by hand at 480 by 800, so the pager has a width to page across.
		pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 480, 800);

		long t = SystemClock.uptimeMillis();
		// Example: a drag from x=440 to 40 in 60-pixel steps (400, 340, down to 40) over 420 ms;
		// handled ORs every dispatch, so one true fails the test.
		boolean handled = pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 440, 400, 0));
		for (int x = 400; x >= 40; x -= 60) {
			handled |= pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 450 - x, MotionEvent.ACTION_MOVE, x, 400, 0));
		}
		handled |= pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, 40, 400, 0));

		assertFalse(handled);
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void signCalendarMarksOnlyTheGivenDaysOfTheShownMonth() {
		SignCalendar calendar = new SignCalendar(activity);
		calendar.setCalendarYear(2017, 2017);
		// Both calls get equal start and end values, so only January 2017 is shown.
		calendar.setCalendarMonth(1, 1);
		// A date with a time of day still marks its day, while 2017-02-06 lies outside the shown
		// month and must stay unmarked.
		calendar.addMarks(Arrays.asList("2017-01-05", "2017-01-20 08:30:00", "2017-02-06"), 0);

		List<String> marked = new ArrayList<String>();
		int days = 0;
		// Only children from index 2 on are read, as week rows of TextView cells.
		for (int row = 2; row < calendar.getChildCount(); row++) {
			LinearLayout week = (LinearLayout) calendar.getChildAt(row);
			for (int col = 0; col < week.getChildCount(); col++) {
				TextView cell = (TextView) week.getChildAt(col);
				// Empty cells pad the weeks, so counting the filled ones gives the month's days:
				// 31 for January.
				if (cell.length() > 0) {
					days++;
				}
				if (cell.isSelected()) {
					marked.add(cell.getText().toString());
				}
			}
		}
		assertEquals(31, days);
		assertEquals(Arrays.asList("5", "20"), marked);
	}

	@Test
	public void imageGridAdapterStopsAtTheLimitAndReportsIt() {
		final List<Integer> messages = new ArrayList<Integer>();
		// Messages are posted to the main looper and stay queued until it is idled below.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		};
		List<ImageItem> items = new ArrayList<ImageItem>();
		for (int i = 0; i < 2; i++) {
			ImageItem item = new ImageItem();
			item.imagePath = "/sdcard/DCIM/pic" + i + ".jpg";
			items.add(item);
		}
		// number 1: only one picture may be chosen
		ImageGridAdapter adapter = new ImageGridAdapter(activity, items, handler, 1);
		final List<Integer> counts = new ArrayList<Integer>();
		adapter.setTextCallback(new ImageGridAdapter.TextCallback() {
			@Override
			public void onListen(int count) {
				counts.add(count);
			}
		});
		FrameLayout parent = new FrameLayout(activity);

		// The first click takes the only allowed place; the second click is then over the limit.
		adapter.getView(0, null, parent).findViewById(R.id.grid_select).performClick();
		adapter.getView(1, null, parent).findViewById(R.id.grid_select).performClick();
		// Runs the queued messages, so the handler has recorded them before the assertions.
		shadowOf(Looper.getMainLooper()).idle();

		// Expected: only item 0 selected, the count callback fired once with 1, and a single
		// handler message with what 0 reporting the limit.
		assertEquals(Arrays.asList(items.get(0)), Bimp.tempSelectBitmap);
		assertEquals(Arrays.asList(1), counts);
		assertEquals(Arrays.asList(0), messages);
	}
}
