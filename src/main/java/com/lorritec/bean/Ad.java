/*
 * Plain holder for one recommended app, read and written only through its getters and setters; no
 * method checks or converts a value.
 */
package com.lorritec.bean;

/**
 * A recommended app.
 */
public class Ad {
	private int adId;// 应用主键
	/**
	 * Whole megabytes only, since the field is an int.
	 */
	private int adSize;// 大小（MB）
	private String adContent;// 简介
	private String adIcon;// 图标url
	private String adName;// 名称
	private String adUrl;// 下载地址
	private String adVersion;// 版本

	public int getAdId() {
		return adId;
	}

	public void setAdId(int adId) {
		this.adId = adId;
	}

	public int getAdSize() {
		return adSize;
	}

	public void setAdSize(int adSize) {
		this.adSize = adSize;
	}

	public String getAdContent() {
		return adContent;
	}

	public void setAdContent(String adContent) {
		this.adContent = adContent;
	}

	public String getAdIcon() {
		return adIcon;
	}

	public void setAdIcon(String adIcon) {
		this.adIcon = adIcon;
	}

	public String getAdName() {
		return adName;
	}

	public void setAdName(String adName) {
		this.adName = adName;
	}

	public String getAdUrl() {
		return adUrl;
	}

	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}

	public String getAdVersion() {
		return adVersion;
	}

	public void setAdVersion(String adVersion) {
		this.adVersion = adVersion;
	}
}
