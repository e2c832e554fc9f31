/*
 * Pairs one top-level comment with the list of comments replying to it; each is set separately, so
 * either stays null if never assigned.
 */
package com.rendavan.util;

import java.util.List;

public class ReplyCommentUtil {

	private CommentUtil topicComment;
	
	private List<CommentUtil> replyList;

	public List<CommentUtil> getReplyList() {
		return replyList;
	}

	public void setReplyList(List<CommentUtil> replyList) {
		this.replyList = replyList;
	}

	public CommentUtil getTopicComment() {
		return topicComment;
	}

	public void setTopicComment(CommentUtil topicComment) {
		this.topicComment = topicComment;
	}
	
}
