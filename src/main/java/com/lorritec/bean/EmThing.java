/*
 * Holds one content entry for the lists: its text, praise count and praise state, image and video
 * URLs, author details, and ids for content, collection and comment. It is only getters and
 * setters with no checks. It is Serializable, so the adapter can put a whole item into an Intent
 * extra.
 */
package com.lorritec.bean;

import android.graphics.Bitmap;

import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;

public class EmThing implements Serializable {
	private String content;// 内容
	@Id
	private int goodNumber;// 点赞数
	private String imageUrl;// 图片url
	private Bitmap videoImage;// 封面
	private String videoUrl;// 视频url
	private String userName;// 用户姓名
	private String contentId;// 内容主键
	/**
	 * The adapter decides praise state from isGood alone and does not read this int.
	 */
	private int ifPraise;// 是否已点赞
	private String isGood;// 是否已赞（"赞"为未赞，"已赞"为已赞）
	/**
	 * Both flags are ints that start at 0 until a setter changes them.
	 */
	private int ifimage=0;// 是否有图片
	private int ifanony=0;// 是否匿名
	private String loginTime;// 登陆时间
	private String userIconUrl;// 用户图标
	private String collectId; // 收藏主键
	private int contentType; // 收藏的是视频还是图片
	private String commentId;// 评论主键
	private int imageWidth;
	private int imageHiegh;
	
	public int getImageWidth() {
		return imageWidth;
	}
	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}
	public int getImageHiegh() {
		return imageHiegh;
	}
	public void setImageHiegh(int imageHiegh) {
		this.imageHiegh = imageHiegh;
	}
	public String getCollectId() {
		return collectId;
	}
	public void setCollectId(String collectId) {
		this.collectId = collectId;
	}
	
	public int getContentType() {
		return contentType;
	}
	public void setContentType(int contentType) {
		this.contentType = contentType;
	}
	
	public String getCommentId() {
		return commentId;
	}
	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}
	public Bitmap getVideoImage() {
		return videoImage;
	}
	public void setVideoImage(Bitmap videoImage) {
		this.videoImage = videoImage;
	}
	public String getContentId() {
		return contentId;
	}
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}
	public String getVideoUrl() {
		return videoUrl;
	}
	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}
	public int getIfanony() {
		return ifanony;
	}
	public void setIfanony(int ifanony) {
		this.ifanony = ifanony;
	}
	public int getIfimage() {
		return ifimage;
	}
	public void setIfimage(int ifimage) {
		this.ifimage = ifimage;
	}
	public int getIfPraise() {
		return ifPraise;
	}
	public void setIfPraise(int ifPraise) {
		this.ifPraise = ifPraise;
	}
	/**
	 * Callers compare this value with equals, so it should be set before the item is bound.
	 */
	public String getIsGood() {
		return isGood;
	}
	public void setIsGood(String isGood) {
		this.isGood = isGood;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getLoginTime() {
		return loginTime;
	}
	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}
	public String getUserIconUrl() {
		return userIconUrl;
	}
	public void setUserIconUrl(String userIconUrl) {
		this.userIconUrl = userIconUrl;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getGoodNumber() {
		return goodNumber;
	}
	/**
	 * Accepts any int; the adapter adds one on a praise tap and subtracts one when the request
	 * fails, so a failed praise restores the original count.
	 */
	public void setGoodNumber(int goodNumber) {
		this.goodNumber = goodNumber;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
