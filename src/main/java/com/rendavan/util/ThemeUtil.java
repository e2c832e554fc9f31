/*
 * Groups a list of theme details under one tag string, both held by reference and null until set.
 */
package com.rendavan.util;

import java.util.List;

public class ThemeUtil {
	
	private String tag;
	
	private List<ThemeDetailUtil> themes;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public List<ThemeDetailUtil> getThemes() {
		return themes;
	}

	public void setThemes(List<ThemeDetailUtil> themes) {
		this.themes = themes;
	}
	
}
