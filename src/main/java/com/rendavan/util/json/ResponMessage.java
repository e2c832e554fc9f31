package com.rendavan.util.json;

public class ResponMessage {

    /**
     * Outer wrapper; the message payload sits under response, null until set.
     */
    private JsonMessage response;

	/**
	 * @return the response
	 */
	public JsonMessage getResponse() {
		return response;
	}

	/**
	 * @param response the response to set
	 */
	public void setResponse(JsonMessage response) {
		this.response = response;
	}

}
