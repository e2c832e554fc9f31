/*
 * Holds three activity counters, for followed themes, topics and praise, each read and written
 * directly.
 */
package com.rendavan.util;

public class MyActionCounts {

	//关注主题数
	private int followThemeCount;
	//话题数
	private int TopicsCount;
	
	private int praiseCount;

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public int getFollowThemeCount() {
		return followThemeCount;
	}

	public void setFollowThemeCount(int followThemeCount) {
		this.followThemeCount = followThemeCount;
	}

	public int getTopicsCount() {
		return TopicsCount;
	}

	/**
	 * The parameter name differs from the capitalized field only in case, so the assignment needs
	 * no this qualifier.
	 */
	public void setTopicsCount(int topicsCount) {
		TopicsCount = topicsCount;
	}
	
}
