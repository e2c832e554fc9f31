/*
 * Robolectric tests that seed a fresh account through direct server API calls, open one of the
 * person centre's list screens from its entry, and wait for the list's rows before driving
 * selection, deletion, uncollecting, unfollowing, paging and refresh after a failed load. open and
 * openOffline start every test, rows and row read the list through its adapter, and confirmDelete
 * finishes every delete flow; publish is also used by PersonCenterTest. Failure is produced by
 * pointing the rendavan.server system property at a port with no listener, and each test restores
 * it with TestSupport.server() or a saved value before expecting data. The static unread counters
 * in MethodUtil are shared by all tests, so they are reset after each one.
 */
package com.rendavan.activity.personal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavan.AccountSteps;
import com.rendavan.TestSupport;
import com.rendavan.activity.login.LoginActivity;
import com.rendavan.home.activity.R;
import com.rendavan.home.activity.RendaVanHomeActivity;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.PulltoRefreshListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The lists the person centre opens (my posts, collections, comments, messages, follows, tasks). */
@RunWith(RobolectricTestRunner.class)
public class MyListsTest {

	/** The unread counters are the app's static state; they are left as a fresh start has them. */
	@After
	public void clearUnreadCounts() {
		MethodUtil.unReadMessage = 0;
		MethodUtil.unLetter = 0;
	}

	/** Starts the app as the account and opens the person centre's entry with that id. */
	static <T extends Activity> T open(String account, int entry, Class<T> screen) {
		RendaVanHomeActivity home = TestSupport.startAppAs(account);
		// The click starts the screen from home, and TestSupport.next is handed home and the
		// screen class to get that started activity, so the entry id and the screen class must
		// belong together.
		PersonCenterTest.my(home).findViewById(entry).performClick();
		return TestSupport.next(home, screen);
	}

	/** Points the app at a port where no server answers, so its requests fail as offline; TestSupport.server() ends it. */
	static void offline() {
		System.setProperty("rendavan.server", "http://127.0.0.1:1");
	}

	/** Like open, with the screen's first load failing. */
	static <T extends Activity> T openOffline(String account, int entry, Class<T> screen) {
		RendaVanHomeActivity home = TestSupport.startAppAs(account);
		// The person centre view is fetched before going offline so the home screen's own loads
		// still reach the server; only requests made from the entry click onward fail.
		View my = PersonCenterTest.my(home);
		offline();
		my.findViewById(entry).performClick();
		return TestSupport.next(home, screen);
	}

	/** The rows of a list, without its header and footer views. */
	static ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// ListView wraps its adapter in a HeaderViewListAdapter once header or footer views are
		// added, so unwrapping keeps getCount to data rows: three posts under a pull footer count
		// 3, not 4.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** The view the list shows for a row. */
	static View row(ListView list, int position) {
		// Pending work is run first, then the list is measured and laid out at a fixed 720 by 4000
		// so child views exist to be found.
		TestSupport.settle();
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 4000);
		// Child index is header count plus position minus the first visible position; with one
		// header, nothing scrolled and position 0 this is child 1. A row outside the laid-out
		// range gives null.
		return list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Confirms the delete dialog the screen opened. */
	static void confirmDelete() {
		// Uses the latest dialog, so it must follow directly after the tap that opened the delete
		// dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_yes_view).performClick();
	}

	/**
	 * Builds one "key":"value" pair with no escaping, so keys and values must hold no quotes or
	 * backslashes.
	 */
	static String json(String key, String value) {
		return "\"" + key + "\":\"" + value + "\"";
	}

	static int publish(String token, String title) {
		String answer = AccountSteps.api("PublishTopic/" + token, "{\"request\":{" + json("title", title) + "," + json("content", "内容") + ","
				+ json("themeId", "1") + "}}");
		// (?s) lets the pattern cross line breaks and the lazy prefix stops at the first "id":
		// field, so an answer like {"id":42,"title":...} becomes "42" and then 42; without a match
		// replaceAll returns the whole answer and parseInt throws.
		return Integer.parseInt(answer.replaceAll("(?s).*?\"id\":(\\d+).*", "$1"));
	}

