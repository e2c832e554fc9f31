/*
 * Checks whether a home-screen shortcut with a given title exists by querying the favorites table
 * of several launcher content providers in turn.
 */
package com.rendavan.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * 桌面快捷方式
 */
public class LauncherUtil {

	private static final String[] AUTHORITIES = { "com.android.launcher.settings",
			"com.android.launcher2.settings", "com.android.launcher3.settings" };

	/**
	 * 在桌面的快捷方式表中查找同名的快捷方式
	 */
	public static boolean isShortCutExist(Context context, String title) {
		// The first provider with a matching row returns true; a provider that throws is skipped
		// and the next one is tried.
		for (String authority : AUTHORITIES) {
			Cursor c = null;
			try {
				c = context.getContentResolver().query(Uri.parse("content://" + authority + "/favorites?notify=true"),
						new String[] { "title" }, "title=?", new String[] { title }, null);
				if (c != null && c.getCount() > 0) {
					return true;
				}
			} catch (Exception e) {
				// 该桌面不存在或没有读取权限
			} finally {
				// The finally block closes the cursor even when the method returns early from
				// inside the try.
				if (c != null) {
					c.close();
				}
			}
		}
		return false;
	}
}
