/*
 * Shows the user agreement page by passing its title and page name to WebPageActivity.
 */
package com.rendavan.activity.login;

import com.rendavan.activity.WebPageActivity;

/**
 * 用户协议
 */
public class AccountAgreementWebActivity extends WebPageActivity {

	public AccountAgreementWebActivity() {
		super("用户协议", "goGetAgreement");
	}
}
