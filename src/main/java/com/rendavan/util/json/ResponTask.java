package com.rendavan.util.json;

public class ResponTask {

    /**
     * Outer wrapper; the single task sits under response, null until set.
     */
    private JsonTask response;

	/**
	 * @return the response
	 */
	public JsonTask getResponse() {
		return response;
	}

	/**
	 * @param response the response to set
	 */
	public void setResponse(JsonTask response) {
		this.response = response;
	}
	
}
