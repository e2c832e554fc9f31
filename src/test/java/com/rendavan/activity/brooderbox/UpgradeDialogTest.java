/*
 * Starts UpgradeDialog with a level name in lv and a level code in code. It checks that the code
 * is shown as a digit and the name behind a fixed label, and that the dialog finishes when the
 * close image is tapped.
 */
package com.rendavan.activity.brooderbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.rendavan.home.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {

	@Test
	public void showsTheLevelReachedAndClosesOnTheCross() {
		// The code is given as a word and expected on screen as 5.
		Intent intent = new Intent().putExtra("lv", "熊宝").putExtra("code", "five");
		ActivityController<UpgradeDialog> controller = Robolectric.buildActivity(UpgradeDialog.class, intent).setup();
		UpgradeDialog dialog = controller.get();
		assertEquals("5", ((TextView) dialog.findViewById(R.id.lv_num_text)).getText().toString());
		assertEquals("最新达到的等级熊宝", ((TextView) dialog.findViewById(R.id.lv_text)).getText().toString());
		dialog.findViewById(R.id.close_img).performClick();
		assertTrue(dialog.isFinishing());
	}
}
