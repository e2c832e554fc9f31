/*
 * Covers the settings entries other than account actions: sending feedback, rating the app and
 * opening the about page. settings() starts the app logged in as USER1 and opens settings from the
 * person centre's gear. feedback() is shared with SettingJobsTest: it fills the text, presses send
 * and returns the screen without waiting, so callers wait for the toast or for finishing
 * themselves.
 */
package com.rendavan.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.rendavan.AccountSteps;
import com.rendavan.TestSupport;
import com.rendavan.home.activity.R;
import com.rendavan.home.activity.RendaVanHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Feedback, rating the app, the about page and the message switch, from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	/** Starts the app logged in and opens the settings through the person centre's gear. */
	static SettingActivity settings() {
		RendaVanHomeActivity home = TestSupport.startAppAs(TestSupport.USER1);
		AccountSteps.myTab(home, R.id.back).performClick();
		return TestSupport.next(home, SettingActivity.class);
	}

	/**
	 * Returns at once after pressing send. A success finishes the screen later, so callers wait on
	 * isFinishing or on the toast.
	 */
	static FeedBackActivity feedback(SettingActivity settings, String text) {
		settings.findViewById(R.id.feedback).performClick();
		FeedBackActivity feedback = TestSupport.next(settings, FeedBackActivity.class);
		((TextView) feedback.findViewById(R.id.feedback_text)).setText(text);
		feedback.findViewById(R.id.function_layout).performClick();
		return feedback;
	}

	@Test
	public void feedbackIsSent() {
		FeedBackActivity feedback = feedback(settings(), "希望能夜间模式");
		TestSupport.waitFor(feedback::isFinishing);
		assertEquals("反馈成功", TestSupport.lastToast());
	}

	@Test
	public void emptyFeedbackIsRefused() {
		FeedBackActivity feedback = feedback(settings(), "");
		// The empty text is refused with a toast, and the screen stays open.
		TestSupport.settle();
		assertEquals("请输入信息", TestSupport.lastToast());
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void rateTheAppAndTheAboutPage() {
		SettingActivity settings = settings();
		settings.findViewById(R.id.go_score).performClick();
		// Rating starts a view intent for the app's store page, built from its package name.
		Intent market = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.rendavan.home.activity", market.getDataString());
		settings.findViewById(R.id.about_rendavan).performClick();
		AboutRendavanWebActivity about = TestSupport.next(settings, AboutRendavanWebActivity.class);
		// The about page's header reads 关于我们.
		assertEquals("关于我们", ((TextView) about.findViewById(R.id.rendavan_header_name)).getText().toString());
	}
}
