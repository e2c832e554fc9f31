/*
 * Drives the posting, picture picking, draft and contribution screens end to end under
 * Robolectric, logged in as TestSupport.USER1. Each test clicks real views. The shared helpers
 * from TestSupport and CardActionsTest step from screen to screen: started reads the intent a
 * screen launched, next opens the screen that was launched, and back returns to the caller.
 * Picture tests seed the album with Album.install, and the picked pictures live in static Bimp
 * lists, which forgetPictures empties after every test. Server-side effects are checked through
 * list contents, toasts and AccountSteps.api.
 */
package com.rendavan.activity.post;

import static com.rendavan.TestSupport.lastToast;
import static com.rendavan.TestSupport.next;
import static com.rendavan.TestSupport.waitFor;
import static com.rendavan.activity.brooderbox.CardActionsTest.back;
import static com.rendavan.activity.brooderbox.CardActionsTest.cards;
import static com.rendavan.activity.brooderbox.CardActionsTest.newestList;
import static com.rendavan.activity.brooderbox.CardActionsTest.popup;
import static com.rendavan.activity.brooderbox.CardActionsTest.row;
import static com.rendavan.activity.brooderbox.CardActionsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavan.AccountSteps;
import com.rendavan.TestSupport;
import com.rendavan.activity.brooderbox.CommentActivity;
import com.rendavan.activity.brooderbox.FindCardActivity;
import com.rendavan.activity.brooderbox.FindCardFragment;
import com.rendavan.activity.brooderbox.ShareDialog;
import com.rendavan.activity.daily.ContributeActivity;
import com.rendavan.activity.daily.TaskActivity;
import com.rendavan.activity.daily.TaskDetailActivity;
import com.rendavan.activity.daily.ThemeActivity;
import com.rendavan.activity.personal.DraftsActivity;
import com.rendavan.db.DBManager;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.entity.ImageBucket;
import com.rendavan.entity.TaskEntity;
import com.rendavan.home.activity.R;
import com.rendavan.home.activity.RendaVanHomeActivity;
import com.rendavan.home.activity.wxapi.WXEntryActivity;
import com.rendavan.util.Bimp;
import com.rendavan.widget.NoScrollViewPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Posting a card, picking pictures, drafts and contributions. */
@RunWith(RobolectricTestRunner.class)
public class PostingTest {

	/**
	 * Bimp and AlbumHelper are static and outlive a test, so without this reset one test's picked
	 * pictures would appear in the next test.
	 */
	@After
	public void forgetPictures() throws Exception {
		Album.forget();
	}

	/** How the last post screen was started. */
	private Intent toPost;

	/** Opens the post screen with the 看帖 tab's post button. */
	PostInterfaceActivity postScreen(RendaVanHomeActivity home) {
		// Selects the tab first. The tab's fragment is then taken from item 1 of the home pager's
		// adapter, and its function button opens the post screen.
		home.findViewById(R.id.post).performClick();
		NoScrollViewPage pager = (NoScrollViewPage) home.findViewById(R.id.show_page);
		FindCardActivity tab = (FindCardActivity) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
		tab.getView().findViewById(R.id.function).performClick();
		// The starting intent is kept in toPost for a later back(home, toPost, post).
		// contributeScreen overwrites the same field.
		toPost = started(home);
		return next(home, PostInterfaceActivity.class);
	}

	/** Types a card and picks its theme on the post screen. */
	static void write(PostInterfaceActivity post, String title, String theme) {
		((EditText) post.findViewById(R.id.post_title)).setText(title);
		EditText content = (EditText) post.findViewById(R.id.post_context);
		content.setText("内容");
		// Puts the caret after "内容" so that the emoji picked next is added at the end. A test that
		// needs the full content reads it back instead of rebuilding it.
		content.setSelection(content.length());
		post.findViewById(R.id.emoji_view).performClick();
		((GridView) ((ViewGroup) post.findViewById(R.id.add_tool)).getChildAt(0)).performItemClick(null, 0, 0);
		ViewGroup themes = (ViewGroup) post.findViewById(R.id.post_theme_predicate_layout);
		// The theme chips fill in later, so the selector is opened only once at least one chip
		// exists.
		waitFor(() -> themes.getChildCount() > 0);
		post.findViewById(R.id.select_theme_layout).performClick();
		// Clicks every chip whose text equals theme. If no chip matches, the assertion below fails
		// and shows the name that is displayed instead.
		for (int i = 0; i < themes.getChildCount(); i++) {
			TextView name = (TextView) themes.getChildAt(i).findViewById(R.id.theme_text);
			if (theme.equals(name.getText().toString())) {
				name.performClick();
			}
		}
		assertEquals(theme, ((TextView) post.findViewById(R.id.select_theme_name)).getText().toString());
	}

