package com.rendavan.util.json;

public class ResponBannerUtil {

    /**
     * Outer wrapper; the payload sits under response, null until set.
     */
    private JsonBannerUtil response;

	/**
	 * @return the response
	 */
	public JsonBannerUtil getResponse() {
		return response;
	}

	/**
	 * @param response the response to set
	 */
	public void setResponse(JsonBannerUtil response) {
		this.response = response;
	}

}
