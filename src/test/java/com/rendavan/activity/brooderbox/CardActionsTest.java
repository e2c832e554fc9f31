/*
 * Robolectric tests that open a card's detail screen from the 看帖 tab against the stub backend.
 * They check what liking, collecting, commenting, replying, mentioning, reporting, sharing and
 * drafting do on screen. The static helpers chain: newestList waits for the card, open clicks its
 * row and waits for the detail screen. started, next and back play Android's part in switching
 * activities, with back delivering the result a finished screen set. The stub backend lives for
 * the whole JVM, so likes and reports can carry over between tests.
 */
package com.rendavan.activity.brooderbox;

import static com.rendavan.TestSupport.lastToast;
import static com.rendavan.TestSupport.next;
import static com.rendavan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavan.TestSupport;
import com.rendavan.adapter.CardAdapter;
import com.rendavan.home.activity.R;
import com.rendavan.home.activity.RendaVanHomeActivity;
import com.rendavan.widget.NoScrollViewPage;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.rendavan.activity.personal.DraftsActivity;
import com.rendavan.activity.post.Album;
import com.rendavan.activity.post.ImageGridActivity;
import com.rendavan.entity.CommentEntity;
import com.rendavan.entity.SigninStatus;
import com.rendavan.entity.UserEntity;
import com.rendavan.home.activity.WeiboActivity;
import com.rendavan.home.activity.wxapi.WXEntryActivity;
import com.rendavan.util.Bimp;
import com.rendavan.util.MethodUtil;

import com.google.gson.Gson;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What a user does with a card opened from the 看帖 tab. */
@RunWith(RobolectricTestRunner.class)
public class CardActionsTest {

	@After
	public void forgetPictures() throws Exception {
		// Runs after every test, including those that never install pictures.
		Album.forget();
	}

