/*
 * Holds the version and download details of an upgrade, filled by Gson from a JSON object whose
 * keys match the field names.
 */
package com.zalvazo.childrenwatch.net;

import com.google.gson.Gson;

/**
 * @describe 升级数据信息
 */

public class UpgradeData {
	
	private int versionCode;
	private String version;
	private String upDescribe;
	private String downPath;
	private String upModel;
	
	public int getVersionCode() {
		return versionCode;
	}
	
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getUpDescribe() {
		return upDescribe;
	}
	
	public void setUpDescribe(String upDescribe) {
		this.upDescribe = upDescribe;
	}
	
	public String getDownPath() {
		return downPath;
	}

	public void setDownPath(String downPath) {
		this.downPath = downPath;
	}
	
	public String getUpModel() {
		return upModel;
	}

	public void setUpModel(String upModel) {
		this.upModel = upModel;
	}

	/**
	 * Keys absent from the JSON leave 0 or null, unknown keys are ignored, and a null or empty
	 * string yields null rather than an object.
	 */
	public static UpgradeData parse(String str){
		Gson gson = new Gson();
		return gson.fromJson(str, UpgradeData.class);
	}

	@Override
	public String toString() {
		return "UpgradeData [versionCode=" + versionCode + ", version=" + version + ", upDescribe=" + upDescribe + ", downPath=" + downPath + ", upModel=" + upModel + "]";
	}
}
