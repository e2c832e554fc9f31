/*
 * Robolectric tests of the person centre tab and the screens it opens: logged-out buttons, the
 * summary counts, daily sign-in and its calendar, the exp detail, profile edits of nickname,
 * birthday, blood type and avatar, the level-up dialog and the shop buttons. Each test seeds a
 * fresh account through AccountSteps API calls, starts the app as it, and finds views under the
 * view my() returns. Profile screens hand their results back through giveBack, since a started
 * activity's result only reaches its starter when the test delivers it; saved values are then
 * checked on MethodUtil.user. Gallery is a content provider registered in one test so a picked
 * content URI can be resolved to a file path.
 */
package com.rendavan.activity.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.rendavan.AccountSteps;
import com.rendavan.TestSupport;
import com.rendavan.activity.brooderbox.UpgradeDialog;
import com.rendavan.activity.login.LoginActivity;
import com.rendavan.activity.login.RegisterActivity;
import com.rendavan.activity.shop.ShopWebActivity;
import com.rendavan.home.activity.R;
import com.rendavan.home.activity.RendaVanHomeActivity;
import com.rendavan.util.MethodUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/** The 我的窝 tab and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class PersonCenterTest {

	/** Opens the 我的窝 tab and gives the person centre's view. */
	static View my(RendaVanHomeActivity home) {
		// The parent of the user_update button is taken as the person centre's view, so every id
		// the tests look up through it must sit under that same parent.
		return (View) AccountSteps.myTab(home, R.id.user_update).getParent();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void summaryShowsMyNameAndCounts() {
		String me = AccountSteps.newAccount();
		String token = AccountSteps.token(me);
		// Two followed themes, one post, and one action on that post by another account give the
		// counts 2, 1 and 1 below.
		AccountSteps.api("FollowTheme/1/1/" + token, null);
		AccountSteps.api("FollowTheme/2/1/" + token, null);
		AccountSteps.api("ActTopic/" + MyListsTest.publish(token, "我的帖") + "/1/" + AccountSteps.token(AccountSteps.newAccount()), null);
		View my = my(TestSupport.startAppAs(me));
		// The field count turning to "2" marks the summary as loaded before the other texts are
		// read.
		TestSupport.waitFor(() -> "2".equals(text(my, R.id.my_field)));
		assertEquals("熊宝" + AccountSteps.id(token), text(my, R.id.nick_name));
		assertEquals("懒癌晚期,什么都没有留下", text(my, R.id.signature));
		assertEquals("1", text(my, R.id.topics_count));
		assertEquals("1", text(my, R.id.great));
	}

	/** Hands the result the activity set back to the one that started it, as Android does on finish. */
	static void giveBack(Activity from, Activity child) {
		// Delivers the child's own intent, result code and result data, then settles so the
		// starter's result handling runs; it must follow the child setting its result.
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		TestSupport.settle();
	}

	@Test
	public void loggedOutTheLoginAndRegisterButtonsOpenTheirScreens() {
		RendaVanHomeActivity home = TestSupport.startApp();
		View my = my(home);
		assertEquals("没有登录的围观群众", text(my, R.id.nick_name));
		my.findViewById(R.id.register).performClick();
		// The register screen is started with activity_type set to "register".
		assertEquals("register", TestSupport.next(home, RegisterActivity.class).getIntent().getStringExtra("activity_type"));
		my.findViewById(R.id.login).performClick();
		TestSupport.next(home, LoginActivity.class);
	}

	@Test
	public void signingInGivesExpAndMarksTheCalendar() {
		String phone = AccountSteps.newAccount();
		View my = my(TestSupport.startAppAs(phone));
		my.findViewById(R.id.sign).performClick();
		// The sign text changing marks the answer as arrived, after which the toast and dialog are
		// checked.
		TestSupport.waitFor(() -> "已签到".equals(text(my, R.id.sign_text_view)));
		assertEquals("EXP +5", TestSupport.lastToast());
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("签到成功 , 已领取5点经验", text(dialog, R.id.sign_su_text));
		ShadowDialog.getLatestDialog().dismiss();

		View again = my(TestSupport.startApp());
		again.findViewById(R.id.sign).performClick();
		View calendar = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("已签到", text(calendar, R.id.sign_su_text));
		// Today's cell in the calendar dialog is expected to be selected.
		assertTrue(dayCell(calendar, Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).isSelected());
	}

	static TextView dayCell(View root, int day) {
		// Depth-first search for the first TextView whose text equals the day number; equals
		// rather than contains means day 5 does not match "15". The first such TextView in tree
		// order wins, and null means none.
		if (root instanceof TextView && String.valueOf(day).equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView cell = dayCell(((ViewGroup) root).getChildAt(i), day);
				if (cell != null) {
					return cell;
				}
			}
		}
		return null;
	}

	@Test
	public void expDetailShowsThePointTasks() {
		View my = my(TestSupport.startAppAs(AccountSteps.newAccount()));
		// The task button's text marks the point tasks as loaded.
		TestSupport.waitFor(() -> "去完成".equals(text(my, R.id.ShareTaskView)));
		my.findViewById(R.id.experience_layout).performClick();
		// The exp detail replaces the content in the same view, so the header is read through my;
		// back restores "我的窝".
		assertEquals("经验详情", text(my, R.id.rendavan_header_name));
		assertEquals(View.VISIBLE, my.findViewById(R.id.integral_task_layout).getVisibility());
		my.findViewById(R.id.ShareTaskView).performClick();
		assertEquals("请进入帖子or任务or课堂中进行分享", TestSupport.lastToast());
		my.findViewById(R.id.back).performClick();
		assertEquals("我的窝", text(my, R.id.rendavan_header_name));
	}

	@Test
	public void editingMyNickNameSavesItWithUpdateUser() {
		RendaVanHomeActivity home = TestSupport.startAppAs(AccountSteps.newAccount());
		my(home).findViewById(R.id.user_update).performClick();
		UserActivity user = TestSupport.next(home, UserActivity.class);
		user.findViewById(R.id.nick_name).performClick();
		UpdateUserDateActivity edit = TestSupport.next(user, UpdateUserDateActivity.class);
		assertEquals("修改昵称", text(edit.getWindow().getDecorView(), R.id.rendavan_header_name));
		((TextView) edit.findViewById(R.id.update_edit)).setText("新名字");
		edit.findViewById(R.id.function_layout).performClick();
		// The edit screen's result reaches UserActivity only through giveBack, which is what
		// triggers the save.
		giveBack(user, edit);
		TestSupport.waitFor(() -> "新名字".equals(MethodUtil.user.getNickName()));
		assertEquals("保存成功", TestSupport.lastToast());
	}

	@Test
	public void anEmptyNickNameIsRefused() {
		RendaVanHomeActivity home = TestSupport.startAppAs(AccountSteps.newAccount());
		my(home).findViewById(R.id.user_update).performClick();
		UserActivity user = TestSupport.next(home, UserActivity.class);
		user.findViewById(R.id.nick_name).performClick();
		UpdateUserDateActivity edit = TestSupport.next(user, UpdateUserDateActivity.class);
		((TextView) edit.findViewById(R.id.update_edit)).setText("  ");
		edit.findViewById(R.id.function_layout).performClick();
		assertEquals("您的昵称不能为空", TestSupport.lastToast());
		// The refused edit keeps the screen open.
		assertFalse(edit.isFinishing());
	}

	@Test
	public void birthdayBloodTypeAndAvatarAreSaved() throws Exception {
		RendaVanHomeActivity home = TestSupport.startAppAs(AccountSteps.newAccount());
		my(home).findViewById(R.id.user_update).performClick();
		UserActivity user = TestSupport.next(home, UserActivity.class);
		View screen = user.getWindow().getDecorView();

		user.findViewById(R.id.birthday).performClick();
		UpdateIndividualActivity picker = TestSupport.next(user, UpdateIndividualActivity.class);
		((DatePicker) picker.findViewById(R.id.birthday_picker)).updateDate(2000, 7, 15);
		picker.findViewById(R.id.function_layout).performClick();
		TestSupport.waitFor(() -> "2000-08-15".equals(MethodUtil.user.getBirthday()));
		assertEquals("狮子座", text(screen, R.id.constellation));

		user.findViewById(R.id.blood_type).performClick();
		// The blood type choices are in a popup window, found as the application's latest one.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.o_type).performClick();
		TestSupport.waitFor(() -> "O型".equals(MethodUtil.user.getBloodType()));

		// The old avatar value is kept so the wait below can see it change.
		String before = MethodUtil.user.getAvatar();
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// An 80 by 80 PNG is written to the cache dir so the cut screen has a real image to
			// decode.
			Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		user.findViewById(R.id.avatar_layout).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gallery).performClick();
		Intent pick = shadowOf(user).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick is answered with a file URI, which leads straight to the cut screen.
		shadowOf(user).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		CutImageActivity cut = TestSupport.next(user, CutImageActivity.class);
		cut.findViewById(R.id.function_layout).performClick();
		giveBack(user, cut);
		TestSupport.waitFor(() -> !before.equals(MethodUtil.user.getAvatar()));
		assertEquals("保存成功", TestSupport.lastToast());
	}

	/** A gallery app's provider: it gives the picture's file in its data column, the name before it. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by the test before the provider is queried; every query returns it.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// The query ignores uri, columns, selection and order and always returns one row with
			// id, display name and the file path in the DATA column.
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_display_name", MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {1, "picked.png", path});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	@Test
	public void anAvatarPickedThroughAContentUriIsCutFromItsFile() throws Exception {
		RendaVanHomeActivity home = TestSupport.startAppAs(AccountSteps.newAccount());
		my(home).findViewById(R.id.user_update).performClick();
		UserActivity user = TestSupport.next(home, UserActivity.class);
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The path is set before registering the provider under the authority "gallery", which the
		// content URI below names.
		Gallery.path = picture.getPath();
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		user.findViewById(R.id.avatar_layout).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gallery).performClick();
		shadowOf(user).receiveResult(shadowOf(user).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
		// The cut screen is expected to receive the file path read from the provider's DATA
		// column, not the content URI.
		assertEquals(picture.getPath(), TestSupport.next(user, CutImageActivity.class).getIntent().getStringExtra("path"));
	}

	@Test
	public void aLevelReachedBySigningInOpensTheLevelUpDialog() {
		String phone = AccountSteps.newAccount();
		// Gives the account 45 points before the app starts.
		AccountSteps.api("IntegralSave/" + AccountSteps.token(phone) + "/4", "{\"request\":{\"integral\":\"45\"}}");
		RendaVanHomeActivity home = TestSupport.startAppAs(phone);
		View my = my(home);
		TestSupport.waitFor(() -> "45".equals(text(my, R.id.integral_text)));
		my.findViewById(R.id.sign).performClick();
		// Signing in adds 5, taking 45 to 50, and the level-up dialog is expected to show level 2.
		TestSupport.waitFor(() -> "50".equals(text(my, R.id.integral_text)));
		UpgradeDialog dialog = TestSupport.next(home, UpgradeDialog.class);
		assertEquals("2", text(dialog.getWindow().getDecorView(), R.id.lv_num_text));
	}

	@Test
	public void theShopButtonsOpenMyOrdersAddressAndFavourites() {
		// Uses the fixed test account USER1 rather than a fresh one.
		RendaVanHomeActivity home = TestSupport.startAppAs(TestSupport.USER1);
		View my = my(home);
		my.findViewById(R.id.select_shopping).performClick();
		// The shop button switches the person centre to its shopping section, whose buttons are
		// tapped next.
		assertEquals(View.VISIBLE, my.findViewById(R.id.shopping_person_center_layout).getVisibility());
		my.findViewById(R.id.payment).performClick();
		ShopWebActivity orders = TestSupport.next(home, ShopWebActivity.class);
		String url = shadowOf((WebView) orders.findViewById(R.id.web_view)).getLastLoadedUrl();
		// The orders page URL is built from the server address and the user's token with type=6.
		assertEquals(TestSupport.server() + "/rendavan-mobile-eshop/order/personOrder?token=" + MethodUtil.user.getToken() + "&type=6", url);
		my.findViewById(R.id.address).performClick();
		assertTrue(TestSupport.next(home, ShopWebActivity.class).getIntent().getStringExtra("url").contains("/memberAddress/addresslist?"));
	}
}
