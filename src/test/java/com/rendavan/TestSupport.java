package com.rendavan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Starts the stub backend once per JVM and waits on the main looper for network callbacks. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the stub server (once) and points the app's client at it. */
	public static String server() {
		String url = StubServer.start();
		System.setProperty("rendavan.server", url);
		return url;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				Thread.sleep(20);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		fail("condition not reached in time");
	}
}