	/** Picks the first picture of the album from the grid the given screen opened. */
	static void pickFirst(Activity from, boolean forResult) {
		Intent toGrid = started(from);
		ImageGridActivity grid = next(from, ImageGridActivity.class);
		GridView pictures = (GridView) grid.findViewById(R.id.gridview);
		// Position 1 is the first picture because position 0 of the grid is the camera tile, as
		// takeAPictureWithTheCamera shows.
		pictures.getAdapter().getView(1, null, pictures).findViewById(R.id.grid_select).performClick();
		// The function button confirms the selection and closes the grid.
		grid.findViewById(R.id.function_layout).performClick();
		// The starting intent is passed only when forResult is true. The contribution tests pass
		// true, and the post tests pass false and get null.
		back(from, forResult ? toGrid : null, grid);
	}

	@Test
	public void postACardThatShowsInTheNewestListAndItsTheme() throws Exception {
		RendaVanHomeActivity home = TestSupport.startAppAs(TestSupport.USER1);
		// The nanoTime remainder adds up to five digits, so repeated runs against the same server
		// post distinct titles that row() can find. For example, nanoTime 987654321 gives the
		// suffix 54321.
		String title = "帖子" + System.nanoTime() % 100000;
		// A single picture makes grid position 1 exactly that picture.
		Album.install("Camera", 1);
		PostInterfaceActivity post = postScreen(home);
		write(post, title, "萌宠日常");
		((GridView) post.findViewById(R.id.post_img_gridview)).performItemClick(null, 0, 0);
		pickFirst(post, false);
		post.findViewById(R.id.function_layout).performClick();
		assertEquals("已发布", lastToast());
		back(home, toPost, post);
		ListView list = newestList(home, title);
		CardDetailEntity card = cards(list).getItem(row(list, title));
		// The card's id is filled in only after the post goes through, so the test waits for it
		// instead of asserting it at once.
		waitFor(() -> card.getId() > 0);
		// The success toast is followed by an experience-point toast.
		waitFor(() -> lastToast().startsWith("EXP +"));
		assertEquals(1, card.getImages().size());
		// The post screen itself has started the share dialog, carrying the new card's id.
		Intent share = shadowOf(post).getNextStartedActivity();
		assertEquals(ShareDialog.class.getName(), share.getComponent().getClassName());
		assertEquals(card.getId(), share.getIntExtra("share_cardId", 0));
		// Clicking the card's theme label opens that theme's screen, whose list must come to
		// contain the new card.
		cards(list).getView(row(list, title), null, list).findViewById(R.id.theme_layout).performClick();
		ThemeActivity theme = next(home, ThemeActivity.class);
		ListView themeCards = (ListView) theme.findViewById(R.id.theme_reply_list);
		waitFor(() -> row(themeCards, title) >= 0);
	}

	@Test
	public void aCardNeedsATheme() {
		// Title and content are filled in but no theme is picked, so the send is refused and the
		// screen stays open.
		PostInterfaceActivity post = postScreen(TestSupport.startAppAs(TestSupport.USER1));
		((EditText) post.findViewById(R.id.post_title)).setText("无熊窝");
		((EditText) post.findViewById(R.id.post_context)).setText("内容");
		post.findViewById(R.id.function_layout).performClick();
		assertEquals("请选择帖子熊窝", lastToast());
		assertFalse(post.isFinishing());
	}

