/*
 * Checks core rules of OkHttpClientService and MethodUtil without opening a screen. These are how
 * serverUrl rewrites addresses, that getAsyn gives its callback either a parsed answer or an
 * exception, how isFreeze reads the thaw date and time, and how getPostTime words a timestamp. The
 * rendavan.server system property steers serverUrl; one test clears it and restores
 * TestSupport.server()'s value in finally. MethodUtil.user is static and is reset after every
 * test.
 */
package com.rendavan.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rendavan.TestSupport;
import com.rendavan.entity.ThemeEntity;
import com.rendavan.entity.UserEntity;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.squareup.okhttp.Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** The rules of the core classes that every job rests on: the server setting, callbacks and parsing, freeze, times. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	/**
	 * MethodUtil.user is shared by all tests, so it is cleared after each test.
	 */
	@After
	public void logOut() {
		MethodUtil.user = null;
	}

	@Test
	public void serverSettingReplacesSchemeHostAndPort() {
		String server = TestSupport.server();
		assertEquals(server + "/am-v30/api/GetThemes_v2?x=1",
				OkHttpClientService.serverUrl("https://app.service.example:8443/am-v30/api/GetThemes_v2?x=1"));
		assertEquals(server + "/", OkHttpClientService.serverUrl("http://203.0.113.10/"));
		// Without the property the host is kept; finally puts the setting back so later tests
		// still reach the test server.
		System.clearProperty("rendavan.server");
		try {
			// 没有设置时，带token的http地址改走https
			assertEquals("https://app.service.example/am-v30/api/Logout/t1",
					OkHttpClientService.serverUrl("http://app.service.example/am-v30/api/Logout/t1"));
		} finally {
			System.setProperty("rendavan.server", server);
		}
	}

	@Test
	public void answersReachTheCallbackParsedOrAsError() {
		TestSupport.server();
		// The holders are final so the anonymous callbacks can set them, and AtomicReference makes
		// each set visible to the waiting thread.
		AtomicReference<Object> themes = new AtomicReference<>();
		AtomicReference<Object> error = new AtomicReference<>();
		OkHttpClientService.getAsyn("http://app.service.example/am-v30/api/GetThemes_v2",
				new ResultCallback<ResponseObject<List<ThemeEntity>>>() {
					@Override
					public void onError(Request request, Exception e) {
						themes.set(e);
					}

					@Override
					public void onResponse(ResponseObject<List<ThemeEntity>> response) {
						// Takes the first parsed theme entry; an empty result would throw here
						// instead of reaching the assertion.
						themes.set(response.getResponse().getResult().get(0));
					}
				});
		// An unknown page must end in onError; if onResponse ran, error would hold a String and
		// the instanceof check fails.
		OkHttpClientService.getAsyn("http://app.service.example/no-such-page", new ResultCallback<String>() {
			@Override
			public void onError(Request request, Exception e) {
				error.set(e);
			}

			@Override
			public void onResponse(String response) {
				error.set(response);
			}
		});
		// Waits for both answers, which can come in either order.
		TestSupport.waitFor(() -> themes.get() != null && error.get() != null);
		assertFalse(((ThemeEntity) themes.get()).getThemes().isEmpty());
		assertTrue(error.get() instanceof Exception);
	}

	@Test
	public void frozenUntilTheThawTime() {
		MethodUtil.user = new UserEntity();
		MethodUtil.user.setIsfreeze(1);
		// Example: a thaw at 2099-01-01 00:00:00 is still ahead, so the account is frozen; moving
		// the date to 2000-01-01 puts it in the past.
		MethodUtil.user.setThaw_date("2099-01-01");
		MethodUtil.user.setThaw_time("00:00:00");
		assertTrue(MethodUtil.isFreeze());
		MethodUtil.user.setThaw_date("2000-01-01");
		assertFalse(MethodUtil.isFreeze());
	}

	@Test
	public void postTimeIsShownRelativeToNow() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		long now = System.currentTimeMillis();
		assertEquals("刚刚", MethodUtil.getPostTime(f.format(new Date(now - 10000))));
		// format drops milliseconds, which can shorten the elapsed time by up to 999 ms; the extra
		// 1000 ms keeps 5 minutes and 3 hours from slipping below their boundary.
		assertEquals("5分钟前", MethodUtil.getPostTime(f.format(new Date(now - 5 * 60000 - 1000))));
		assertEquals("3小时前", MethodUtil.getPostTime(f.format(new Date(now - 3 * 3600000 - 1000))));
		// A timestamp this old is shown as its date alone, without the time.
		assertEquals("2001-02-03", MethodUtil.getPostTime("2001-02-03 04:05:06"));
	}
}
