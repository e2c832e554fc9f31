/*
 * Shows the About page through WebPageActivity, with its title and page name.
 */
package com.rendavan.activity.setting;

import com.rendavan.activity.WebPageActivity;

/**
 * 关于我们
 */
public class AboutRendavanWebActivity extends WebPageActivity {

	public AboutRendavanWebActivity() {
		super("关于我们", "goGetAboutRendavan");
	}
}
