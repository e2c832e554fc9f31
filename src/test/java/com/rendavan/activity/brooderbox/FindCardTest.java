/*
 * Tests the 看帖 tab's four pages (newest, hot, followed themes, followed authors) by driving
 * RendaVanHomeActivity under Robolectric. It also holds helpers that CardDetailTest reuses: api
 * calls the backend directly, post and delete create and remove cards as user 3, page finds a
 * pager page by its fragment tag, and list, cards and footer read a page's ListView. Tests that
 * post cards delete them in finally, so later runs see the same newest list.
 */
package com.rendavan.activity.brooderbox;

import static com.rendavan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rendavan.AccountSteps;
import com.rendavan.TestSupport;
import com.rendavan.activity.login.LoginActivity;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.home.activity.R;
import com.rendavan.home.activity.RendaVanHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The 看帖 tab's four card lists. */
@RunWith(RobolectricTestRunner.class)
public class FindCardTest {

	/** Seeded user 3, who posts the cards these tests need and deletes them afterwards. */
	static final String POSTER = "13800000003";

	/** Calls the backend as another device would and returns the response's inner object. */
	static JsonObject api(String path, String body) throws Exception {
		// Parses the text from AccountSteps.api as JSON and returns its response object; callers
		// then read result from it.
		return new JsonParser().parse(AccountSteps.api(path, body)).getAsJsonObject().getAsJsonObject("response");
	}

	static int post(String token, String title) throws Exception {
		// Uses the given text as both title and content in theme 1, and returns the id from
		// result.id.
		return api("PublishTopic/" + token, "{\"request\":{\"themeId\":\"1\",\"title\":\"" + title
				+ "\",\"content\":\"" + title + "\"}}").getAsJsonObject("result").get("id").getAsInt();
	}

	static void delete(String token, List<Integer> ids) throws Exception {
		// ids.toString() already reads as a JSON array, so ids 4 and 7 are sent as topiceIds [4,
		// 7].
		api("DeleteMyTopics_v2/" + token, "{\"request\":{\"topiceIds\":" + ids + "}}");
	}