	@Test
	public void pickPicturesFromTwoFoldersWithAPreview() throws Exception {
		// Two folders: Camera holds two pictures and Shots holds one. shot is the path of the
		// single Shots picture.
		Album.install("Camera", 2);
		String shot = Album.install("Shots", 1).get(0);
		PostInterfaceActivity post = postScreen(TestSupport.startAppAs(TestSupport.USER1));
		((GridView) post.findViewById(R.id.post_img_gridview)).performItemClick(null, 0, 0);
		ImageGridActivity grid = next(post, ImageGridActivity.class);
		GridView pictures = (GridView) grid.findViewById(R.id.gridview);
		// Picking the first Camera picture updates the confirm button's label to the count 1.
		pictures.getAdapter().getView(1, null, pictures).findViewById(R.id.grid_select).performClick();
		assertEquals(grid.getString(R.string.post_interface_select_photo, 1), ((TextView) grid.findViewById(R.id.function_name)).getText().toString());
		// Tapping the header name opens the folder list, which has one entry per installed bucket.
		grid.findViewById(R.id.rendavan_header_name_layout).performClick();
		ListView folders = (ListView) grid.findViewById(R.id.bucket_list);
		assertEquals(2, folders.getAdapter().getCount());
		// The folder order is not fixed, so the index of Shots comes from item 0's name: 0 if that
		// name is Shots, otherwise 1.
		int shots = "Shots".equals(((ImageBucket) folders.getAdapter().getItem(0)).bucketName) ? 0 : 1;
		folders.performItemClick(null, shots, 0);
		assertEquals("Shots", ((TextView) grid.findViewById(R.id.rendavan_header_name)).getText().toString());
		// Tapping the image itself, not its check box, opens the preview at the first Shots
		// picture.
		pictures.getAdapter().getView(1, null, pictures).findViewById(R.id.grid_image).performClick();
		Intent toPreview = started(grid);
		GridImagePagerActivity preview = next(grid, GridImagePagerActivity.class);
		preview.findViewById(R.id.select_img).performClick();
		// The selection made in the preview is added to the Camera picture, so the count reads 2.
		assertEquals("2", ((TextView) preview.findViewById(R.id.grid_select_num)).getText().toString());
		preview.findViewById(R.id.grid_select_layout).performClick();
		back(grid, toPreview, preview);
		back(post, null, grid);
		// Two pictures plus the add tile make 3 cells.
		assertEquals(3, ((GridView) post.findViewById(R.id.post_img_gridview)).getAdapter().getCount());
		// Pictures are kept in the order they were picked, so the Shots picture is second.
		assertEquals(shot, Bimp.tempSelectBitmap.get(1).imagePath);
	}

	@Test
	public void noMoreThanNinePictures() throws Exception {
		// Ten pictures is one more than the limit of nine.
		Album.install("Camera", 10);
		PostInterfaceActivity post = postScreen(TestSupport.startAppAs(TestSupport.USER1));
		((GridView) post.findViewById(R.id.post_img_gridview)).performItemClick(null, 0, 0);
		ImageGridActivity grid = next(post, ImageGridActivity.class);
		GridView pictures = (GridView) grid.findViewById(R.id.gridview);
		// Positions 1 to 10 skip the camera tile at 0. The tenth pick is the one that is refused
		// with the toast.
		for (int i = 1; i <= 10; i++) {
			pictures.getAdapter().getView(i, null, pictures).findViewById(R.id.grid_select).performClick();
		}
		// Settling lets the refusal toast be shown before it is checked.
		TestSupport.settle();
		assertTrue(ShadowToast.showedToast("最多选择9张图片"));
		grid.findViewById(R.id.function_layout).performClick();
		back(post, null, grid);
		assertEquals(9, Bimp.tempSelectBitmap.size());
		// Nine cells with no add tile: at the limit the add tile is gone, while with fewer
		// pictures the cell count is the number picked plus 1.
		assertEquals(9, ((GridView) post.findViewById(R.id.post_img_gridview)).getAdapter().getCount());
	}

