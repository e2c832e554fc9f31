/*
 * Extends JsonObject with a result holding a list of tag-grouped ThemeUtil entries.
 */
package com.rendavan.util.json;

import com.rendavan.util.ThemeUtil;

import java.util.List;

public class JsonThemes2 extends JsonObject {

	private List<ThemeUtil> result;

	public List<ThemeUtil> getResult() {
		return result;
	}

	public void setResult(List<ThemeUtil> result) {
		this.result = result;
	}

}