	/** The 看帖 tab's page shown now (0 new, 1 hot, 2 followed themes, 3 followed authors), as its pager tags it. */
	static FindCardFragment page(RendaVanHomeActivity home, int index) {
		// Settles first so the pager has added the page. The tag follows FragmentPagerAdapter's
		// form android:switcher:<pager id>:<position>, and the lookup gives null if that page was
		// never created.
		TestSupport.settle();
		return (FindCardFragment) home.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.find_show_page + ":" + index);
	}

	static ListView list(FindCardFragment f) {
		return (ListView) f.getView().findViewById(R.id.findcard_list);
	}

	static List<CardDetailEntity> cards(FindCardFragment f) {
		ListView l = list(f);
		List<CardDetailEntity> out = new ArrayList<CardDetailEntity>();
		for (int i = 0; i < l.getCount(); i++) {
			// Only CardDetailEntity items count, so header and footer rows are left out.
			if (l.getItemAtPosition(i) instanceof CardDetailEntity) {
				out.add((CardDetailEntity) l.getItemAtPosition(i));
			}
		}
		return out;
	}

	/** The text of the list's footer (footer_header). */
	static String footer(ListView l) {
		// The footer is the adapter's last position, so this works whatever the header count.
		View footer = l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l);
		return ((TextView) footer.findViewById(R.id.pull_text)).getText().toString();
	}

	/** Drags the list down by 400 px and lets go, as a user pulls to refresh (the list lays out between moves). */
	static void pull(View list) {
		// All events share one timestamp. The down at y 10 and the up at y 410 are 400 px apart,
		// covered by 8 moves of 50 px (60 to 410).
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 410; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
			// Runs 20 ms of main-looper work after each move, so the list lays out before the next
			// move.
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 410, 0));
	}

	@Test
	public void newestCardsPageOnScrollAndRefreshCountsNewOnes() throws Exception {
		String poster = AccountSteps.token(POSTER);
		List<Integer> mine = new ArrayList<Integer>();
		try {
			for (int i = 0; i < 3; i++) {
				mine.add(post(poster, "旧帖" + i));
			}
			RendaVanHomeActivity home = TestSupport.startApp();
			home.findViewById(R.id.post).performClick();
			final FindCardFragment newest = page(home, 0);
			// The first page holds 10 cards, and the newest one is the last card just posted
			// (index 2).
			waitFor(() -> cards(newest).size() == 10);
			assertEquals(mine.get(2).intValue(), cards(newest).get(0).getId());

			// Loading more must not repeat any card already shown.
			newest.onLoadMore();
			waitFor(() -> cards(newest).size() > 10);
			List<Integer> ids = new ArrayList<Integer>();
			for (CardDetailEntity c : cards(newest)) {
				assertTrue("a card twice", !ids.contains(c.getId()));
				ids.add(c.getId());
			}

			// Waits more than a second before posting the new card that the refresh is then
			// expected to count as the one new post.
			Thread.sleep(1100);
			mine.add(post(poster, "新帖"));
			pull(list(newest));
			final TextView update = (TextView) newest.getView().findViewById(R.id.update_size);
			// Advances the main looper a second on each poll, so delayed UI work such as showing
			// the update count gets to run.
			waitFor(() -> {
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				return update.getText().length() > 0;
			});
			assertEquals("更新了1条新帖子", update.getText().toString());
			// The new card (index 3 of mine) ends up first in the list.
			waitFor(() -> cards(newest).get(0).getId() == mine.get(3));
		} finally {
			delete(poster, mine);
		}
	}

	@Test
	public void hotCardsComeByLikesAndCommentsWithoutPaging() {
		RendaVanHomeActivity home = TestSupport.startApp();
		home.findViewById(R.id.post).performClick();
		home.findViewById(R.id.hot_cards).performClick();
		final FindCardFragment hot = page(home, 1);
		waitFor(() -> cards(hot).size() > 0);
		int last = Integer.MAX_VALUE;
		for (CardDetailEntity c : cards(hot)) {
			// The score is likes times 2 plus comments and must never rise down the list; for
			// example, 3 likes and 1 comment score 7, which may only follow a score of 7 or more.
			int score = c.getPraiseCount() * 2 + c.getCommentCount();
			assertTrue("not by likes and comments", score <= last);
			last = score;
		}
		// The hot page does not page: load more sets the footer to the all-loaded text.
		hot.onLoadMore();
		assertEquals("已经全部加载完毕", footer(list(hot)));
	}

	@Test
	public void followedThemesCardsNeedALoginAndHoldOnlyThoseThemes() {
		RendaVanHomeActivity home = TestSupport.startApp();
		home.findViewById(R.id.post).performClick();
		// Logged out, the followed-themes button opens the login screen.
		home.findViewById(R.id.all_cards).performClick();
		TestSupport.next(home, LoginActivity.class);

		home = TestSupport.startAppAs(TestSupport.USER1);
		home.findViewById(R.id.post).performClick();
		home.findViewById(R.id.all_cards).performClick();
		final FindCardFragment followed = page(home, 2);
		waitFor(() -> cards(followed).size() > 0);
		for (CardDetailEntity c : cards(followed)) {
			int theme = c.getTheme().getId();
			// Only the themes the test accepts as followed by user 1 may appear.
			assertTrue("theme " + theme + " is not followed", theme == 1 || theme == 2 || theme == 5);
		}
	}

	@Test
	public void followedAuthorsCardsNeedALoginAndHoldOnlyTheirCards() {
		RendaVanHomeActivity home = TestSupport.startApp();
		home.findViewById(R.id.post).performClick();
		home.findViewById(R.id.follow_author_cards).performClick();
		final LoginActivity login = TestSupport.next(home, LoginActivity.class);
		// Moves the pager to page 3 behind the login screen, so that page exists before the login
		// happens.
		ViewPager pager = (ViewPager) home.findViewById(R.id.find_show_page);
		pager.setCurrentItem(2);
		pager.setCurrentItem(3); // swiped to while logged out; after logging in, a pull loads it
		final FindCardFragment authors = page(home, 3);
		((TextView) login.findViewById(R.id.account_edit)).setText(TestSupport.USER1);
		((TextView) login.findViewById(R.id.password_edit)).setText(TestSupport.PASSWORD);
		login.findViewById(R.id.login).performClick();
		waitFor(() -> login.isFinishing());
		// After logging in, a refresh is what loads the page.
		authors.onRefresh();
		waitFor(() -> cards(authors).size() > 0);
		for (CardDetailEntity c : cards(authors)) {
			// Every card must come from the one author that user 1 follows, checked by nickname.
			assertEquals("熊大", c.getUser().getNickName());
		}
	}
}
