/*
 * Holds one card's data as a plain bean: text, author, theme, image list, separate counters for
 * comments, praise, collections and bad marks, the user lists for praise and bad marks, and int
 * flags for stick, acted and collected state. Each accessor reads or writes its field directly
 * with no checks or copying, so a list passed to a setter stays shared with the caller. Nothing
 * keeps a count in step with its user list.
 */
package com.rendavan.util;

import java.util.List;

public class CardDetailUtil {

	/**
	 * themeId and picId are Strings while id and topicId are ints; keep these types when mapping
	 * data into this class.
	 */
	private String themeId;
	
	private String picId;
	
	private int id;
	
	private String content;
	
	private String title;
	
	/**
	 * stick, hasActed and hasCollected are ints rather than booleans; the class attaches no
	 * meaning to any particular value.
	 */
	private int stick;
	
	private int hasActed;
	
	/**
	 * The date stays an unparsed String; any formatting or comparison must happen in the caller.
	 */
	private String createdDate;
	
	private UserUtil user;
	
	private ThemeDetailUtil theme;
	
	private List<CardImageUtil> images;
	
	private int commentCount;
	
	/**
	 * praiseCount and badCount are stored apart from praiseUsers and badUsers, so their values can
	 * differ from those list sizes.
	 */
	private int praiseCount;
	
	private int collectedCount;
	
	private int badCount;
	
	private List<UserUtil> badUsers;
	
	private List<UserUtil> praiseUsers;
	
	private int hasCollected;
	
	private int topicId;
	
	/**
	 * @return the topicId
	 */
	public int getTopicId() {
		return topicId;
	}

	/**
	 * @param topicId the topicId to set
	 */
	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	/**
	 * @return the themeId
	 */
	public String getThemeId() {
		return themeId;
	}

	/**
	 * @param themeId the themeId to set
	 */
	public void setThemeId(String themeId) {
		this.themeId = themeId;
	}

	/**
	 * @return the picId
	 */
	public String getPicId() {
		return picId;
	}

	/**
	 * @param picId the picId to set
	 */
	public void setPicId(String picId) {
		this.picId = picId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getStick() {
		return stick;
	}

	public void setStick(int stick) {
		this.stick = stick;
	}

	public int getHasActed() {
		return hasActed;
	}

	public void setHasActed(int hasActed) {
		this.hasActed = hasActed;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public UserUtil getUser() {
		return user;
	}

	public void setUser(UserUtil user) {
		this.user = user;
	}

	public ThemeDetailUtil getTheme() {
		return theme;
	}

	public void setTheme(ThemeDetailUtil theme) {
		this.theme = theme;
	}

	public List<CardImageUtil> getImages() {
		return images;
	}

	public void setImages(List<CardImageUtil> images) {
		this.images = images;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<UserUtil> getBadUsers() {
		return badUsers;
	}

	public void setBadUsers(List<UserUtil> badUsers) {
		this.badUsers = badUsers;
	}

	public List<UserUtil> getPraiseUsers() {
		return praiseUsers;
	}

	public void setPraiseUsers(List<UserUtil> praiseUsers) {
		this.praiseUsers = praiseUsers;
	}

	public int getHasCollected() {
		return hasCollected;
	}

	public void setHasCollected(int hasCollected) {
		this.hasCollected = hasCollected;
	}

	public int getCollectedCount() {
		return collectedCount;
	}

	public void setCollectedCount(int collectedCount) {
		this.collectedCount = collectedCount;
	}

	public int getBadCount() {
		return badCount;
	}

	public void setBadCount(int badCount) {
		this.badCount = badCount;
	}
	
}
