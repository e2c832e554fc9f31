package com.rendavan.util.json;

import com.rendavan.util.SearchResultUtil;

public class JsonSearch extends JsonObject {

	/**
	 * result groups topics, users and themes; null until set.
	 */
	private SearchResultUtil result;

	/**
	 * @return the result
	 */
	public SearchResultUtil getResult() {
		return result;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(SearchResultUtil result) {
		this.result = result;
	}

}
