package com.rendavan.util.json;

public class ResponFindTab {

    /**
     * Outer wrapper; the find-tab payload sits under response, null until set.
     */
    private JsonFindTab response;

	/**
	 * @return the response
	 */
	public JsonFindTab getResponse() {
		return response;
	}

	/**
	 * @param response the response to set
	 */
	public void setResponse(JsonFindTab response) {
		this.response = response;
	}

}
