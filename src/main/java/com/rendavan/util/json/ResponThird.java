package com.rendavan.util.json;

public class ResponThird {

    /**
     * Outer wrapper; the ThirdApp payload sits under response, null until set.
     */
    private JsonThird response;

	/**
	 * @return the response
	 */
	public JsonThird getResponse() {
		return response;
	}

	/**
	 * @param response the response to set
	 */
	public void setResponse(JsonThird response) {
		this.response = response;
	}

}
