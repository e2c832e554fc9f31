package com.rendavan.util.json;

public class ResponCards {

    /**
     * Outer wrapper; the card list sits under response, null until set.
     */
    private JsonCards response;

	/**
	 * @return the response
	 */
	public JsonCards getResponse() {
		return response;
	}

	/**
	 * @param response the response to set
	 */
	public void setResponse(JsonCards response) {
		this.response = response;
	}

}
