/*
 * Drives the card detail screens end to end against the backend under Robolectric. Helpers post
 * cards and comments as seeded user 3 through FindCardTest.api. Each test starts the app, opens
 * the 看帖 tab's newest list, taps its row 1 and checks what CardDetailActivity,
 * CommentDetailActivity, ImagePagerActivity or AuthorDetailActivity shows or starts. Cards a test
 * posts go into posted, and poster holds that user's token; deletePosted reads both after every
 * test, so a test must call post before it reads poster. Answers arrive asynchronously, so checks
 * poll with waitFor.
 */
package com.rendavan.activity.brooderbox;

import static com.rendavan.TestSupport.waitFor;
import static com.rendavan.activity.brooderbox.FindCardTest.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavan.AccountSteps;
import com.rendavan.TestSupport;
import com.rendavan.activity.daily.AuthorDetailActivity;
import com.rendavan.activity.personal.MyFollowAuthorActivity;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.entity.CommentEntity;
import com.rendavan.home.activity.R;
import com.rendavan.home.activity.RendaVanHomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** A card's detail, its comments and replies, its images and its author. */
@RunWith(RobolectricTestRunner.class)
public class CardDetailTest {

	/**
	 * Ids of the cards this test posted. JUnit makes a new instance per test, so the list starts
	 * empty each time and deletePosted removes exactly these.
	 */
	private final List<Integer> posted = new ArrayList<Integer>();
	/**
	 * Token of user 3, set by post. comment and deletePosted use it, so it is null until post has
	 * run.
	 */
	private String poster;

	/** Posts a card as user 3 (with the given number of pictures), which the newest list then shows first. */
	private int post(int images) throws Exception {
		poster = AccountSteps.token(FindCardTest.POSTER);
		StringBuilder pics = new StringBuilder();
		// Builds the images array. Every entry after the first gets a leading comma, so 2 gives
		// two objects joined by one comma and 0 gives an empty array.
		for (int i = 0; i < images; i++) {
			pics.append(i == 0 ? "" : ",").append("{\"image\":\"iVBORw0KGgo=\"}");
		}
		// The response's result.id is the new card's id. It is recorded before returning, so
		// cleanup covers it even if the test fails later.
		int id = api("PublishTopic/" + poster, "{\"request\":{\"themeId\":\"2\",\"title\":\"帖子\",\"content\":\"内容\",\"images\":["
				+ pics + "]}}").getAsJsonObject("result").get("id").getAsInt();
		posted.add(id);
		return id;
	}

	/**
	 * Comments on card as the poster. replyTo 0 makes a top-level comment, while a comment id
	 * makes a reply to that comment. The text goes into the JSON unescaped, so it must hold no
	 * quotes.
	 */
	private void comment(int card, int replyTo, String text) throws Exception {
		api("CommentTopic/" + poster, "{\"request\":{\"topicId\":\"" + card + "\",\"replyCommentId\":\"" + replyTo
				+ "\",\"content\":\"" + text + "\"}}");
	}

	/**
	 * Runs after every test, passed or failed. It skips the call when nothing was posted, which
	 * also keeps a null poster out of the request path.
	 */
	@After
	public void deletePosted() throws Exception {
		if (!posted.isEmpty()) {
			FindCardTest.delete(poster, posted);
		}
	}

	/** The newest cards list of the 看帖 tab, loaded. */
	static ListView newest(RendaVanHomeActivity home) {
		// Taps the 看帖 tab, takes its page 0 and waits for more than 3 entries so that position 1
		// exists. The tests read position 1 as the newest card's row.
		home.findViewById(R.id.post).performClick();
		final ListView list = FindCardTest.list(FindCardTest.page(home, 0));
		waitFor(() -> list.getCount() > 3);
		return list;
	}

