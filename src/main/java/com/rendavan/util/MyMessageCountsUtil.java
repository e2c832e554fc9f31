/*
 * Carries three independent int counters, for collections, news and comments, through plain
 * getters and setters with no validation, so any value set passes through unchanged.
 */
package com.rendavan.util;

public class MyMessageCountsUtil {

	private int collectionCount;
	
	private int newsCount;
	
	private int commentCount;

	public int getCollectionCount() {
		return collectionCount;
	}

	public void setCollectionCount(int collectionCount) {
		this.collectionCount = collectionCount;
	}

	public int getNewsCount() {
		return newsCount;
	}

	public void setNewsCount(int newsCount) {
		this.newsCount = newsCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}
	
}