	@Test
	public void takeAPictureWithTheCamera() throws Exception {
		Album.install("Camera", 1);
		PostInterfaceActivity post = postScreen(TestSupport.startAppAs(TestSupport.USER1));
		((GridView) post.findViewById(R.id.post_img_gridview)).performItemClick(null, 0, 0);
		ImageGridActivity grid = next(post, ImageGridActivity.class);
		GridView pictures = (GridView) grid.findViewById(R.id.gridview);
		// Position 0 is the camera tile, and tapping it starts an image-capture intent.
		pictures.getAdapter().getView(0, null, pictures).findViewById(R.id.grid_image).performClick();
		Intent camera = started(grid);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The result below comes with null data, so the picked path can only come from the
		// EXTRA_OUTPUT uri that the grid itself chose.
		String photo = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		shadowOf(grid).receiveResult(camera, Activity.RESULT_OK, null);
		back(post, null, grid);
		assertEquals(photo, Bimp.tempSelectBitmap.get(0).imagePath);
		// One photo plus the add tile make 2 cells.
		assertEquals(2, ((GridView) post.findViewById(R.id.post_img_gridview)).getAdapter().getCount());
	}

	/** The drafts screen, opened from 我的窝. */
	static DraftsActivity drafts(RendaVanHomeActivity home) {
		// The 我的窝 tab is selected first, then its drafts entry is tapped.
		home.findViewById(R.id.my).performClick();
		home.findViewById(R.id.drafts).performClick();
		return next(home, DraftsActivity.class);
	}

