/*
 * Exercises SearchActivity, reached from the 看帖 tab. search types a key and taps the search
 * button, results reads the first page of the results pager by its fragment tag, and history reads
 * the history list, whose last row is its footer. History checks go against DBManager.querySearch
 * as well as the list, so both what is shown and what is stored are tested.
 */
package com.rendavan.activity.daily;

import static com.rendavan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavan.TestSupport;
import com.rendavan.db.DBManager;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.home.activity.R;
import com.rendavan.home.activity.RendaVanHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Searching cards, users and themes, and the search history. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	static SearchActivity open() {
		RendaVanHomeActivity home = TestSupport.startApp();
		home.findViewById(R.id.post).performClick();
		home.findViewById(R.id.search_layout).performClick();
		return TestSupport.next(home, SearchActivity.class);
	}

	static void search(SearchActivity screen, String key) {
		((TextView) screen.findViewById(R.id.search_edit)).setText(key);
		screen.findViewById(R.id.search_layout).performClick();
	}

	static View results(SearchActivity screen) {
		// Page 0 of the search pager, found by FragmentPagerAdapter's tag, holds the cards, users
		// and themes.
		return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.search_page + ":0").getView();
	}

	static List<String> cardTitles(View results) {
		ListView list = (ListView) results.findViewById(R.id.search_list);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof CardDetailEntity) {
				out.add(((CardDetailEntity) list.getItemAtPosition(i)).getTitle());
			}
		}
		return out;
	}

	/** The history rows, then its footer (search_down). */
	static ListView history(SearchActivity screen) {
		return (ListView) screen.findViewById(R.id.search_history_list);
	}

	static View row(ListView history, int i) {
		return history.getAdapter().getView(i, null, history);
	}

	@Test
	public void searchShowsMatchingCardsUsersAndThemes() {
		SearchActivity screen = open();
		search(screen, "萌");
		final View results = results(screen);
		waitFor(() -> cardTitles(results).contains("萌宠夏日活动：晒出你的夏天"));
		ViewGroup users = (ViewGroup) results.findViewById(R.id.user_avatar_layout);
		assertTrue(users.getChildCount() > 0);
		// The user count label must match the number of avatars shown.
		assertEquals("相关用户 " + users.getChildCount() + " 个",
				((TextView) results.findViewById(R.id.account_total)).getText().toString());
		ViewGroup themes = (ViewGroup) results.findViewById(R.id.theme_list);
		assertEquals("萌宠日常", ((TextView) themes.getChildAt(0).findViewById(R.id.follow_name)).getText().toString());
		themes.getChildAt(0).performClick();
		assertEquals("萌宠日常", TestSupport.next(screen, ThemeActivity.class).getIntent().getStringExtra("themeName"));

		// A key that matches nothing replaces the results with the not-found hint.
		search(screen, "没有这样的帖子zz");
		final TextView hint = (TextView) results.findViewById(R.id.hint_text);
		waitFor(() -> "未搜到您想要的结果...".contentEquals(hint.getText()));
	}

	@Test
	public void historyKeepsEachKeyOnceSearchesAgainAndIsDeleted() {
		SearchActivity screen = open();
		// A key of only spaces is not stored.
		search(screen, "  ");
		assertEquals(0, new DBManager(screen).querySearch().size());
		search(screen, "萌");
		search(screen, "熊");
		// Three searches with one key repeated store two keys, newest first: 萌, 熊, 萌 gives the
		// rows 萌 then 熊, and the footer makes the count 3.
		search(screen, "萌");
		((TextView) screen.findViewById(R.id.search_edit)).setText("");
		ListView history = history(screen);
		assertEquals(3, history.getCount());
		assertEquals("萌", ((TextView) row(history, 0).findViewById(R.id.search_child_text)).getText().toString());
		assertEquals("熊", ((TextView) row(history, 1).findViewById(R.id.search_child_text)).getText().toString());

		// Tapping a history row puts its key back in the box and searches it again.
		row(history, 1).performClick();
		assertEquals("熊", ((TextView) screen.findViewById(R.id.search_edit)).getText().toString());
		final View results = results(screen);
		waitFor(() -> cardTitles(results).contains("新画的熊本熊"));

		// Deleting row 0 removes 萌 from storage and leaves [熊].
		row(history, 0).findViewById(R.id.delete_text).performClick();
		assertEquals("[熊]", new DBManager(screen).querySearch().toString());
		// The footer is the last row; after clearing, its text switches to the empty-history
		// message.
		TextView all = (TextView) row(history, history.getCount() - 1).findViewById(R.id.delete_all_text);
		assertEquals("清除历史记录", all.getText().toString());
		all.performClick();
		assertEquals(0, new DBManager(screen).querySearch().size());
		assertEquals("暂无历史记录", all.getText().toString());
	}
}
