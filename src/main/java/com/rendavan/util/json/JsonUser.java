package com.rendavan.util.json;

import com.rendavan.util.UserUtil;

public class JsonUser extends JsonObject {

    /**
     * result is a single user, not a list as in JsonUsers.
     */
    private UserUtil result;

	/**
	 * @return the result
	 */
	public UserUtil getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(UserUtil result) {
		this.result = result;
	}

}
