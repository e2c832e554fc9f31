package com.rendavan.activity.setting;

import com.rendavan.activity.WebPageActivity;

/**
 * 关于萌热
 */
public class AboutRendavanWebActivity extends WebPageActivity {

	public AboutRendavanWebActivity() {
		super("关于萌热", "goGetAboutRendavan");
	}
}
