package com.rendavan.util.json;

import com.rendavan.util.UserUtil;

import java.util.List;

public class JsonUsers extends JsonObject {

    /**
     * result is a list of users; null until set.
     */
    private List<UserUtil> result;

	/**
	 * @return the result
	 */
	public List<UserUtil> getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(List<UserUtil> result) {
		this.result = result;
	}


}
