package com.rendavan.util.json;

public class ResponObject1<T> {

    /**
     * T is only a compile-time parameter passed to JsonObject1; it is erased at runtime.
     */
    private JsonObject1<T> response;

	/**
	 * @return the response
	 */
	public JsonObject1<T> getResponse() {
		return response;
	}

	/**
	 * @param response the response to set
	 */
	public void setResponse(JsonObject1<T> response) {
		this.response = response;
	}

}
