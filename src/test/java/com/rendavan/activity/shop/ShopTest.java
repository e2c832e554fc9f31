/*
 * Drives the shop screens under Robolectric by calling the WebView's "rendavan" JavaScript
 * interface directly, as the page would. The static helpers build on each other. shop() opens a
 * ShopWebActivity from the person centre, and web() and bridge() read from that screen.
 * logInFrom() completes a login that the bridge started and passes the LoginActivity's result back
 * to the activity that opened it. Each test then checks the WebView's last loaded URL, the next
 * started activity or a toast.
 */
package com.rendavan.activity.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.rendavan.AccountSteps;
import com.rendavan.TestSupport;
import com.rendavan.activity.login.LoginActivity;
import com.rendavan.activity.shop.js.ShopJsMethod;
import com.rendavan.home.activity.R;
import com.rendavan.home.activity.RendaVanHomeActivity;
import com.rendavan.util.MethodUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shop tab, the shop page's JavaScript bridge and paying an order. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	/** Starts the app logged in and opens my unpaid orders from the person centre's shop panel. */
	static ShopWebActivity shop() {
		RendaVanHomeActivity home = TestSupport.startAppAs(TestSupport.USER1);
		// Two clicks in order: the shop panel of the person centre, then its payment entry.
		AccountSteps.myTab(home, R.id.select_shopping).performClick();
		AccountSteps.myTab(home, R.id.payment).performClick();
		return TestSupport.next(home, ShopWebActivity.class);
	}

	static WebView web(ShopWebActivity shop) {
		return (WebView) shop.findViewById(R.id.web_view);
	}

	/** The object the page reaches as window.rendavan. */
	static ShopJsMethod bridge(ShopWebActivity shop) {
		// The interface is looked up by the name the page uses; a different registered type would
		// fail the cast here.
		return (ShopJsMethod) shadowOf(web(shop)).getJavascriptInterface("rendavan");
	}

	/** Logs USER1 in on the login screen the bridge opened over the screen, and hands the result back to it. */
	static void logInFrom(Activity from) {
		LoginActivity login = TestSupport.next(from, LoginActivity.class);
		((TextView) login.findViewById(R.id.account_edit)).setText(TestSupport.USER1);
		((TextView) login.findViewById(R.id.password_edit)).setText(TestSupport.PASSWORD);
		login.findViewById(R.id.login).performClick();
		// Waits until the login screen finishes, so its result code and intent are set before they
		// are read below.
		TestSupport.waitFor(login::isFinishing);
		// receiveResult matches login.getIntent() to the request made by from and delivers the
		// result as onActivityResult would.
		shadowOf(from).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	@Test
	public void theShopTabShowsTheStoreWithTheTokenAndLogsInThere() {
		RendaVanHomeActivity home = TestSupport.startAppAs(TestSupport.USER1);
		home.findViewById(R.id.shopping).performClick();
		TestSupport.settle();
		// Item 2 of the home ViewPager holds the shop tab.
		assertEquals(2, home.getViewPager().getCurrentItem());
		ShoppingActivity tab = null;
		// The manager lists every tab's fragment, so the shop tab is picked out by type.
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof ShoppingActivity) {
				tab = (ShoppingActivity) f;
			}
		}
		assertNotNull(tab);
		WebView web = (WebView) tab.getView().findViewById(R.id.web_view);
		// The store page is loaded on the test server with the signed-in user's token as a query
		// parameter.
		assertEquals(TestSupport.server() + "/mobile?token=" + MethodUtil.user.getToken(), shadowOf(web).getLastLoadedUrl());

		((ShopJsMethod) shadowOf(web).getJavascriptInterface("rendavan")).enterLogin();
		logInFrom(home);
		assertEquals("javascript:isAppLogin(1)", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void theBridgeLogsInGivesTheTokenOpensPagesGoesHomeAndBack() {
		ShopWebActivity shop = shop();
		ShopJsMethod bridge = bridge(shop);
		assertEquals(MethodUtil.user.getToken(), bridge.getToken());

		bridge.enterLogin();
		logInFrom(shop);
		assertEquals("javascript:isAppLogin(1)", shadowOf(web(shop)).getLastLoadedUrl());

		// The page passes a full address on another host and port; the assertion below expects the
		// same path on TestSupport.server() with the token appended.
		bridge.enterPage("http://shop.example:6060/rendavan-mobile-eshop/goods/1");
		ShopWebActivity page = TestSupport.next(shop, ShopWebActivity.class);
		assertEquals(TestSupport.server() + "/rendavan-mobile-eshop/goods/1?token=" + MethodUtil.user.getToken(),
				shadowOf(web(page)).getLastLoadedUrl());
		// linkToIndex starts the home activity, while back finishes the page's own activity.
		bridge(page).linkToIndex();
		TestSupport.next(page, RendaVanHomeActivity.class);
		bridge(page).back();
		assertTrue(page.isFinishing());
	}

	@Test
	public void payingAnOrderStaysUnpaid() {
		bridge(shop()).orderBuy("1", "");
		// Waits for the payment-failed toast, so the order stays unpaid.
		TestSupport.waitFor(() -> "支付失败".equals(TestSupport.lastToast()));
	}
}
