/*
 * A plain holder for the logged-in user's fields, the same set LoginActivity writes to the
 * "System" preferences. Only id, name and local have getters.
 */
package com.raltevik.utils;

/**
 * The logged-in user as stored in the "System" preferences.
 */
public class LoginUserInfo {

	private String id;
	private String name;
	private String password;
	private String headUrl;
	/**
	 * The preference key for this value is "createTime", so code mapping between the two must
	 * spell each one as it is.
	 */
	private String creatTime;
	private String local;
	private String phoneNum;
	private String status;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public void setCreatTime(String creatTime) {
		this.creatTime = creatTime;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
