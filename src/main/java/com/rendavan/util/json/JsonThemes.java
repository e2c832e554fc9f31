package com.rendavan.util.json;

import com.rendavan.util.ThemeDetailUtil;

import java.util.List;

public class JsonThemes extends JsonObject {

    /**
     * result is a ThemeDetailUtil list, flat rather than grouped by tag.
     */
    private List<ThemeDetailUtil> result;

	/**
	 * @return the result
	 */
	public List<ThemeDetailUtil> getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(List<ThemeDetailUtil> result) {
		this.result = result;
	}

}
