package com.rendavan.util.json;

import com.rendavan.util.CardDetailUtil;

import java.util.List;

public class JsonCards extends JsonObject {

    /**
     * result is a list of cards; null until set, not empty.
     */
    private List<CardDetailUtil> result;

	/**
	 * @return the result
	 */
	public List<CardDetailUtil> getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(List<CardDetailUtil> result) {
		this.result = result;
	}

}
