/*
 * Serializable record of one pushed game: ids, texts, icon, sort, version, platform, size, package
 * name, download URL and screenshots. It is filled through its setters and travels between
 * components as an intent extra; the game page reads name, description, detail, icon and
 * packageUrl.
 */
package com.talvodex.notify.model;

import java.io.Serializable;
import java.util.List;

public class PushSource implements Serializable {

	/**
	 * A fixed serialVersionUID lets compatible field changes still deserialize; changing it makes
	 * instances serialized under the old value throw on reading.
	 */
	private static final long serialVersionUID = 1L;

	private int sourceId;
	private String sourceName;
	private String sourceDesc;
	private String sourceDetail;
	private long updateTime;
	private String icon;
	private String sort;
	private int versionCode;
	private String versionName;
	private int platformCode;
	private String platformName;
	private int size;
	private String apkPackage;
	private String packageUrl;
	/**
	 * Written along with the other fields, so both the list and every element in it must be
	 * Serializable, or serializing the whole PushSource throws NotSerializableException.
	 */
	private List<Object> screenshots;

	public int getSourceId() {
		return sourceId;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getSourceDesc() {
		return sourceDesc;
	}

	public void setSourceDesc(String sourceDesc) {
		this.sourceDesc = sourceDesc;
	}

	public String getSourceDetail() {
		return sourceDetail;
	}

	public void setSourceDetail(String sourceDetail) {
		this.sourceDetail = sourceDetail;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setPlatformCode(int platformCode) {
		this.platformCode = platformCode;
	}

	public void setPlatformName(String platformName) {
		this.platformName = platformName;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setApkPackage(String apkPackage) {
		this.apkPackage = apkPackage;
	}

	public String getPackageUrl() {
		return packageUrl;
	}

	public void setPackageUrl(String packageUrl) {
		this.packageUrl = packageUrl;
	}

	public void setScreenshots(List<Object> screenshots) {
		this.screenshots = screenshots;
	}
}
