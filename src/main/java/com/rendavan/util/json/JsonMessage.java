package com.rendavan.util.json;

import com.rendavan.util.MessageUtil;

import java.util.List;

public class JsonMessage extends JsonObject {

    /**
     * result holds messages as a list; null until set, not empty.
     */
    private List<MessageUtil> result;

	/**
	 * @return the result
	 */
	public List<MessageUtil> getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(List<MessageUtil> result) {
		this.result = result;
	}
}
