package com.rendavan.util.json;

public class ResponUser {

    /**
     * Outer wrapper; the single user sits under response, null until set.
     */
    private JsonUser response;

	/**
	 * @return the response
	 */
	public JsonUser getResponse() {
		return response;
	}

	/**
	 * @param response the response to set
	 */
	public void setResponse(JsonUser response) {
		this.response = response;
	}

}
