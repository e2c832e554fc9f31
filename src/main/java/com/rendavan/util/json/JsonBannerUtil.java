package com.rendavan.util.json;

import com.rendavan.util.BannerUtil;

import java.util.List;

public class JsonBannerUtil extends JsonObject {

    /**
     * Adds a banner list as result on top of JsonObject; null until set.
     */
    private List<BannerUtil> result;

	/**
	 * @return the result
	 */
	public List<BannerUtil> getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(List<BannerUtil> result) {
		this.result = result;
	}

}
