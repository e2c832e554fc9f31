package com.rendavan.util.json;

import com.rendavan.util.FindTabUtil;

import java.util.List;

public class JsonFindTab extends JsonObject {

    /**
     * result holds the find tabs as a list; null until set.
     */
    private List<FindTabUtil> result;

	/**
	 * @return the result
	 */
	public List<FindTabUtil> getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(List<FindTabUtil> result) {
		this.result = result;
	}

}
