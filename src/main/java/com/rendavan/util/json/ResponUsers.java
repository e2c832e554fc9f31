package com.rendavan.util.json;

public class ResponUsers {

    /**
     * Outer wrapper; the user list sits under response, null until set.
     */
    private JsonUsers response;

	/**
	 * @return the response
	 */
	public JsonUsers getResponse() {
		return response;
	}

	/**
	 * @param response the response to set
	 */
	public void setResponse(JsonUsers response) {
		this.response = response;
	}

}