	/**
	 * Keeps only CommentEntity items and skips headers, footers and other row types, so sizes
	 * compare directly with the number of comments posted.
	 */
	static List<CommentEntity> comments(Activity screen, int listId) {
		ListView list = (ListView) screen.findViewById(listId);
		List<CommentEntity> out = new ArrayList<CommentEntity>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof CommentEntity) {
				out.add((CommentEntity) list.getItemAtPosition(i));
			}
		}
		return out;
	}

	@Test
	public void aCardOpensFromItsRowAndReturnsItsCounts() {
		RendaVanHomeActivity home = TestSupport.startApp();
		ListView list = newest(home);
		// Read before opening, so the detail screen's texts and the counts it returns compare with
		// the list's own data.
		CardDetailEntity card = (CardDetailEntity) list.getItemAtPosition(1);
		list.getAdapter().getView(1, null, list).performClick();
		CardDetailActivity detail = TestSupport.next(home, CardDetailActivity.class);
		final TextView title = (TextView) detail.findViewById(R.id.post_card_title);
		waitFor(() -> title.getText().length() > 0);
		assertEquals(card.getTitle(), title.getText().toString());
		assertEquals(card.getUser().getNickName(), ((TextView) detail.findViewById(R.id.post_user_name)).getText().toString());
		assertEquals(card.getTheme().getTitle(), ((TextView) detail.findViewById(R.id.post_theme)).getText().toString());
		// Leaving by the back button sets the result intent. The -1 defaults make a missing extra
		// fail the assertion.
		detail.findViewById(R.id.back).performClick();
		Intent result = Shadows.shadowOf(detail).getResultIntent();
		assertEquals(card.getPraiseCount(), result.getIntExtra("praisecount", -1));
		assertEquals(card.getCommentCount(), result.getIntExtra("commentcount", -1));
	}

	@Test
	public void aCardDeletedMeanwhileSaysSo() throws Exception {
		post(0);
		RendaVanHomeActivity home = TestSupport.startAppAs(TestSupport.USER1);
		ListView list = newest(home);
		// The card is posted, the list is loaded with it at row 1, and only then is the card
		// deleted, so the row still opens a card the server no longer has.
		FindCardTest.delete(poster, posted);
		list.getAdapter().getView(1, null, list).performClick();
		CardDetailActivity detail = TestSupport.next(home, CardDetailActivity.class);
		final TextView hint = (TextView) detail.findViewById(R.id.hint_text);
		waitFor(() -> "该帖子已被删除".contentEquals(hint.getText()));
		// Clears earlier starts, so the final assertNull only sees what the four taps start.
		Shadows.shadowOf(detail).clearNextStartedActivities();
		// Likes, collects, taps the avatar and shares on the deleted card; none of these may start
		// a screen.
		for (int id : new int[] {R.id.great_view, R.id.collection_layout, R.id.post_user_picture, R.id.share_layout}) {
			detail.findViewById(id).performClick();
		}
		assertNull(Shadows.shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void commentsComeTwentyAPageAndMoreOnScroll() throws Exception {
		int card = post(0);
		// 41 comments make two full pages of 20 and one more: 20 after opening, 40 after one load
		// more, 41 after the second.
		for (int i = 1; i <= 41; i++) {
			comment(card, 0, "评论" + i);
		}
		RendaVanHomeActivity home = TestSupport.startApp();
		ListView list = newest(home);
		list.getAdapter().getView(1, null, list).performClick();
		final CardDetailActivity detail = TestSupport.next(home, CardDetailActivity.class);
		waitFor(() -> comments(detail, R.id.card_detail_list).size() == 20);
		// Oldest first: item 0 is comment 1, and item 20, the first of page two, is comment 21.
		assertEquals("评论1", comments(detail, R.id.card_detail_list).get(0).getContent());
		detail.onLoadMore();
		waitFor(() -> comments(detail, R.id.card_detail_list).size() == 40);
		assertEquals("评论21", comments(detail, R.id.card_detail_list).get(20).getContent());
		detail.onStart(); // back from a picture: the pages loaded stay and the next one still comes
		detail.onLoadMore();
		waitFor(() -> comments(detail, R.id.card_detail_list).size() == 41);
	}

	@Test
	public void moreRepliesOpensAllRepliesOfAComment() throws Exception {
		int card = post(0);
		comment(card, 0, "主评论");
		// Reads the top-level comment's id straight from the backend's first page (page 1, size
		// 20), so the replies can target it.
		final int root = api("GetTopicComments_v2/" + card + "/1/20", null).getAsJsonArray("result").get(0)
				.getAsJsonObject().get("id").getAsInt();
		// Posts 23 replies. The row's label asserts 21, two fewer than were posted, and the
		// replies screen pages them as 20 and then 3.
		for (int i = 1; i <= 23; i++) {
			comment(card, root, "回复" + i);
		}
		RendaVanHomeActivity home = TestSupport.startApp();
		ListView list = newest(home);
		list.getAdapter().getView(1, null, list).performClick();
		final CardDetailActivity detail = TestSupport.next(home, CardDetailActivity.class);
		final ListView comments = (ListView) detail.findViewById(R.id.card_detail_list);
		// Waits for both the single top-level comment and the card title, so the header rows are
		// in place before getHeaderViewsCount locates the comment's row.
		waitFor(() -> comments(detail, R.id.card_detail_list).size() == 1
				&& ((TextView) detail.findViewById(R.id.post_card_title)).getText().length() > 0);
		int row = comments.getHeaderViewsCount();
		TextView more = (TextView) comments.getAdapter().getView(row, null, comments).findViewById(R.id.reply_num);
		assertEquals("更多21回复", more.getText().toString());
		more.performClick();
		final CommentDetailActivity replies = TestSupport.next(detail, CommentDetailActivity.class);
		// The replies screen learns which comment to show from the commentId extra.
		assertEquals(root, replies.getIntent().getIntExtra("commentId", 0));
		waitFor(() -> comments(replies, R.id.comment_reply_list).size() == 20);
		assertEquals("画师阿狸", ((TextView) replies.findViewById(R.id.comments_name)).getText().toString());
		ListView replyList = (ListView) replies.findViewById(R.id.comment_reply_list);
		// Scrolls to the last row and then calls the list's own scroll listener, read by
		// reflection, with the idle state a finished scroll reports; that loads the last 3
		// replies.
		replyList.setSelection(replyList.getCount() - 1);
		TestSupport.settle();
		AbsListView.OnScrollListener scrolled = ReflectionHelpers.getField(replyList, "mOnScrollListener");
		scrolled.onScrollStateChanged(replyList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> comments(replies, R.id.comment_reply_list).size() == 23);
	}

	@Test
	public void repliesThatFailedOfflineComeOnRefreshAndStayOnTheirPage() throws Exception {
		int card = post(0);
		comment(card, 0, "主评论");
		int root = api("GetTopicComments_v2/" + card + "/1/20", null).getAsJsonArray("result").get(0)
				.getAsJsonObject().get("id").getAsInt();
		// One top-level comment with a single reply.
		comment(card, root, "回复1");
		TestSupport.startAppAs(TestSupport.USER1);
		// Keeps the server address so it can be put back once the replies screen has set up and
		// settled without reaching the backend.
		String server = System.getProperty("rendavan.server");
		System.setProperty("rendavan.server", "http://127.0.0.1:9"); // offline
		final CommentDetailActivity replies = Robolectric.buildActivity(CommentDetailActivity.class,
				new Intent().putExtra("commentId", root)).setup().get();
		TestSupport.settle();
		System.setProperty("rendavan.server", server);
		Shadows.shadowOf(replies).clearNextStartedActivities();
		// With nothing loaded, tapping the comment box starts no screen.
		replies.findViewById(R.id.comment_layout).performClick();
		assertNull(Shadows.shadowOf(replies).getNextStartedActivity());
		// The first refresh loads the one reply. A second refresh must leave the count at 1 and
		// not append the same page again.
		replies.onRefresh();
		waitFor(() -> comments(replies, R.id.comment_reply_list).size() == 1);
		replies.onRefresh();
		TestSupport.settle();
		assertEquals(1, comments(replies, R.id.comment_reply_list).size());
	}

	@Test
	public void aCardsPictureOpensFullScreenAtThatPicture() throws Exception {
		// A card with two pictures. The tap below goes to the second one, so the pager gets both
		// urls and its indicator reads 2/2.
		post(2);
		RendaVanHomeActivity home = TestSupport.startApp();
		ListView list = newest(home);
		// The first child of card_img_layout holds the pictures, and its child 1 is the second
		// picture.
		ViewGroup pictures = (ViewGroup) list.getAdapter().getView(1, null, list).findViewById(R.id.card_img_layout);
		((ViewGroup) pictures.getChildAt(0)).getChildAt(1).findViewById(R.id.card_img).performClick();
		ImagePagerActivity pager = TestSupport.next(home, ImagePagerActivity.class);
		assertEquals(2, pager.getIntent().getStringArrayListExtra("image_urls").size());
		assertEquals("2/2", ((TextView) pager.findViewById(R.id.indicator)).getText().toString());
	}

	@Test
	public void anAvatarOpensItsAuthorsProfile() {
		RendaVanHomeActivity home = TestSupport.startApp();
		ListView list = newest(home);
		CardDetailEntity card = (CardDetailEntity) list.getItemAtPosition(1);
		// The avatar in the list row opens the profile with the user id in the userId extra; the
		// profile's name then loads to the card's nickname.
		list.getAdapter().getView(1, null, list).findViewById(R.id.user_img).performClick();
		AuthorDetailActivity author = TestSupport.next(home, AuthorDetailActivity.class);
		assertEquals(card.getUser().getId(), author.getIntent().getIntExtra("userId", 0));
		final TextView name = (TextView) author.findViewById(R.id.author_name);
		waitFor(() -> card.getUser().getNickName().contentEquals(name.getText()));
	}

	@Test
	public void anAuthorFollowedFromTheProfileIsInMyFollowsWithTheirCards() {
		AuthorDetailActivity author = authorOfNewestCard(TestSupport.startApp());
		author.findViewById(R.id.follow_author).performClick();
		// Logged out, following only produces a login-required toast.
		assertEquals("登录后才能关注作者哦", TestSupport.lastToast());
		authorOfNewestCard(TestSupport.startAppAs("13800000004")).findViewById(R.id.follow_author).performClick();
		// Seeded user 4 gets a different toast, checked by its prefix.
		assertTrue(TestSupport.lastToast().startsWith("o(≧口≦)o已被萌热娘关进小黑屋"));

		// A fresh account follows nobody, so the follows list must end up with exactly the one
		// author followed here.
		RendaVanHomeActivity home = TestSupport.startAppAs(AccountSteps.newAccount());
		author = authorOfNewestCard(home);
		final TextView authorName = (TextView) author.findViewById(R.id.author_name);
		waitFor(() -> authorName.getText().length() > 0);
		String name = authorName.getText().toString();
		final TextView follow = (TextView) author.findViewById(R.id.follow_author);
		follow.performClick();
		waitFor(() -> "已关注".contentEquals(follow.getText()));
		assertEquals("关注成功", TestSupport.lastToast());

		AccountSteps.myTab(home, R.id.my_follow_author).performClick();
		final ListView follows = (ListView) TestSupport.next(home, MyFollowAuthorActivity.class).findViewById(R.id.author_listview);
		// Exactly one data row besides the header and footer views.
		waitFor(() -> follows.getCount() == follows.getHeaderViewsCount() + follows.getFooterViewsCount() + 1);
		View row = follows.getAdapter().getView(follows.getHeaderViewsCount(), null, follows);
		assertEquals(name, ((TextView) row.findViewById(R.id.follow_name)).getText().toString());
		// Back on the 看帖 tab, the followed-authors page (index 3) must list only that author's
		// cards.
		home.findViewById(R.id.post).performClick();
		home.findViewById(R.id.follow_author_cards).performClick();
		final FindCardFragment cards = FindCardTest.page(home, 3);
		waitFor(() -> FindCardTest.cards(cards).size() > 0);
		for (CardDetailEntity c : FindCardTest.cards(cards)) {
			assertEquals(name, c.getUser().getNickName());
		}
	}

	/** The profile of the newest card's author, opened from its avatar. */
	private static AuthorDetailActivity authorOfNewestCard(RendaVanHomeActivity home) {
		ListView list = newest(home);
		list.getAdapter().getView(1, null, list).findViewById(R.id.user_img).performClick();
		return TestSupport.next(home, AuthorDetailActivity.class);
	}
}
