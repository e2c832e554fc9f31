package com.rendavan.util.json;

public class ResponCard {

    /**
     * Outer wrapper; the card payload sits under response, null until set.
     */
    private JsonCard response;

	/**
	 * @return the response
	 */
	public JsonCard getResponse() {
		return response;
	}

	/**
	 * @param response the response to set
	 */
	public void setResponse(JsonCard response) {
		this.response = response;
	}

}
