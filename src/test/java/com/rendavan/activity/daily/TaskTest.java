/*
 * Drives the daily tab's hot list and task screens under Robolectric against the backend. daily
 * opens an entry, list waits for a data row, firstTask opens the first task's TaskDetailActivity,
 * and share taps an entry in the latest popup. The vote tests call the WebView's vote bridge,
 * which is the activity itself, as the page's script would. One request is sent with
 * HttpURLConnection directly, the way the script would send it.
 */
package com.rendavan.activity.daily;

import static com.rendavan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.rendavan.AccountSteps;
import com.rendavan.TestSupport;
import com.rendavan.activity.brooderbox.CardActionsTest;
import com.rendavan.activity.column.ClassDetailActivity;
import com.rendavan.activity.column.RendavanClassActivity;
import com.rendavan.activity.login.LoginActivity;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.entity.TaskEntity;
import com.rendavan.home.activity.R;
import com.rendavan.home.activity.RendaVanHomeActivity;
import com.rendavan.util.MethodUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** The daily tab's hot list and tasks: their pages, voting, collecting and sharing. */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {

	/**
	 * Taps the daily tab and then the entry, and returns the screen that opened.
	 */
	static <T extends Activity> T daily(RendaVanHomeActivity home, int entry, Class<T> screen) {
		home.findViewById(R.id.daily).performClick();
		home.findViewById(entry).performClick();
		return TestSupport.next(home, screen);
	}

	static ListView list(Activity screen) {
		final ListView list = (ListView) screen.findViewById(R.id.task_list);
		waitFor(() -> list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		return list;
	}

	/** The task page of the first task (the running vote), opened from the task list. */
	static TaskDetailActivity firstTask(RendaVanHomeActivity home) {
		TaskActivity tasks = daily(home, R.id.daily_task, TaskActivity.class);
		ListView list = list(tasks);
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).performClick();
		return TestSupport.next(tasks, TaskDetailActivity.class);
	}

	/** Taps an entry of the share popup the screen just showed (5 is 复制链接). */
	static void share(int entry) {
		// Takes the latest popup window from the application shadow, so it must run after the tap
		// that showed the popup. entry is a child index within share_layout.
		ViewGroup entries = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.share_layout);
		entries.getChildAt(entry).performClick();
	}

	@Test
	public void moreHotCardsListsCardsByLikesAndComments() {
		MoreHotCardActivity hot = daily(TestSupport.startApp(), R.id.daily_hot_card, MoreHotCardActivity.class);
		ListView list = list(hot);
		int last = Integer.MAX_VALUE;
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof CardDetailEntity) {
				CardDetailEntity c = (CardDetailEntity) list.getItemAtPosition(i);
				// The score is likes times 2 plus comments and must never rise down the list; only
				// CardDetailEntity rows count.
				assertTrue("not by likes and comments", c.getPraiseCount() * 2 + c.getCommentCount() <= last);
				last = c.getPraiseCount() * 2 + c.getCommentCount();
			}
		}
		// back from another screen, a pull to refresh loads the list anew
		InstrumentationRegistry.getInstrumentation().callActivityOnRestart(hot);
		InstrumentationRegistry.getInstrumentation().callActivityOnStart(hot);
		// Keeps the first data row's object by reference. A refresh that loads the list anew puts
		// a different object there, even for the same card.
		Object first = list.getItemAtPosition(list.getHeaderViewsCount());
		hot.onRefresh();
		waitFor(() -> list.getItemAtPosition(list.getHeaderViewsCount()) != first);
	}

	@Test
	public void theTaskListOpensATasksPage() {
		TaskActivity tasks = daily(TestSupport.startApp(), R.id.daily_task, TaskActivity.class);
		ListView list = list(tasks);
		int row = list.getHeaderViewsCount();
		TaskEntity task = (TaskEntity) list.getItemAtPosition(row);
		assertEquals("最受欢迎的熊窝", ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.task_title))
				.getText().toString());
		list.getAdapter().getView(row, null, list).performClick();
		TaskDetailActivity detail = TestSupport.next(tasks, TaskDetailActivity.class);
		// The page is opened with the task's id and with type 1.
		assertEquals(task.getId(), detail.getIntent().getIntExtra("id", 0));
		assertEquals(1, detail.getIntent().getIntExtra("type", 0));
		assertEquals("任务详情", ((TextView) detail.findViewById(R.id.rendavan_header_name)).getText().toString());
		// Logged out, the vote page url holds only the task id.
		assertEquals(TestSupport.server() + "/am-v30/api/goGetVoteInfo/" + task.getId(),
				shadowOf((WebView) detail.findViewById(R.id.task_web)).getLastLoadedUrl());
	}

	@Test
	public void theVotePageGetsDeviceAndTokenAndAVoteEarnsExp() throws Exception {
		// Seeded user 3 may vote, so freeze is false; user 4 later sees freeze as true.
		TaskDetailActivity detail = firstTask(TestSupport.startAppAs("13800000003"));
		WebView web = (WebView) detail.findViewById(R.id.task_web);
		TaskDetailActivity page = (TaskDetailActivity) shadowOf(web).getJavascriptInterface("vote");
		// vote returns the device string, and the page url then ends with that string and the
		// token.
		String device = page.vote("1");
		String token = MethodUtil.user.getToken();
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(TestSupport.server() + "/am-v30/api/goGetVoteInfo/1/" + device + "/" + token, url);
		assertEquals("false", page.getFreeze());

		// What the page's script does with them: vote for an entry, then hand the EXP to the app.
		HttpURLConnection vote = (HttpURLConnection) new URL(TestSupport.server() + "/am-v30/api/VoteItem/302/" + device + "/"
				+ token).openConnection();
		// The \A delimiter makes the whole answer a single token, which must report a successful
		// vote.
		try (Scanner answer = new Scanner(vote.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			assertTrue(answer.next().contains("投票成功"));
		}
		// addVoteIntegral awards the EXP, which shows as a toast of 10.
		page.addVoteIntegral();
		waitFor(() -> "EXP +10".equals(TestSupport.lastToast()));

		detail = firstTask(TestSupport.startAppAs("13800000004"));
		page = (TaskDetailActivity) shadowOf((WebView) detail.findViewById(R.id.task_web)).getJavascriptInterface("vote");
		assertEquals("true", page.getFreeze());
	}

	@Test
	public void aLoginFromTheVotePageReloadsItWithDeviceAndTokenAndOtherSitesOpenOutside() {
		TaskDetailActivity detail = firstTask(TestSupport.startApp());
		WebView web = (WebView) detail.findViewById(R.id.task_web);
		TaskDetailActivity page = (TaskDetailActivity) shadowOf(web).getJavascriptInterface("vote");
		// enterLogin starts the login screen; the intent that started it is kept for back.
		page.enterLogin();
		Intent toLogin = CardActionsTest.started(detail);
		LoginActivity login = TestSupport.next(detail, LoginActivity.class);
		((TextView) login.findViewById(R.id.account_edit)).setText("13800000003");
		((TextView) login.findViewById(R.id.password_edit)).setText(TestSupport.PASSWORD);
		login.findViewById(R.id.login).performClick();
		waitFor(() -> login.isFinishing());
		// Returning from the login reloads the vote page with device and token.
		CardActionsTest.back(detail, toLogin, login);
		assertEquals(TestSupport.server() + "/am-v30/api/goGetVoteInfo/1/" + page.vote("1") + "/" + MethodUtil.user.getToken(),
				shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Urls on the app's server stay in the WebView (false); any other site is handed off
		// (true) as an ACTION_VIEW intent.
		assertFalse(client.shouldOverrideUrlLoading(web, TestSupport.server() + "/am-v30/api/goGetVoteInfo/2"));
		assertTrue(client.shouldOverrideUrlLoading(web, "http://elsewhere.example/page"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(detail).getNextStartedActivity().getAction());
	}

	@Test
	public void collectingATaskNeedsALoginThenCollectsAndUncollects() {
		TaskActivity tasks = daily(TestSupport.startApp(), R.id.daily_task, TaskActivity.class);
		ListView list = list(tasks);
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.task_collection).performClick();
		// Logged out, the row's collect button gives a login-required toast.
		assertEquals("登录后才能收藏哦", TestSupport.lastToast());

		TaskDetailActivity detail = firstTask(TestSupport.startAppAs("13800000003"));
		final TextView state = (TextView) detail.findViewById(R.id.collection_text);
		// Taps function_layout before the collect button.
		detail.findViewById(R.id.function_layout).performClick();
		detail.findViewById(R.id.task_collection).performClick();
		// Collecting switches the label to the cancel text with a success toast; a second tap
		// switches it back.
		waitFor(() -> "取消收藏".contentEquals(state.getText()));
		assertEquals("收藏成功", TestSupport.lastToast());
		detail.findViewById(R.id.task_collection).performClick();
		waitFor(() -> "收藏".contentEquals(state.getText()));
		assertEquals("已取消收藏", TestSupport.lastToast());

		// Two tasks collected in the list before the first answer lands: both rows show it.
		list = list(daily(TestSupport.startAppAs(AccountSteps.newAccount()), R.id.daily_task, TaskActivity.class));
		View first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		View second = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
		first.findViewById(R.id.task_collection).performClick();
		second.findViewById(R.id.task_collection).performClick();
		TextView secondState = (TextView) second.findViewById(R.id.task_collection_text);
		// Waits for the second row's answer, settles the rest, then checks that the first row kept
		// its collected state.
		waitFor(() -> "取消收藏".contentEquals(secondState.getText()));
		TestSupport.settle();
		assertEquals("取消收藏", ((TextView) first.findViewById(R.id.task_collection_text)).getText().toString());
	}

	@Test
	public void aTaskAndAClassShareTheirLinks() {
		RendaVanHomeActivity home = TestSupport.startApp();
		TaskDetailActivity task = firstTask(home);
		task.findViewById(R.id.task_share).performClick();
		// Entry 5 copies the link; the clipboard must hold the task's share url for id 1.
		share(5);
		assertEquals("复制成功", TestSupport.lastToast());
		ClipboardManager clipboard = (ClipboardManager) task.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://app.example/am-v30/api/shareVoteInfo/1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		RendavanClassActivity classes = daily(home, R.id.daily_class, RendavanClassActivity.class);
		ListView list = list(classes);
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).performClick();
		ClassDetailActivity detail = TestSupport.next(classes, ClassDetailActivity.class);
		detail.findViewById(R.id.class_share).performClick();
		share(5);
		// The class shares its own share url through the same popup entry.
		assertEquals("http://app.example/am-v30/api/shareClassInfo/1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
