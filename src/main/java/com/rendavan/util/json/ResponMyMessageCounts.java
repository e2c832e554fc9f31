package com.rendavan.util.json;

public class ResponMyMessageCounts {

	/**
	 * Outer wrapper; the message counts sit under response, null until set.
	 */
	private JsonMyMessageCounts response;

	/**
	 * @return the response
	 */
	public JsonMyMessageCounts getResponse() {
		return response;
	}

	/**
	 * @param response
	 *            the response to set
	 */
	public void setResponse(JsonMyMessageCounts response) {
		this.response = response;
	}

}
