package com.rendavan.util.json;

import com.rendavan.util.MyMessageCountsUtil;

public class JsonMyMessageCounts extends JsonObject {

	/**
	 * result is a single message-counts object; null until set.
	 */
	private MyMessageCountsUtil result;

	/**
	 * @return the result
	 */
	public MyMessageCountsUtil getResult() {
		return result;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(MyMessageCountsUtil result) {
		this.result = result;
	}
	
}
