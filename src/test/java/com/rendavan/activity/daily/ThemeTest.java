/*
 * Robolectric tests that drive the app's theme screens only through their views: opening a card's
 * theme, following and unfollowing it, reaching a theme from the followed-themes list, the
 * category tabs, and the theme search. Each test starts the app fresh, either logged out or as
 * USER1, and moves by clicking real views. Data loads asynchronously, so every check first polls
 * with waitFor or lets the looper settle. The static helpers read adapter contents or find views
 * inside pager fragments. They are shared by the tests, and follow and grid rely on the screen
 * already having been opened.
 */
package com.rendavan.activity.daily;

import static com.rendavan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavan.TestSupport;
import com.rendavan.activity.personal.MyFollowThemeActivity;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.entity.ThemeDetailEntity;
import com.rendavan.home.activity.R;
import com.rendavan.home.activity.RendaVanHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Themes (熊窝), their cards, following them, and browsing and searching them. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

	/**
	 * Walks every adapter position through getItemAtPosition. For a ListView this counts header
	 * and footer positions as well, so callers must expect items that are not cards.
	 */
	static List<Object> items(AdapterView<?> v) {
		List<Object> out = new ArrayList<Object>();
		for (int i = 0; i < v.getCount(); i++) {
			out.add(v.getItemAtPosition(i));
		}
		return out;
	}

	/**
	 * Casts every item to ThemeDetailEntity, so it fits only grids that hold nothing but themes;
	 * any other item throws ClassCastException.
	 */
	static List<String> titles(AdapterView<?> grid) {
		List<String> out = new ArrayList<String>();
		for (Object o : items(grid)) {
			out.add(((ThemeDetailEntity) o).getTitle());
		}
		return out;
	}

	/** The newest cards list of the 看帖 tab, loaded. */
	static ListView newestCards(RendaVanHomeActivity home) {
		// The tab click attaches the page fragment, and settle runs that work so the fragment
		// lookup below does not return null.
		home.findViewById(R.id.post).performClick();
		TestSupport.settle();
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this is
		// page 0 of find_show_page.
		final ListView list = (ListView) home.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.find_show_page + ":0").getView().findViewById(R.id.findcard_list);
		// More than three rows guarantees that positions 1 and 2 exist for the tests, which read
		// position 1 and scan from 1 up to count - 2.
		waitFor(() -> list.getCount() > 3);
		return list;
	}

	/** The follow button in the theme's list header (theme_top_layout). */
	static View follow(ThemeActivity theme) {
		ListView list = (ListView) theme.findViewById(R.id.theme_reply_list);
		// Inflates the header at position 0 afresh, because convertView is null, so the view
		// always reflects the current follow state. Callers re-fetch it after each change instead
		// of holding one instance.
		return list.getAdapter().getView(0, null, list).findViewById(R.id.collection_theme);
	}

	/** The grid of the SearchThemeActivity page at the index. */
	static GridView grid(FragmentActivity screen, int index) {
		// The pager creates a page's fragment only after its tab is selected; settling first keeps
		// findFragmentByTag from returning null.
		TestSupport.settle();
		return (GridView) screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.theme_pager + ":" + index)
				.getView().findViewById(R.id.theme_gridview);
	}

	@Test
	public void aCardsThemeOpensWithItsCountsAndOnlyItsCards() {
		RendaVanHomeActivity home = TestSupport.startApp();
		ListView cards = newestCards(home);
		// Reads the item at position 1, the same row clicked next, so the expected theme id and
		// title come from the clicked card.
		CardDetailEntity card = (CardDetailEntity) cards.getItemAtPosition(1);
		cards.getAdapter().getView(1, null, cards).findViewById(R.id.theme_layout).performClick();
		ThemeActivity theme = TestSupport.next(home, ThemeActivity.class);
		// A missing extra reads as 0, which fails here unless the theme id really is 0.
		assertEquals(card.getTheme().getId(), theme.getIntent().getIntExtra("themeId", 0));
		final TextView count = (TextView) theme.findViewById(R.id.speak_total);
		// The post count label fills only once the theme's details arrive, so waiting on it means
		// the header has loaded.
		waitFor(() -> count.getText().length() > 0);
		final ListView list = (ListView) theme.findViewById(R.id.theme_reply_list);
		waitFor(() -> !items(list).isEmpty());
		// Only CardDetailEntity items are counted; header positions return other objects and are
		// skipped.
		int n = 0;
		for (Object o : items(list)) {
			if (o instanceof CardDetailEntity) {
				assertEquals(card.getTheme().getId(), ((CardDetailEntity) o).getTheme().getId());
				n++;
			}
		}
		// The label must match the cards actually loaded; four cards give "帖子 4". This holds only
		// while the whole theme fits in the first load.
		assertEquals("帖子 " + n, count.getText().toString());
		assertTrue(((TextView) theme.findViewById(R.id.account_total)).getText().toString().startsWith("熊宝 "));
		assertEquals(card.getTheme().getTitle(), ((TextView) theme.findViewById(R.id.theme_name)).getText().toString());
	}

	@Test
	public void followingAThemeNeedsALoginThenFollowsAndUnfollows() {
		RendaVanHomeActivity home = TestSupport.startApp();
		ListView cards = newestCards(home);
		cards.getAdapter().getView(1, null, cards).findViewById(R.id.theme_layout).performClick();
		ThemeActivity theme = TestSupport.next(home, ThemeActivity.class);
		// The user is logged out, so the tap must only show the login prompt toast.
		follow(theme).performClick();
		assertEquals("登录后才能关注熊窝哦", TestSupport.lastToast());

		home = TestSupport.startAppAs(TestSupport.USER1);
		ListView list = newestCards(home);
		// Finds the first card whose theme is not yet followed, so the follow tap starts from
		// "关注". The bound skips the last position. If every theme is followed, nothing is clicked
		// and no ThemeActivity opens.
		for (int i = 1; i < list.getCount() - 1; i++) {
			if (((CardDetailEntity) list.getItemAtPosition(i)).getTheme().getHasFollowed() == 0) {
				list.getAdapter().getView(i, null, list).findViewById(R.id.theme_layout).performClick();
				break;
			}
		}
		theme = TestSupport.next(home, ThemeActivity.class);
		final TextView state = (TextView) theme.findViewById(R.id.collection_text);
		// Waits for the details to load: the label reads "关注" only once the unfollowed state has
		// been applied.
		waitFor(() -> "关注".contentEquals(state.getText()));
		follow(theme).performClick();
		waitFor(() -> "已关注".contentEquals(state.getText()));
		// A fresh header view is built so its background shows the followed state. The shadow
		// reports the resource the drawable was created from.
		assertEquals(R.drawable.collection_theme_off, shadowOf(follow(theme).getBackground()).getCreatedFromResId());
		assertEquals("恭喜找到熊（zu）窝（zhi）", TestSupport.lastToast());
		// A second tap toggles the follow back and gives the unfollow toast, so USER1 ends with
		// the theme unfollowed again.
		follow(theme).performClick();
		waitFor(() -> "关注".contentEquals(state.getText()));
		assertEquals("知道你要远行，我们会想你的", TestSupport.lastToast());
	}

	@Test
	public void allThemesFromMyFollowedThemesOpenATheme() {
		RendaVanHomeActivity home = TestSupport.startAppAs(TestSupport.USER1);
		home.findViewById(R.id.my).performClick();
		// Settling lets the my tab build, so my_follow can be found.
		TestSupport.settle();
		home.findViewById(R.id.my_follow).performClick();
		MyFollowThemeActivity mine = TestSupport.next(home, MyFollowThemeActivity.class);
		mine.findViewById(R.id.more_theme).performClick();
		ALLThemeListActivity all = TestSupport.next(mine, ALLThemeListActivity.class);
		final GridView grid = (GridView) all.findViewById(R.id.theme_gridview);
		waitFor(() -> grid.getCount() == 6);
		grid.getAdapter().getView(2, null, grid).performClick();
		ThemeActivity theme = TestSupport.next(all, ThemeActivity.class);
		assertEquals("手游攻略", theme.getIntent().getStringExtra("themeName"));
	}

	@Test
	public void themesByCategoryAndMineOnlyWhenLoggedIn() {
		RendaVanHomeActivity home = TestSupport.startApp();
		// Logged out: there is no settle between these two clicks, and the search screen shows
		// four category tabs with no 我的熊窝.
		home.findViewById(R.id.post).performClick();
		home.findViewById(R.id.menu).performClick();
		SearchThemeActivity search = TestSupport.next(home, SearchThemeActivity.class);
		final ViewGroup tabs = (ViewGroup) search.findViewById(R.id.theme_type_layout);
		waitFor(() -> tabs.getChildCount() == 4);
		assertEquals("全部熊窝", ((TextView) tabs.getChildAt(0)).getText().toString());

		home = TestSupport.startAppAs(TestSupport.USER1);
		home.findViewById(R.id.post).performClick();
		home.findViewById(R.id.menu).performClick();
		search = TestSupport.next(home, SearchThemeActivity.class);
		final ViewGroup mineTabs = (ViewGroup) search.findViewById(R.id.theme_type_layout);
		// Logged in, a fifth tab for the user's own themes is appended at index 4.
		waitFor(() -> mineTabs.getChildCount() == 5);
		assertEquals("我的熊窝", ((TextView) mineTabs.getChildAt(4)).getText().toString());
		// A tab's index matches its pager position, so tab 2 shows page 2's grid.
		mineTabs.getChildAt(2).performClick();
		final GridView games = grid(search, 2);
		waitFor(() -> games.getCount() > 0);
		// Compares titles and their order exactly, as a list's toString.
		assertEquals("[手游攻略, 主机游戏]", titles(games).toString());
		mineTabs.getChildAt(4).performClick();
		final GridView followed = grid(search, 4);
		waitFor(() -> followed.getCount() > 0);
		// Every item on the mine page must be followed; an empty page never passes the wait above.
		for (Object o : items(followed)) {
			assertEquals(1, ((ThemeDetailEntity) o).getHasFollowed());
		}
	}

	@Test
	public void searchingThemesFindsByNameAndAnEmptyKeyIsNotSent() {
		RendaVanHomeActivity home = TestSupport.startApp();
		home.findViewById(R.id.post).performClick();
		home.findViewById(R.id.menu).performClick();
		SearchThemeActivity search = TestSupport.next(home, SearchThemeActivity.class);
		final GridView all = grid(search, 0);
		waitFor(() -> all.getCount() == 6);
		TextView key = (TextView) search.findViewById(R.id.search_edit);
		// A key of only spaces counts as empty: after the tap and settling, the grid still holds
		// all six themes, so no search result replaced them.
		key.setText("  ");
		search.findViewById(R.id.function).performClick();
		TestSupport.settle();
		assertEquals(6, all.getCount());

		key.setText("绘画");
		search.findViewById(R.id.function).performClick();
		// "绘画" matches exactly one theme, 同人绘画.
		waitFor(() -> all.getCount() == 1);
		assertEquals("[同人绘画]", titles(all).toString());
		// No search tap follows, so emptying the field by itself brings back all six themes.
		key.setText("");
		waitFor(() -> all.getCount() == 6);
	}
}