	/** The 看帖 tab's newest list, once it shows the card with this title. */
	public static ListView newestList(RendaVanHomeActivity home, String title) {
		home.findViewById(R.id.post).performClick();
		NoScrollViewPage pager = (NoScrollViewPage) home.findViewById(R.id.show_page);
		// Position 1 of the home pager holds the FindCardActivity fragment, whose own pager keeps
		// the newest list at position 0.
		FindCardActivity tab = (FindCardActivity) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1);
		android.support.v4.app.Fragment newest = ((android.support.v4.app.FragmentPagerAdapter) tab.getViewPager().getAdapter()).getItem(0);
		ListView list = (ListView) newest.getView().findViewById(R.id.findcard_list);
		// Waits for the card to load so callers can rely on row finding it.
		waitFor(() -> row(list, title) >= 0);
		return list;
	}

	public static CardAdapter cards(ListView list) {
		// The list carries header or footer views, so its adapter is a HeaderViewListAdapter
		// wrapping the CardAdapter.
		return (CardAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Gives the index in CardAdapter, not the ListView position, which headers shift; -1 when no
	 * card has the title.
	 */
	public static int row(ListView list, String title) {
		CardAdapter cards = cards(list);
		for (int i = 0; i < cards.getCount(); i++) {
			if (title.equals(cards.getItem(i).getTitle())) {
				return i;
			}
		}
		return -1;
	}

	/** Opens the card's detail screen from its row in the newest list. */
	public static CardDetailActivity open(RendaVanHomeActivity home, String title) {
		ListView list = newestList(home, title);
		// The click goes to a row view fresh from the adapter rather than through the ListView's
		// item click.
		cards(list).getView(row(list, title), null, list).performClick();
		CardDetailActivity detail = next(home, CardDetailActivity.class);
		// A filled title is taken as the sign that the card's data has arrived.
		waitFor(() -> ((TextView) detail.findViewById(R.id.post_card_title)).getText().length() > 0);
		return detail;
	}

	/** Brings back the screen that started a finished one, with its result if it asked for one (started), as Android does. */
	public static void back(Activity parent, Intent started, Activity child) {
		assertTrue(child.isFinishing());
		// Only restart and start are replayed. The result, read from what the child passed to
		// setResult, arrives after them.
		InstrumentationRegistry.getInstrumentation().callActivityOnRestart(parent);
		InstrumentationRegistry.getInstrumentation().callActivityOnStart(parent);
		if (started != null) {
			// started must be the very intent the parent sent, so receiveResult can match it to
			// the request that parent made.
			shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		}
		TestSupport.settle();
	}

	public static Intent started(Activity from) {
		// Peeks without consuming, so it must run before next takes the same intent off the queue.
		return shadowOf(from).peekNextStartedActivity();
	}

	public static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void likeAndUnlikeACard() {
		CardDetailActivity detail = open(TestSupport.startAppAs(TestSupport.USER1), "新手攻略整理");
		TextView count = (TextView) detail.findViewById(R.id.great_num);
		String before = count.getText().toString();
		detail.findViewById(R.id.great_view).performClick();
		// Either toast counts because the card's starting state is not fixed. The second click
		// must then change the toast and bring the count back.
		waitFor(() -> "阿里嘎多".equals(lastToast()) || "啊嘞？".equals(lastToast()));
		String first = lastToast();
		waitFor(() -> !before.equals(count.getText().toString()));
		detail.findViewById(R.id.great_view).performClick();
		waitFor(() -> !first.equals(lastToast()));
		waitFor(() -> before.equals(count.getText().toString()));
	}

	@Test
	public void aFrozenAccountCannotLike() {
		CardDetailActivity detail = open(TestSupport.startAppAs("13800000004"), "新手攻略整理");
		String before = ((TextView) detail.findViewById(R.id.great_num)).getText().toString();
		detail.findViewById(R.id.great_view).performClick();
		// Nothing should change, so the test settles for a fixed time rather than waiting for a
		// change that would only time out.
		TestSupport.settle();
		assertTrue(lastToast().startsWith("o(≧口≦)o已被萌热娘关进小黑屋"));
		assertEquals(before, ((TextView) detail.findViewById(R.id.great_num)).getText().toString());
	}

	@Test
	public void collectAndUncollectACard() {
		CardDetailActivity detail = open(TestSupport.startAppAs(TestSupport.USER1), "新手攻略整理");
		TextView label = (TextView) detail.findViewById(R.id.collection_text);
		String before = label.getText().toString();
		detail.findViewById(R.id.collection_layout).performClick();
		waitFor(() -> !before.equals(label.getText().toString()));
		// The label flips between 收藏 and 取消收藏, whichever it showed first.
		assertEquals("取消收藏".equals(before) ? "收藏" : "取消收藏", label.getText().toString());
		detail.findViewById(R.id.collection_layout).performClick();
		waitFor(() -> before.equals(label.getText().toString()));
	}

	@Test
	public void commentWithEmojiKaomojiAndAPicture() throws Exception {
		// path is the first of the two installed pictures; the check on Bimp below expects it to
		// be the one picked in the grid.
		String path = Album.install("Camera", 2).get(0);
		RendaVanHomeActivity home = TestSupport.startAppAs(TestSupport.USER1);
		CardDetailActivity detail = open(home, "新手攻略整理");
		TextView total = (TextView) detail.findViewById(R.id.comments_total);
		String before = total.getText().toString();
		detail.findViewById(R.id.comment_view).performClick();
		Intent toComment = started(detail);
		CommentActivity comment = next(detail, CommentActivity.class);
		EditText edit = (EditText) comment.findViewById(R.id.comment_edit);
		String text = "评论" + System.nanoTime();
		edit.setText(text);
		// The cursor goes to the end so the emoji and kaomoji are inserted after the typed text,
		// which the two asserts below check.
		edit.setSelection(edit.length());
		comment.findViewById(R.id.emoji_view).performClick();
		GridView faces = (GridView) ((ViewGroup) comment.findViewById(R.id.add_tool)).getChildAt(0);
		// performItemClick with a null view calls the grid's item listener for position 0
		// directly.
		faces.performItemClick(null, 0, 0);
		comment.findViewById(R.id.yan_view).performClick();
		GridView yans = (GridView) ((ViewGroup) comment.findViewById(R.id.add_yan)).getChildAt(0);
		yans.performItemClick(null, 0, 0);
		assertTrue(edit.getText().toString().startsWith(text + "["));
		assertTrue(edit.getText().length() > text.length() + 3);
		comment.findViewById(R.id.item_grida_image).performClick();
		// Taken before next consumes it, so back can return the grid's result to the comment
		// screen.
		Intent toGrid = started(comment);
		ImageGridActivity grid = next(comment, ImageGridActivity.class);
		GridView pictures = (GridView) grid.findViewById(R.id.gridview);
		// Position 1 is expected to hold the picture at path, as the assert on
		// Bimp.tempSelectBitmap checks after returning.
		View first = pictures.getAdapter().getView(1, null, pictures);
		first.findViewById(R.id.grid_select).performClick();
		grid.findViewById(R.id.function_layout).performClick();
		// back asserts that the grid screen finished after its function_layout click.
		back(comment, toGrid, grid);
		assertEquals(View.VISIBLE, comment.findViewById(R.id.pic_delete).getVisibility());
		assertEquals(path, Bimp.tempSelectBitmap.get(0).imagePath);
		// the app last saw its user at level one with no EXP: the EXP gained now shows a new level
		MethodUtil.user.setSigninStatus(new Gson().fromJson("{totalIntegral:0,memberLevel:{code:one,name:熊宝}}", SigninStatus.class));
		comment.findViewById(R.id.function_layout).performClick();
		waitFor(() -> comment.isFinishing());
		assertEquals("评论成功", lastToast());
		waitFor(() -> lastToast().startsWith("EXP +"));
		Intent upgrade = shadowOf(comment).getNextStartedActivity();
		assertEquals(UpgradeDialog.class.getName(), upgrade.getComponent().getClassName());
		// The level code handed to UpgradeDialog must equal the one MethodUtil.user holds at this
		// point.
		assertEquals(MethodUtil.user.getSigninStatus().getMemberLevel().getCode(), upgrade.getStringExtra("code"));
		back(detail, toComment, comment);
		// Returning to the detail screen with the comment's result must change the comment total.
		waitFor(() -> !before.equals(total.getText().toString()));
	}

	@Test
	public void anEmptyCommentIsNotSent() {
		CardDetailActivity detail = open(TestSupport.startAppAs(TestSupport.USER1), "新手攻略整理");
		detail.findViewById(R.id.comment_view).performClick();
		CommentActivity comment = next(detail, CommentActivity.class);
		// May be null; the assert below only checks that no new toast appeared.
		String toast = lastToast();
		comment.findViewById(R.id.function_layout).performClick();
		TestSupport.settle();
		assertFalse(comment.isFinishing());
		assertEquals(toast, lastToast());
	}

	@Test
	public void replyToAComment() {
		CardDetailActivity detail = open(TestSupport.startAppAs(TestSupport.USER1), "本季新番推荐");
		ListView list = (ListView) detail.findViewById(R.id.card_detail_list);
		waitFor(() -> list.getAdapter().getCount() > 2);
		View row = null;
		for (int i = 0; i < list.getAdapter().getCount() && row == null; i++) {
			Object item = list.getAdapter().getItem(i);
			// Only the comment with id 201 is wanted; if none loads, row stays null and the click
			// below throws.
			if (item instanceof CommentEntity && ((CommentEntity) item).getId() == 201) {
				row = list.getAdapter().getView(i, null, list);
			}
		}
		// Clicking a comment's text opens the comment screen in reply mode, as the header check
		// shows.
		row.findViewById(R.id.comments_context).performClick();
		CommentActivity reply = next(detail, CommentActivity.class);
		assertEquals("回复评论", ((TextView) reply.findViewById(R.id.rendavan_header_name)).getText().toString());
		((EditText) reply.findViewById(R.id.comment_edit)).setText("回复" + System.nanoTime());
		reply.findViewById(R.id.function_layout).performClick();
		waitFor(() -> reply.isFinishing());
		assertEquals("回复成功", lastToast());
		waitFor(() -> lastToast().startsWith("EXP +"));
	}

	@Test
	public void mentionAFollowedUser() {
		CardDetailActivity detail = open(TestSupport.startAppAs(TestSupport.USER1), "新手攻略整理");
		detail.findViewById(R.id.comment_view).performClick();
		CommentActivity comment = next(detail, CommentActivity.class);
		EditText edit = (EditText) comment.findViewById(R.id.comment_edit);
		edit.setText("你好");
		// Cursor after the two characters of 你好, where the chosen name goes in with "@" in front
		// and a space after.
		edit.setSelection(2);
		comment.findViewById(R.id.contact_view).performClick();
		Intent toContact = started(comment);
		ContactActivity contacts = next(comment, ContactActivity.class);
		ListView list = (ListView) contacts.findViewById(R.id.contact_list);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// The first contact is picked, so its nickname is what the edit text must gain.
		String name = ((UserEntity) list.getAdapter().getItem(0)).getNickName();
		list.getAdapter().getView(0, null, list).performClick();
		back(comment, toContact, contacts);
		assertEquals("你好@" + name + " ", edit.getText().toString());
	}

	@Test
	public void reportACard() {
		CardDetailActivity detail = open(TestSupport.startAppAs(TestSupport.USER1), "新手攻略整理");
		detail.findViewById(R.id.function_layout).performClick();
		detail.findViewById(R.id.report_layout).performClick();
		ListView reasons = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.report_list);
		assertEquals("广告等垃圾信息", reasons.getAdapter().getItem(0));
		reasons.performItemClick(null, 0, 0);
		// Either toast passes: the stub backend keeps reports for the whole JVM, so this account
		// may have reported the card already.
		waitFor(() -> "举报成功，感谢您的反馈".equals(lastToast()) || "您已举报过该贴".equals(lastToast()));
	}

	@Test
	public void shareACard() {
		// Logged out, a share still succeeds; it earns no EXP.
		CardDetailActivity detail = open(TestSupport.startApp(), "新手攻略整理");
		// Ordered like the share popup's first two entries.
		Class<?>[] answers = { WeiboActivity.class, WXEntryActivity.class };
		for (int i = 0; i < answers.length; i++) {
			detail.findViewById(R.id.share_layout).performClick();
			// Cleared before each click so the wait below sees a toast from this share only.
			ShadowToast.reset();
			((ViewGroup) popup().findViewById(R.id.share_layout)).getChildAt(i).performClick();
			Activity answer = next(detail, answers[i].asSubclass(Activity.class));
			waitFor(() -> "分享成功".equals(lastToast()));
			// The answering activity finishes itself once it has handled the share.
			assertTrue(answer.isFinishing());
		}

		detail = open(TestSupport.startAppAs(TestSupport.USER1), "新手攻略整理");
		String[] names = { "微博", "微信好友", "朋友圈", "QQ", "QQ空间", "复制链接" };
		for (int i = 0; i < names.length; i++) {
			detail.findViewById(R.id.share_layout).performClick();
			// Fetched on every round because each click on share_layout shows the popup again.
			ViewGroup shares = (ViewGroup) popup().findViewById(R.id.share_layout);
			assertEquals(names[i], ((TextView) shares.getChildAt(i).findViewById(R.id.share_name)).getText().toString());
			ShadowToast.reset();
			shares.getChildAt(i).performClick();
			if (i == 0) {
				next(detail, WeiboActivity.class);
				// Waits on showedToast because the EXP toast can replace the latest toast before
				// the check.
				waitFor(() -> ShadowToast.showedToast("分享成功"));
			} else if (i < 3) {
				next(detail, WXEntryActivity.class);
			}
			// QQ and QQ空间 open no screen here; every entry but 复制链接 must bring an EXP toast.
			if (i < 5) {
				waitFor(() -> lastToast() != null && lastToast().startsWith("EXP +"));
			}
		}
		assertEquals("复制成功", lastToast());
		ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("goGetTopicInfo/104"));
	}

	@Test
	public void saveACommentAsADraftAndReopenIt() {
		RendaVanHomeActivity home = TestSupport.startAppAs(TestSupport.USER1);
		CardDetailActivity detail = open(home, "新手攻略整理");
		detail.findViewById(R.id.comment_view).performClick();
		CommentActivity comment = next(detail, CommentActivity.class);
		String text = "草稿" + System.nanoTime();
		((EditText) comment.findViewById(R.id.comment_edit)).setText(text);
		// Leaving with unsent text shows a popup whose save button stores the draft.
		comment.findViewById(R.id.back).performClick();
		popup().findViewById(R.id.save).performClick();
		assertEquals("你的评论已传送至\"我的草稿\"", lastToast());
		assertTrue(comment.isFinishing());
		// Opens the 我的窝 tab so its drafts entry is on screen.
		home.findViewById(R.id.my).performClick();
		home.findViewById(R.id.drafts).performClick();
		DraftsActivity drafts = next(home, DraftsActivity.class);
		ListView list = (ListView) drafts.findViewById(R.id.drafts_listview);
		// Exactly one draft is expected: the one saved above.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(text, ((TextView) row.findViewById(R.id.card_content)).getText().toString());
		row.performClick();
		CommentActivity reopened = next(drafts, CommentActivity.class);
		assertEquals(text, ((EditText) reopened.findViewById(R.id.comment_edit)).getText().toString());
		// The draft keeps its card: 104 is the id the share link of 新手攻略整理 ends with in
		// shareACard.
		assertEquals(104, reopened.getIntent().getIntExtra("cardId", 0));
	}
}
