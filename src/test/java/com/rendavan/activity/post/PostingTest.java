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
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavan.TestSupport;
import com.rendavan.activity.brooderbox.CardDetailActivity;
import com.rendavan.activity.brooderbox.CommentActivity;
import com.rendavan.activity.brooderbox.FindCardActivity;
import com.rendavan.activity.brooderbox.ShareDialog;
import com.rendavan.activity.daily.ContributeActivity;
import com.rendavan.activity.daily.TaskActivity;
import com.rendavan.activity.daily.TaskDetailActivity;
import com.rendavan.activity.daily.ThemeActivity;
import com.rendavan.activity.personal.DraftsActivity;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.entity.TaskEntity;
import com.rendavan.home.activity.R;
import com.rendavan.home.activity.RendaVanHomeActivity;
import com.rendavan.home.activity.wxapi.WXEntryActivity;
import com.rendavan.util.Bimp;
import com.rendavan.widget.NoScrollViewPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Jobs D1-D8: posting a card, picking pictures, drafts and contributions. */
@RunWith(RobolectricTestRunner.class)
public class PostingTest {

	/** How the last post screen was started. */
	private Intent toPost;

	/** Opens the post screen with the 看帖 tab's post button. */
	PostInterfaceActivity postScreen(RendaVanHomeActivity home) {
		home.findViewById(R.id.post).performClick();
		NoScrollViewPage pager = (NoScrollViewPage) home.findViewById(R.id.show_page);
		FindCardActivity tab = (FindCardActivity) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
		tab.getView().findViewById(R.id.function).performClick();
		toPost = started(home);
		return next(home, PostInterfaceActivity.class);
	}

	/** Types a card and picks its theme on the post screen. */
	static void write(PostInterfaceActivity post, String title, String theme) {
		((EditText) post.findViewById(R.id.post_title)).setText(title);
		EditText content = (EditText) post.findViewById(R.id.post_context);
		content.setText("D内容");
		content.setSelection(content.length());
		post.findViewById(R.id.emoji_view).performClick();
		((GridView) ((ViewGroup) post.findViewById(R.id.add_tool)).getChildAt(0)).performItemClick(null, 0, 0);
		ViewGroup themes = (ViewGroup) post.findViewById(R.id.post_theme_predicate_layout);
		waitFor(() -> themes.getChildCount() > 0);
		post.findViewById(R.id.select_theme_layout).performClick();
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
		pictures.getAdapter().getView(1, null, pictures).findViewById(R.id.grid_select).performClick();
		grid.findViewById(R.id.function_layout).performClick();
		back(from, forResult ? toGrid : null, grid);
	}

	@Test
	public void d1PostACardThatShowsInTheNewestListAndItsTheme() throws Exception {
		RendaVanHomeActivity home = TestSupport.startAppAs(TestSupport.USER1);
		String title = "D1帖子" + System.nanoTime() % 100000;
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
		waitFor(() -> card.getId() > 0);
		waitFor(() -> lastToast().startsWith("EXP +"));
		assertEquals(1, card.getImages().size());
		Intent share = shadowOf(post).getNextStartedActivity();
		assertEquals(ShareDialog.class.getName(), share.getComponent().getClassName());
		assertEquals(card.getId(), share.getIntExtra("share_cardId", 0));
		cards(list).getView(row(list, title), null, list).findViewById(R.id.theme_layout).performClick();
		ThemeActivity theme = next(home, ThemeActivity.class);
		ListView themeCards = (ListView) theme.findViewById(R.id.theme_reply_list);
		waitFor(() -> row(themeCards, title) >= 0);
	}

	@Test
	public void d1ACardNeedsATheme() {
		PostInterfaceActivity post = postScreen(TestSupport.startAppAs(TestSupport.USER1));
		((EditText) post.findViewById(R.id.post_title)).setText("D1无熊窝");
		((EditText) post.findViewById(R.id.post_context)).setText("内容");
		post.findViewById(R.id.function_layout).performClick();
		assertEquals("请选择帖子熊窝", lastToast());
		assertFalse(post.isFinishing());
	}
}
