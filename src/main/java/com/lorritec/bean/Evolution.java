/*
 * Plain holder for one comment on a post, filled field by field through setters; ids and times are
 * strings, counts and flags are ints, and top is a boolean.
 */
package com.lorritec.bean;

import java.io.Serializable;

/**
 * A comment on a post. Serializable so it can be passed through a Bundle.
 */
public class Evolution implements Serializable {
	private String commentId;// 评论主键
	private String content;// 评论内容
	private String contentId;// 所评段子主键
	private String createTime;// 评论时间
	private String userIconUrl;// 用户头像
	private String userName;// 用户姓名
	/**
	 * The setters do not link praiseCount and ifPraise, so a caller that changes one must update
	 * the other itself.
	 */
	private int praiseCount;// 点赞数
	/**
	 * An int flag, unlike top, which is a boolean.
	 */
	private int ifPraise;// 是否已点赞
	private int high;// 楼层
	/**
	 * Marks a hot comment; isTop is its getter.
	 */
	private boolean top;// 是否热门评论

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getUserIconUrl() {
		return userIconUrl;
	}

	public void setUserIconUrl(String userIconUrl) {
		this.userIconUrl = userIconUrl;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public int getIfPraise() {
		return ifPraise;
	}

	public void setIfPraise(int ifPraise) {
		this.ifPraise = ifPraise;
	}

	public void setHigh(int high) {
		this.high = high;
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}
}