	/** Leaves a screen by its back button and keeps what was typed in 我的草稿. */
	static void saveDraft(Activity screen, String toast) {
		// The screen's back button asks through a popup, and save keeps the draft.
		screen.findViewById(R.id.back).performClick();
		popup().findViewById(R.id.save).performClick();
		assertEquals(toast, lastToast());
		// Running the main looper one second ahead lets the screen finish after the toast, and
		// only then is isFinishing checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void saveACardDraftAndReopenIt() throws Exception {
		// The picture's path is kept to check that the reopened draft restores it.
		String picture = Album.install("Camera", 1).get(0);
		RendaVanHomeActivity home = TestSupport.startAppAs(TestSupport.USER1);
		PostInterfaceActivity post = postScreen(home);
		String title = "草稿" + System.nanoTime() % 100000;
		write(post, title, "美食分享");
		// The content is read back because it holds the emoji that write added after "内容".
		String content = ((EditText) post.findViewById(R.id.post_context)).getText().toString();
		((GridView) post.findViewById(R.id.post_img_gridview)).performItemClick(null, 0, 0);
		pickFirst(post, false);
		// A full hardware back press, down then up, brings up the same question popup. Cancel
		// keeps the screen, and then saveDraft leaves through the on-screen back button.
		post.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		post.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse("the back key asks first", post.isFinishing());
		popup().findViewById(R.id.cancel).performClick();
		saveDraft(post, "你的帖子已传送至\"我的草稿\"");
		DraftsActivity drafts = drafts(home);
		ListView list = (ListView) drafts.findViewById(R.id.drafts_listview);
		View row = list.getAdapter().getView(0, null, list);
		// A card draft row shows the fixed label 脑洞 in card_title and the post's title in
		// card_content.
		assertEquals("脑洞", ((TextView) row.findViewById(R.id.card_title)).getText().toString());
		assertEquals(title, ((TextView) row.findViewById(R.id.card_content)).getText().toString());
		row.performClick();
		PostInterfaceActivity reopened = next(drafts, PostInterfaceActivity.class);
		assertEquals(title, ((EditText) reopened.findViewById(R.id.post_title)).getText().toString());
		assertEquals(content, ((EditText) reopened.findViewById(R.id.post_context)).getText().toString());
		assertEquals("美食分享", ((TextView) reopened.findViewById(R.id.select_theme_name)).getText().toString());
		// Reopening a draft loads its picture back into Bimp.tempSelectBitmap.
		assertEquals(picture, Bimp.tempSelectBitmap.get(0).imagePath);
		GridView pictures = (GridView) reopened.findViewById(R.id.post_img_gridview);
		// Deleting the only picture empties the selection, so the draft is then posted with no
		// pictures.
		pictures.getAdapter().getView(0, null, pictures).findViewById(R.id.pic_delete).performClick();
		assertEquals(0, Bimp.tempSelectBitmap.size());

		// Posted from the draft, the card heads every card list; refreshes then show the server's list once.
		reopened.findViewById(R.id.function_layout).performClick();
		NoScrollViewPage pager = (NoScrollViewPage) home.findViewById(R.id.show_page);
		FindCardActivity tab = (FindCardActivity) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
		// The hot list is item 1 of the 看帖 tab's inner pager.
		FindCardFragment hot = (FindCardFragment) ((FragmentPagerAdapter) tab.getViewPager().getAdapter()).getItem(1);
		ListView hotList = (ListView) hot.getView().findViewById(R.id.findcard_list);
		waitFor(() -> row(hotList, title) >= 0);
		// Two refreshes, each settled, so each server reply replaces the list while the posted
		// card is already at its head.
		for (int i = 0; i < 2; i++) {
			hot.onRefresh();
			TestSupport.settle();
		}
		// Every id must be distinct: once the server's list includes the new card, the card must
		// not also stay in the list as the locally added copy.
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < cards(hotList).getCount(); i++) {
			assertFalse("a card twice", ids.contains(cards(hotList).getItem(i).getId()));
			ids.add(cards(hotList).getItem(i).getId());
		}
	}

	@Test
	public void shareTheCardJustPosted() throws Exception {
		RendaVanHomeActivity home = TestSupport.startAppAs(TestSupport.USER1);
		PostInterfaceActivity post = postScreen(home);
		// This post has no pictures, only a title, content and a theme.
		write(post, "要分享的帖子" + System.nanoTime() % 100000, "新番讨论");
		post.findViewById(R.id.function_layout).performClick();
		waitFor(() -> shadowOf(post).peekNextStartedActivity() != null);
		// Posting earns 3 experience points, as the toast shows.
		waitFor(() -> "EXP +3".equals(lastToast()));
		ShareDialog share = next(post, ShareDialog.class);
		// The share URL ends with goGetTopicInfo/ followed by the same card id that the intent
		// carries.
		assertTrue(share.getIntent().getStringExtra("share_url").endsWith("goGetTopicInfo/" + share.getIntent().getIntExtra("share_cardId", 0)));
		// Sharing to a chat friend closes the dialog, starts WXEntryActivity and later earns 2
		// more points.
		share.findViewById(R.id.share_chat_friend).performClick();
		assertTrue(share.isFinishing());
		next(share, WXEntryActivity.class);
		waitFor(() -> "EXP +2".equals(lastToast()));
	}

	/** The detail screen of a task, opened from the 日常 tab's task list. */
	static TaskDetailActivity task(RendaVanHomeActivity home, int id) {
		home.findViewById(R.id.daily).performClick();
		home.findViewById(R.id.daily_task).performClick();
		TaskActivity tasks = next(home, TaskActivity.class);
		ListView list = (ListView) tasks.findViewById(R.id.task_list);
		// A one-element array is used because the lambda can only capture effectively final
		// locals. The value -1 means the task has not been found yet.
		int[] at = { -1 };
		waitFor(() -> {
			// The whole list is rescanned on every poll because its rows arrive later. Items that
			// are not a TaskEntity are skipped, and when several items match, the last index wins.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof TaskEntity && ((TaskEntity) item).getId() == id) {
					at[0] = i;
				}
			}
			return at[0] >= 0;
		});
		list.getAdapter().getView(at[0], null, list).performClick();
		return next(tasks, TaskDetailActivity.class);
	}

	/** Opens the contribution screen of task 2 from its menu. */
	ContributeActivity contributeScreen(TaskDetailActivity detail) {
		// The function button opens the task's menu, which holds the contribution entry.
		detail.findViewById(R.id.function_layout).performClick();
		detail.findViewById(R.id.task_contribution).performClick();
		// Stored in toPost as well, because back(detail, toPost, contribute) later needs the
		// intent that started the contribution screen.
		toPost = started(detail);
		return next(detail, ContributeActivity.class);
	}

	@Test
	public void contributeToATask() throws Exception {
		Album.install("Camera", 1);
		TaskDetailActivity detail = task(TestSupport.startAppAs(TestSupport.USER1), 2);
		ContributeActivity contribute = contributeScreen(detail);
		((EditText) contribute.findViewById(R.id.post_title)).setText("小 萌");
		((EditText) contribute.findViewById(R.id.post_phone)).setText("13800000001");
		((EditText) contribute.findViewById(R.id.post_name)).setText("我的 投稿");
		((EditText) contribute.findViewById(R.id.post_context)).setText("圆圆的熊");
		((GridView) contribute.findViewById(R.id.post_img_gridview)).performItemClick(null, 0, 0);
		// Passes true because the contribution screen started the grid for a result.
		pickFirst(contribute, true);
		// The first contribution's EXP toast may replace the success toast at once, so the texts are kept as they are set.
		List<String> toasts = new ArrayList<String>();
		((TextView) ReflectionHelpers.getField(contribute, "tv")).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Records every text set on the toast's "tv" view, so the success text can be checked
			// even if the next toast replaces it.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				toasts.add(s.toString());
			}

			public void afterTextChanged(Editable s) {
			}
		});
		contribute.findViewById(R.id.function_layout).performClick();
		waitFor(() -> contribute.isFinishing());
		// The first recorded text must be the success message.
		assertEquals("投稿成功", toasts.get(0));
		// On the server, the task's vote info shows the contributor's name in bold and the title
		// inside a link, spaces kept.
		String task = AccountSteps.api("goGetVoteInfo/2", null);
		assertTrue(task.contains("<b>我的 投稿</b>") && task.contains("小 萌</a>"));
		WebView page = (WebView) detail.findViewById(R.id.task_web);
		back(detail, toPost, contribute);
		// Returning from the contribution screen reloads the task's web page exactly once.
		assertEquals(1, shadowOf(page).getReloadInvocations());
	}

	@Test
	public void aContributionNeedsAPicture() throws Exception {
		Album.install("Camera", 1);
		TaskDetailActivity detail = task(TestSupport.startAppAs(TestSupport.USER1), 2);
		ContributeActivity contribute = contributeScreen(detail);
		// a picture picked and deleted again: the add tile is back, also in the cell the grid hid it in
		GridView grid = (GridView) contribute.findViewById(R.id.post_img_gridview);
		grid.performItemClick(null, 0, 0);
		pickFirst(contribute, true);
		// The cell at position 1 is taken while it is the hidden add cell. After the delete, it is
		// passed back as the recycled view for position 0, and the add image must be visible again
		// there.
		View hidden = grid.getAdapter().getView(1, null, grid);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.pic_delete).performClick();
		assertEquals(View.VISIBLE, grid.getAdapter().getView(0, hidden, grid).findViewById(R.id.item_grida_image).getVisibility());
		((EditText) contribute.findViewById(R.id.post_title)).setText("小萌");
		((EditText) contribute.findViewById(R.id.post_phone)).setText("13800000001");
		((EditText) contribute.findViewById(R.id.post_name)).setText("我的投稿");
		((EditText) contribute.findViewById(R.id.post_context)).setText("圆圆的熊");
		contribute.findViewById(R.id.function_layout).performClick();
		// The picture check refuses the send even though every text field is filled.
		assertEquals("请上传投稿图片", lastToast());
		assertFalse(contribute.isFinishing());
	}

	@Test
	public void saveAContributionDraftAndReopenIt() {
		RendaVanHomeActivity home = TestSupport.startAppAs(TestSupport.USER1);
		// Only the name and content are filled. Saving a draft needs neither a picture nor a phone
		// number.
		ContributeActivity contribute = contributeScreen(task(home, 2));
		((EditText) contribute.findViewById(R.id.post_name)).setText("我的投稿");
		((EditText) contribute.findViewById(R.id.post_context)).setText("草稿内容");
		saveDraft(contribute, "你的投稿已传送至\"我的草稿\"");
		DraftsActivity drafts = drafts(home);
		ListView list = (ListView) drafts.findViewById(R.id.drafts_listview);
		View row = list.getAdapter().getView(0, null, list);
		// A contribution draft row shows the fixed label 投稿 and uses the contributor's name as its
		// content.
		assertEquals("投稿", ((TextView) row.findViewById(R.id.card_title)).getText().toString());
		assertEquals("我的投稿", ((TextView) row.findViewById(R.id.card_content)).getText().toString());
		row.performClick();
		ContributeActivity reopened = next(drafts, ContributeActivity.class);
		assertEquals("我的投稿", ((EditText) reopened.findViewById(R.id.post_name)).getText().toString());
		assertEquals("草稿内容", ((EditText) reopened.findViewById(R.id.post_context)).getText().toString());
		// The reopened draft still points at task 2, so it can be sent to the right task.
		assertEquals(2, reopened.getIntent().getIntExtra("id", 0));
	}

	@Test
	public void commentInATask() {
		TaskDetailActivity detail = task(TestSupport.startAppAs(TestSupport.USER1), 1);
		WebView page = (WebView) detail.findViewById(R.id.task_web);
		// the task page's comment button calls the page's "vote" object
		((TaskDetailActivity) shadowOf(page).getJavascriptInterface("vote")).comment("", "");
		// The page's comment call opens CommentActivity from the task detail screen.
		Intent toComment = started(detail);
		CommentActivity comment = next(detail, CommentActivity.class);
		((EditText) comment.findViewById(R.id.comment_edit)).setText("任务评论" + System.nanoTime());
		comment.findViewById(R.id.function_layout).performClick();
		waitFor(() -> comment.isFinishing());
		assertEquals("评论成功", lastToast());
		waitFor(() -> lastToast().startsWith("EXP +"));
		back(detail, toComment, comment);
		// Returning from the comment screen reloads the task page exactly once.
		assertEquals(1, shadowOf(page).getReloadInvocations());
	}

	@Test
	public void selectAndDeleteDrafts() {
		RendaVanHomeActivity home = TestSupport.startAppAs(TestSupport.USER1);
		// Two card drafts, 草稿0 and 草稿1, are saved with only a title and no theme.
		for (int i = 0; i < 2; i++) {
			PostInterfaceActivity post = postScreen(home);
			((EditText) post.findViewById(R.id.post_title)).setText("草稿" + i);
			saveDraft(post, "你的帖子已传送至\"我的草稿\"");
		}
		DraftsActivity drafts = drafts(home);
		ListView list = (ListView) drafts.findViewById(R.id.drafts_listview);
		assertEquals(2, list.getAdapter().getCount());
		// The function button switches the list into selection mode, and its label changes to 取消.
		drafts.findViewById(R.id.function_layout).performClick();
		TestSupport.settle(); // the list's new margins are laid out
		assertEquals("取消", ((TextView) drafts.findViewById(R.id.function_name)).getText().toString());
		// Row 1 is selected, and then a freshly bound view of the same row is tapped, which
		// deselects it. The selection therefore lives in the adapter, not in a view. Row 0 is the
		// one deleted next.
		list.getAdapter().getView(1, null, list).performClick();
		// the same draft's row, bound anew as scrolling does: the tap takes it back out
		list.getAdapter().getView(1, null, list).performClick();
		list.getAdapter().getView(0, null, list).performClick();
		drafts.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_yes_view).performClick();
		assertEquals(1, list.getAdapter().getCount());
		// The function button is pressed again before trying a delete with nothing selected.
		drafts.findViewById(R.id.function_layout).performClick();
		drafts.findViewById(R.id.delete).performClick();
		// The latest dialog is still the earlier confirmation, now dismissed, so not showing means
		// no new dialog opened.
		assertFalse("nothing selected, no dialog", ShadowDialog.getLatestDialog().isShowing());
		((CheckBox) drafts.findViewById(R.id.all_select)).setChecked(true);
		drafts.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_yes_view).performClick();
		assertEquals(0, list.getAdapter().getCount());
		// With the list empty, the hint layout is shown.
		assertEquals(View.VISIBLE, drafts.findViewById(R.id.hint_layout).getVisibility());
		// The local database query also comes back empty, so the deletes reach storage as well as
		// the list.
		assertEquals(0, new DBManager(drafts).queryCard(1).size());
	}
}
