package com.rendavan.util.json;

public class ResponTheme {

    /**
     * Outer wrapper; the single theme sits under response, null until set.
     */
    private JsonTheme response;

	/**
	 * @return the response
	 */
	public JsonTheme getResponse() {
		return response;
	}

	/**
	 * @param response the response to set
	 */
	public void setResponse(JsonTheme response) {
		this.response = response;
	}

}