	static void comment(String token, int topic, String text) {
		// The topic id goes as a quoted string like every other field.
		AccountSteps.api("CommentTopic/" + token, "{\"request\":{" + json("topicId", "" + topic) + "," + json("replyUserId", "0") + ","
				+ json("replyCommentId", "0") + "," + json("content", text) + "}}");
	}

	@Test
	public void myPostsListAndDeleteThem() {
		String me = AccountSteps.newAccount();
		String token = AccountSteps.token(me);
		// This first post is sent by hand with empty content, so the list holds a post whose
		// content view shows nothing; its id is not needed.
		AccountSteps.api("PublishTopic/" + token, "{\"request\":{" + json("title", "只有标题") + "," + json("content", "") + "," + json("themeId", "1") + "}}");
		publish(token, "第二张帖");
		publish(token, "我的第一张帖");
		MyReleasedActivity posts = open(me, R.id.my_cards, MyReleasedActivity.class);
		ListView list = (ListView) posts.findViewById(R.id.released_list);
		TestSupport.waitFor(() -> rows(list).getCount() == 3);
		// The newest post, published last, is expected as row 0.
		assertEquals("我的第一张帖", text(row(list, 0), R.id.card_title));
		// Enters the selection mode that the row taps and the delete button act on.
		posts.findViewById(R.id.function_layout).performClick();
		View top = row(list, 0);
		top.performClick();
		// Scrolled down, the list hands the selected row's view to the post without content; a tap selects that post too.
		View reused = rows(list).getView(2, top, list);
		assertEquals("", text(reused, R.id.card_content));
		reused.performClick();
		posts.findViewById(R.id.delete).performClick();
		confirmDelete();
		// Two posts were selected, the top one and the one without content, so three rows become
		// one.
		TestSupport.waitFor(() -> rows(list).getCount() == 1);
		deleteAll(posts, list);
	}

	@Test
	public void deletingAfterASecondPageShowsTheFirstPageAgain() {
		String me = AccountSteps.newAccount();
		// Eleven posts are one more than the first page shows, as the wait for 10 rows and then 11
		// after onLoadMore expects.
		for (int i = 0; i < 11; i++) {
			publish(AccountSteps.token(me), "帖" + i);
		}
		MyReleasedActivity posts = open(me, R.id.my_cards, MyReleasedActivity.class);
		ListView list = (ListView) posts.findViewById(R.id.released_list);
		TestSupport.waitFor(() -> rows(list).getCount() == 10);
		posts.onLoadMore();
		TestSupport.waitFor(() -> rows(list).getCount() == 11);
		posts.findViewById(R.id.function_layout).performClick();
		row(list, 0).performClick();
		posts.findViewById(R.id.delete).performClick();
		confirmDelete();
		// After the delete the list is expected to hold 10 rows, the remaining ten posts.
		TestSupport.waitFor(() -> rows(list).getCount() == 10);
		// the newest list of other tests shows the seeded cards on its first page again
		deleteAll(posts, list);
	}

	private static void deleteAll(MyReleasedActivity posts, ListView list) {
		posts.findViewById(R.id.function_layout).performClick();
		// Select-all then delete, so whatever the list holds goes in one request.
		posts.findViewById(R.id.all_select).performClick();
		posts.findViewById(R.id.delete).performClick();
		confirmDelete();
		TestSupport.waitFor(() -> rows(list).getCount() == 0);
	}

