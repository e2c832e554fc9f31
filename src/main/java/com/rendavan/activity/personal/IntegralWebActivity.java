/*
 * Shows the experience rules page through WebPageActivity, with its title and page name.
 */
package com.rendavan.activity.personal;

import com.rendavan.activity.WebPageActivity;

/**
 * 经验规则
 */
public class IntegralWebActivity extends WebPageActivity {

	public IntegralWebActivity() {
		super("经验规则", "goGetIntegralRule");
	}
}
