package com.rendavan.util.json;

public class ResponComment {

    /**
     * Outer wrapper; the comment payload sits under response, null until set.
     */
    private JsonComment response;

	/**
	 * @return the response
	 */
	public JsonComment getResponse() {
		return response;
	}

	/**
	 * @param response the response to set
	 */
	public void setResponse(JsonComment response) {
		this.response = response;
	}

}