	@Test
	public void myCollectionsListCardsAndTasksAndUncollect() {
		String me = AccountSteps.newAccount();
		String token = AccountSteps.token(me);
		// Two topics and one vote are collected; the topics fill released_list and the vote fills
		// task_list.
		AccountSteps.api("CollectTopic/102/1/" + token, null);
		AccountSteps.api("CollectTopic/101/1/" + token, null);
		AccountSteps.api("CollectVote/1/1/" + token, null);
		MyCollectionActivity collection = open(me, R.id.my_collection, MyCollectionActivity.class);
		ListView cards = (ListView) collection.findViewById(R.id.released_list);
		TestSupport.waitFor(() -> rows(cards).getCount() == 2);
		assertEquals("本季新番推荐", text(row(cards, 0), R.id.card_title));
		// Both uncollected before the first answer lands.
		View second = row(cards, 1);
		row(cards, 0).findViewById(R.id.card_collection).performClick();
		second.findViewById(R.id.card_collection).performClick();
		TestSupport.waitFor(() -> rows(cards).getCount() == 0);
		// The toast is read after both removals have emptied the list.
		assertEquals("已取消收藏", TestSupport.lastToast());

		// Switching to the task tab shows task_list, which is looked up only after this tap.
		collection.findViewById(R.id.task).performClick();
		ListView tasks = (ListView) collection.findViewById(R.id.task_list);
		TestSupport.waitFor(() -> rows(tasks).getCount() == 1);
		assertEquals("最受欢迎的熊窝", text(row(tasks, 0), R.id.task_title));
	}

	@Test
	public void collectionsRefreshAfterAFailedLoad() {
		String me = AccountSteps.newAccount();
		String token = AccountSteps.token(me);
		AccountSteps.api("CollectTopic/101/1/" + token, null);
		AccountSteps.api("CollectVote/1/1/" + token, null);
		MyCollectionActivity collection = openOffline(me, R.id.my_collection, MyCollectionActivity.class);
		// The task tab is opened while still offline so both tabs make a failed first load; settle
		// lets those failures finish before the server is restored.
		collection.findViewById(R.id.task).performClick();
		TestSupport.settle();
		TestSupport.server();
		// Every fragment the activity holds is cast to PulltoRefreshListener, so a fragment that
		// doesn't implement it would throw here.
		for (Fragment tab : collection.getSupportFragmentManager().getFragments()) {
			((PulltoRefreshListener) tab).onRefresh();
		}
		ListView cards = (ListView) collection.findViewById(R.id.released_list);
		ListView tasks = (ListView) collection.findViewById(R.id.task_list);
		TestSupport.waitFor(() -> rows(cards).getCount() == 1 && rows(tasks).getCount() == 1);
	}

	@Test
	public void myCommentsListAndDeleteThem() {
		String me = AccountSteps.newAccount();
		comment(AccountSteps.token(me), 101, "我的评论");
		MyCommentActivity comments = open(me, R.id.my_comment, MyCommentActivity.class);
		ListView list = (ListView) comments.findViewById(R.id.message_list);
		TestSupport.waitFor(() -> rows(list).getCount() == 1);
		// The row shows the comment behind a fixed prefix.
		assertEquals("评论 : 我的评论", text(row(list, 0), R.id.message_content));
		comments.findViewById(R.id.function_layout).performClick();
		comments.findViewById(R.id.all_select).performClick();
		comments.findViewById(R.id.delete).performClick();
		confirmDelete();
		TestSupport.waitFor(() -> rows(list).getCount() == 0);
	}

	@Test
	public void commentsOnMyPostsAreListedAndMarkedRead() {
		String me = AccountSteps.newAccount();
		int topic = publish(AccountSteps.token(me), "求评论");
		String other = AccountSteps.token(AccountSteps.newAccount());
		// Twenty-one comments come from a second account, more than the first page holds, so a
		// later scroll has a next page to fetch.
		for (int i = 0; i < 21; i++) {
			comment(other, topic, "写得好");
		}
		RendaVanHomeActivity home = TestSupport.startAppAs(me);
		View my = PersonCenterTest.my(home);
		// The badge on the person centre must be shown before opening the messages, so the later
		// wait for GONE proves the read marking.
		TestSupport.waitFor(() -> my.findViewById(R.id.about_my_comment_status_img).getVisibility() == View.VISIBLE);
		my.findViewById(R.id.about_my_comment).performClick();
		MyMessageActivity messages = TestSupport.next(home, MyMessageActivity.class);
		messages.findViewById(R.id.comment).performClick();
		ViewGroup pages = (ViewGroup) messages.findViewById(R.id.my_message_page);
		// listWithRows returns null until a tab's list has rows, so the wait polls until the
		// comment tab has loaded.
		TestSupport.waitFor(() -> listWithRows(pages) != null);
		assertEquals("评论 : 写得好", text(row(listWithRows(pages), 0), R.id.message_content));
		TestSupport.waitFor(() -> {
			// Each poll moves the main looper 600 ms ahead, so delayed main-thread work gets to
			// run before the badge is checked again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			return my.findViewById(R.id.about_my_comment_status_img).getVisibility() == View.GONE;
		});
		// the next page fails to load while the network is down, and loads on the next scroll
		ListView list = listWithRows(pages);
		String server = System.getProperty("rendavan.server");
		// The property is set directly rather than through offline() because the saved value is
		// put back afterwards instead of calling TestSupport.server().
		System.setProperty("rendavan.server", "http://127.0.0.1:1");
		scrollToEnd(list);
		TestSupport.waitFor(() -> "网络不给力，请检查网络".equals(footer(list)));
		System.setProperty("rendavan.server", server);
		scrollToEnd(list);
		// After the failed page the second scroll fetches again and all 21 comments are listed.
		TestSupport.waitFor(() -> rows(list).getCount() == 21);
		// signed out elsewhere while the list is shown, a reply asks for a login
		MethodUtil.user = null;
		row(list, 20).findViewById(R.id.reply_layout).performClick();
		// The reply tap starts LoginActivity rather than opening a reply.
		assertEquals(LoginActivity.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());
	}

