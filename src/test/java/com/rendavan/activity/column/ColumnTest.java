/*
 * Walks the daily tab's column screens under Robolectric. daily opens an entry from the home
 * screen, list waits for the shared task_list to hold a data row, and refreshFails checks that a
 * screen recovers from a pull made while the server cannot be reached. The class tests call
 * ClassDetailActivity's JavaScript bridge through the WebView shadow, as the page's script would.
 * They then check the url loaded, the toasts and the screens started.
 */
package com.rendavan.activity.column;

import static com.rendavan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavan.AccountSteps;
import com.rendavan.TestSupport;
import com.rendavan.activity.brooderbox.CardActionsTest;
import com.rendavan.activity.brooderbox.CardDetailActivity;
import com.rendavan.activity.brooderbox.CommentActivity;
import com.rendavan.activity.login.LoginActivity;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.home.activity.R;
import com.rendavan.home.activity.RendaVanHomeActivity;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.HeaderView;
import com.rendavan.widget.PulltoRefreshListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The daily tab's columns: brain-hole specials, campaigns and classes, and a comment in a class. */
@RunWith(RobolectricTestRunner.class)
public class ColumnTest {

	/** Opens a daily-tab entry from the start. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T daily(int entry, Class<T> screen) {
		// Starts the app logged out. The other overload takes a home screen already started, such
		// as one that is logged in.
		return daily(TestSupport.startApp(), entry, screen);
	}

	static <T extends Activity> T daily(RendaVanHomeActivity home, int entry, Class<T> screen) {
		home.findViewById(R.id.daily).performClick();
		home.findViewById(entry).performClick();
		return TestSupport.next(home, screen);
	}

	static ListView list(Activity screen) {
		final ListView list = (ListView) screen.findViewById(R.id.task_list);
		// Waits until the count exceeds headers plus footers, which means at least one data row
		// has loaded.
		waitFor(() -> list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		return list;
	}

	/** A pull to refresh while the server can't be reached: the refresh header closes again. */
	static void refreshFails(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.task_list);
		// Position 0 of the adapter is taken as the pull-to-refresh header.
		HeaderView header = (HeaderView) list.getAdapter().getView(0, null, list);
		// Lets pending main-looper work run for a second before the header is forced into the
		// refreshing state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		header.setHeaderState(HeaderView.STATE_REFRESHING);
		// Points the app at a local port where nothing answers.
		System.setProperty("rendavan.server", "http://127.0.0.1:1");
		try {
			((PulltoRefreshListener) screen).onRefresh();
			// Each poll advances the main looper a second, so the failed request's callback can
			// close the header.
			waitFor(() -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return header.getCurrentState() != HeaderView.STATE_REFRESHING;
			});
		} finally {
			// Sits in finally, so it runs even when the wait fails.
			TestSupport.server();
		}
	}

	@Test
	public void aBrainHoleSpecialListsItsCards() {
		BrainHoleActivity specials = daily(R.id.daily_brain_hole, BrainHoleActivity.class);
		ListView list = list(specials);
		// Exactly 2 specials besides the header and footer rows.
		assertEquals(2, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).performClick();
		SpecialDetailsActivity special = TestSupport.next(specials, SpecialDetailsActivity.class);
		final TextView title = (TextView) special.findViewById(R.id.special_title);
		waitFor(() -> title.getText().length() > 0);
		assertEquals("脑洞专题：如果动物会说话", title.getText().toString());
		final ListView cards = (ListView) special.findViewById(R.id.task_list);
		waitFor(() -> cards.getCount() > cards.getHeaderViewsCount() + cards.getFooterViewsCount());
		// Titles go into a set, so the order of the cards does not matter.
		Set<String> titles = new HashSet<String>();
		for (int i = 0; i < cards.getCount(); i++) {
			if (cards.getItemAtPosition(i) instanceof CardDetailEntity) {
				titles.add(((CardDetailEntity) cards.getItemAtPosition(i)).getTitle());
			}
		}
		assertEquals(new HashSet<String>(Arrays.asList("我家猫咪又胖了", "周末做了蛋糕")), titles);
		refreshFails(special);
	}

	@Test
	public void aCampaignOpensItsCard() {
		CampaignActivity campaigns = daily(R.id.daily_campaign, CampaignActivity.class);
		ListView list = list(campaigns);
		int row = list.getHeaderViewsCount();
		assertEquals("【夏日活动】", ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.campaign_type))
				.getText().toString());
		list.getAdapter().getView(row, null, list).performClick();
		CardDetailActivity card = TestSupport.next(campaigns, CardDetailActivity.class);
		// The campaign row opens its card through the cardId extra.
		assertEquals(106, card.getIntent().getIntExtra("cardId", 0));
		refreshFails(campaigns);
	}

	@Test
	public void aClassOpensItsPageWhoseBridgeAnswers() {
		RendavanClassActivity classes = daily(R.id.daily_class, RendavanClassActivity.class);
		ListView list = list(classes);
		int row = list.getHeaderViewsCount();
		assertEquals("课堂：新手入门", ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.class_title))
				.getText().toString());
		list.getAdapter().getView(row, null, list).performClick();
		ClassDetailActivity detail = TestSupport.next(classes, ClassDetailActivity.class);
		WebView web = (WebView) detail.findViewById(R.id.class_web);
		// Logged out, the class page url carries no token; the logged-in url in the next test has
		// one appended.
		assertEquals(TestSupport.server() + "/am-v30/api/goGetMoehotClassInfo/1", shadowOf(web).getLastLoadedUrl());
		// The bridge object registered as rendavan is the activity itself.
		ClassDetailActivity page = (ClassDetailActivity) shadowOf(web).getJavascriptInterface("rendavan");
		// showPrompt shows a toast; comment while logged out opens the login screen with
		// shop_login set to the string true.
		page.showPrompt("1");
		assertEquals("阿里嘎多", TestSupport.lastToast());
		page.comment("0", "0");
		assertEquals("true", TestSupport.next(detail, LoginActivity.class).getIntent().getStringExtra("shop_login"));
	}

	@Test
	public void aCommentInAClassIsSent() {
		RendavanClassActivity classes = daily(TestSupport.startAppAs(TestSupport.USER1), R.id.daily_class,
				RendavanClassActivity.class);
		ListView list = list(classes);
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).performClick();
		ClassDetailActivity detail = TestSupport.next(classes, ClassDetailActivity.class);
		WebView web = (WebView) detail.findViewById(R.id.class_web);
		// Logged in, the token is appended to the class page's path.
		String page = "goGetMoehotClassInfo/1/" + MethodUtil.user.getToken();
		assertEquals(TestSupport.server() + "/am-v30/api/" + page, shadowOf(web).getLastLoadedUrl());
		// the class page's comment button calls the page's "rendavan" object
		((ClassDetailActivity) shadowOf(web).getJavascriptInterface("rendavan")).comment("", "");
		// Keeps the intent that started the comment screen; back later takes it along with the
		// finished screen.
		Intent toComment = CardActionsTest.started(detail);
		CommentActivity comment = TestSupport.next(detail, CommentActivity.class);
		// The comment is tied to class 1 through the classId extra.
		assertEquals(1, comment.getIntent().getIntExtra("classId", 0));
		((EditText) comment.findViewById(R.id.comment_edit)).setText("课堂评论" + System.nanoTime());
		comment.findViewById(R.id.function_layout).performClick();
		waitFor(() -> comment.isFinishing());
		assertEquals("评论成功", TestSupport.lastToast());
		// back on the class page, the app asks the page to reload its comments
		CardActionsTest.back(detail, toComment, comment);
		assertEquals("javascript:isReplyFinish('1')", shadowOf(web).getLastLoadedUrl());
		// Fetches the page as the server sends it and checks that it defines the function the app
		// just called.
		assertTrue(AccountSteps.api(page, null).contains("function isReplyFinish("));
	}
}
