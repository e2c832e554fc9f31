package com.rendavan.util.json;

import com.rendavan.util.MyActionCounts;

public class JsonMyActionCounts extends JsonObject {

	/**
	 * result is a single counts object; null until set.
	 */
	private MyActionCounts result;

	/**
	 * @return the result
	 */
	public MyActionCounts getResult() {
		return result;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(MyActionCounts result) {
		this.result = result;
	}

}
