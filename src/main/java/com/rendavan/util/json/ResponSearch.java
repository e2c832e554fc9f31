package com.rendavan.util.json;

public class ResponSearch {

	/**
	 * Outer wrapper; the search payload sits under response, null until set.
	 */
	private JsonSearch response;

	/**
	 * @return the response
	 */
	public JsonSearch getResponse() {
		return response;
	}

	/**
	 * @param response
	 *            the response to set
	 */
	public void setResponse(JsonSearch response) {
		this.response = response;
	}

}