	static String footer(ListView list) {
		// Reads the last position of the unwrapped-over adapter, which counts footers, so it
		// builds the footer view fresh with no view to reuse and returns its pull_text.
		return text(list.getAdapter().getView(list.getCount() - 1, null, list), R.id.pull_text);
	}

	static void scrollToEnd(ListView list) {
		// Selects the last position, then row lays the list out so the scroll takes effect before
		// the idle event is sent.
		list.setSelection(list.getCount() - 1);
		row(list, 0);
		// The idle scroll-state event on the registered listener is what asks for the next page.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The list of the tab that shows rows. */
	static ListView listWithRows(ViewGroup pages) {
		// Walks the pager's children and returns the first one whose message_list has rows, or
		// null when none has yet.
		for (int i = 0; i < pages.getChildCount(); i++) {
			ListView list = (ListView) pages.getChildAt(i).findViewById(R.id.message_list);
			if (list != null && rows(list).getCount() > 0) {
				return list;
			}
		}
		return null;
	}

	@Test
	public void systemMessagesListAndDeleteThem() {
		// In the person centre the function_layout entry opens the system message screen.
		MessageActivity messages = open(AccountSteps.newAccount(), R.id.function_layout, MessageActivity.class);
		ListView list = (ListView) messages.findViewById(R.id.message_list);
		TestSupport.waitFor(() -> rows(list).getCount() == 1);
		assertEquals("欢迎", text(row(list, 0), R.id.system_message_title));
		for (int i = 0; i < 20; i++) {
			// Twenty idle events each ask for more; with only the welcome message the footer ends
			// on its all-loaded text.
			shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
		assertEquals("已经全部加载完毕", footer(list));
		messages.findViewById(R.id.function_layout).performClick();
		messages.findViewById(R.id.all_select).performClick();
		// This screen's delete button has the id delete1, not delete.
		messages.findViewById(R.id.delete1).performClick();
		confirmDelete();
		TestSupport.waitFor(() -> rows(list).getCount() == 0);
	}

	@Test
	public void authorsIFollowAndUnfollowing() {
		String me = AccountSteps.newAccount();
		// The account follows users 2 and 3, giving two rows.
		AccountSteps.api("FollowUser_v2/2/1/" + AccountSteps.token(me), null);
		AccountSteps.api("FollowUser_v2/3/1/" + AccountSteps.token(me), null);
		MyFollowAuthorActivity authors = open(me, R.id.my_follow_author, MyFollowAuthorActivity.class);
		ListView list = (ListView) authors.findViewById(R.id.author_listview);
		TestSupport.waitFor(() -> rows(list).getCount() == 2);
		assertEquals("熊大", text(row(list, 0), R.id.follow_name));
		// Both row views are taken before either tap, as in the collection test.
		View first = row(list, 0);
		View second = row(list, 1);
		first.findViewById(R.id.follow_view).performClick();
		second.findViewById(R.id.follow_view).performClick();
		TestSupport.waitFor(() -> rows(list).getCount() == 0);
		assertEquals("就算爱淡了，也记得偶尔来看看我", TestSupport.lastToast());
	}

	@Test
	public void myFansAreListed() {
		String me = AccountSteps.newAccount();
		String fan = AccountSteps.newAccount();
		String fanToken = AccountSteps.token(fan);
		// The fan follows me by my numeric id, taken from my token.
		AccountSteps.api("FollowUser_v2/" + AccountSteps.id(AccountSteps.token(me)) + "/1/" + fanToken, null);
		MyFansActivity fans = open(me, R.id.my_fans, MyFansActivity.class);
		ListView list = (ListView) fans.findViewById(R.id.author_listview);
		TestSupport.waitFor(() -> rows(list).getCount() == 1);
		// A new account's name is expected to be the same prefix followed by its id.
		assertEquals("熊宝" + AccountSteps.id(fanToken), text(row(list, 0), R.id.follow_name));
	}

	@Test
	public void aFailedNextPageOfFansLoadsOnTheNextTry() {
		String me = AccountSteps.newAccount();
		int myId = AccountSteps.id(AccountSteps.token(me));
		// Sixteen fans, one more than the first page of 15 the first wait expects.
		for (int i = 0; i < 16; i++) {
			AccountSteps.api("FollowUser_v2/" + myId + "/1/" + AccountSteps.token(AccountSteps.newAccount()), null);
		}
		MyFansActivity fans = open(me, R.id.my_fans, MyFansActivity.class);
		ListView list = (ListView) fans.findViewById(R.id.author_listview);
		TestSupport.waitFor(() -> rows(list).getCount() == 15);
		offline();
		// This load fails offline; settle lets it finish before the server comes back, so the
		// second onLoadMore can still fetch the 16th fan.
		fans.onLoadMore();
		TestSupport.settle();
		TestSupport.server();
		fans.onLoadMore();
		TestSupport.waitFor(() -> rows(list).getCount() == 16);
	}

	@Test
	public void themesIFollowAndUnfollowing() {
		String me = AccountSteps.newAccount();
		AccountSteps.api("FollowTheme/1/1/" + AccountSteps.token(me), null);
		MyFollowThemeActivity themes = open(me, R.id.my_follow, MyFollowThemeActivity.class);
		ListView list = (ListView) themes.findViewById(R.id.my_theme_list);
		TestSupport.waitFor(() -> rows(list).getCount() == 1);
		assertEquals("新番讨论", text(row(list, 0), R.id.follow_name));
		row(list, 0).findViewById(R.id.follow_view).performClick();
		// The toast is waited for rather than the row count after the unfollow.
		TestSupport.waitFor(() -> "知道你要远行，我们会想你的".equals(TestSupport.lastToast()));
	}

	@Test
	public void tasksIJoinedAreListed() {
		String me = AccountSteps.newAccount();
		// Joining a vote item is what puts the task in the list.
		AccountSteps.api("VoteItem/301/device/" + AccountSteps.token(me), null);
		MyTaskActivity tasks = open(me, R.id.my_tast, MyTaskActivity.class);
		ListView list = (ListView) tasks.findViewById(R.id.my_task_listView);
		TestSupport.waitFor(() -> rows(list).getCount() == 1);
		assertEquals("最受欢迎的熊窝", text(row(list, 0), R.id.task_title));
	}

	@Test
	public void myTasksRefreshAfterAFailedLoad() {
		String me = AccountSteps.newAccount();
		AccountSteps.api("VoteItem/301/device/" + AccountSteps.token(me), null);
		MyTaskActivity tasks = openOffline(me, R.id.my_tast, MyTaskActivity.class);
		// hint_layout becomes visible when the offline first load has failed, which is waited for
		// before restoring the server.
		TestSupport.waitFor(() -> tasks.findViewById(R.id.hint_layout).getVisibility() == View.VISIBLE);
		TestSupport.server();
		tasks.onRefresh();
		TestSupport.waitFor(() -> rows((ListView) tasks.findViewById(R.id.my_task_listView)).getCount() == 1);
	}
}
