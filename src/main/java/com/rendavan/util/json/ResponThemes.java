package com.rendavan.util.json;

public class ResponThemes {

    /**
     * Outer wrapper; the flat theme list sits under response, null until set.
     */
    private JsonThemes response;

	/**
	 * @return the response
	 */
	public JsonThemes getResponse() {
		return response;
	}

	/**
	 * @param response the response to set
	 */
	public void setResponse(JsonThemes response) {
		this.response = response;
	}

}
