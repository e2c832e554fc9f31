package com.rendavan.util.json;

import com.rendavan.util.ThemeDetailUtil;

public class JsonTheme extends JsonObject {

    /**
     * result is a single theme, not a list as in JsonThemes.
     */
    private ThemeDetailUtil result;

	/**
	 * @return the result
	 */
	public ThemeDetailUtil getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(ThemeDetailUtil result) {
		this.result = result;
	}

}
