package com.rendavan.util.json;

import com.rendavan.util.ImUser;

public class JsonImUser {

	/**
	 * Unlike its siblings this does not extend JsonObject, and its field name is capitalised.
	 */
	private ImUser IMUser;

	/**
	 * @return the iMUser
	 */
	public ImUser getIMUser() {
		return IMUser;
	}

	/**
	 * @param iMUser
	 *            the iMUser to set
	 */
	public void setIMUser(ImUser iMUser) {
		IMUser = iMUser;
	}
}
