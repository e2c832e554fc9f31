package com.rendavan.util.json;

public class ResponMyActionCounts {

	/**
	 * Outer wrapper; the action counts sit under response, null until set.
	 */
	private JsonMyActionCounts response;

	/**
	 * @return the response
	 */
	public JsonMyActionCounts getResponse() {
		return response;
	}

	/**
	 * @param response
	 *            the response to set
	 */
	public void setResponse(JsonMyActionCounts response) {
		this.response = response;
	}
	
}
