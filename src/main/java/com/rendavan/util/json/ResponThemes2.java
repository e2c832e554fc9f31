/*
 * Wraps a JsonThemes2 as its response field, read and written directly.
 */
package com.rendavan.util.json;

public class ResponThemes2 {

	private JsonThemes2 response;

	public JsonThemes2 getResponse() {
		return response;
	}

	public void setResponse(JsonThemes2 response) {
		this.response = response;
	}

}
