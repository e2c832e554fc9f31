/*
 * Pairs one top comment with its list of replies; both are read-only and reuse CommentEntity.
 */
package com.rendavan.entity;

import java.util.List;

/**
 * 评论及其回复
 */
public class ReplyCommentEntity {

    private CommentEntity topicComment;
    private List<CommentEntity> replyList;

    public CommentEntity getTopicComment() {
        return topicComment;
    }

    public List<CommentEntity> getReplyList() {
        return replyList;
    }
}
