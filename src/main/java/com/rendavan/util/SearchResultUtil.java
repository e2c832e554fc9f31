/*
 * Bundles search results into three separate lists of topic cards, users and themes, each stored
 * by reference through its setter and left null until set.
 */
package com.rendavan.util;

import java.util.List;

public class SearchResultUtil {

	private List<CardDetailUtil> topics;
	
	private List<UserUtil> users;
	
	private List<ThemeDetailUtil> themes;

	public List<CardDetailUtil> getTopics() {
		return topics;
	}

	public void setTopics(List<CardDetailUtil> topics) {
		this.topics = topics;
	}

	public List<UserUtil> getUsers() {
		return users;
	}

	public void setUsers(List<UserUtil> users) {
		this.users = users;
	}

	public List<ThemeDetailUtil> getThemes() {
		return themes;
	}

	public void setThemes(List<ThemeDetailUtil> themes) {
		this.themes = themes;
	}
	
}
