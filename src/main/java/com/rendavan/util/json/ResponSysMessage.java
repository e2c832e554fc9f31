package com.rendavan.util.json;

public class ResponSysMessage {

	/**
	 * Outer wrapper; the system messages sit under response, null until set.
	 */
	private JsonSysMessage response;

	/**
	 * @return the response
	 */
	public JsonSysMessage getResponse() {
		return response;
	}

	/**
	 * @param response
	 *            the response to set
	 */
	public void setResponse(JsonSysMessage response) {
		this.response = response;
	}

}
