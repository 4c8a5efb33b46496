/*
 * Carries an app download URL and a version number as plain strings, with no parsing or
 * comparison.
 */
package com.lorritec.bean;

public class VersionInfo {

    private String appUrl;
	private String versionNum;
	
	public String getAppUrl() {
		return appUrl;
	}
	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}
	public String getVersionNum() {
		return versionNum;
	}
	public void setVersionNum(String versionNum) {
		this.versionNum = versionNum;
	}
}
