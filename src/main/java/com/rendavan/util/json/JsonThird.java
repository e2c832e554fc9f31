package com.rendavan.util.json;

import com.rendavan.util.ThirdApp;

public class JsonThird extends JsonObject {

    /**
     * result is a single ThirdApp object; null until set.
     */
    private ThirdApp result;

	/**
	 * @return the result
	 */
	public ThirdApp getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(ThirdApp result) {
		this.result = result;
	}
}
