/*
 * A Serializable holder for one guardian, with its data fields and two local flags, all set and
 * read through plain accessors.
 */
package com.zalvazo.childrenwatch.net;

import java.io.Serializable;

/**
 * One guardian of a watch (GuardianList). icon is a URL, or a local path while localHeadIcon is set; select marks a row picked in a list.
 */
public class GuardianInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String phone;
	/**
	 * role is a bare int code; this class gives its values no names.
	 */
	private int role;
	private String name;
	private String sn;
	private String uid;
	private String updateTime;
	/**
	 * Whether icon is read as a path or a URL depends on localHeadIcon, so set both together when
	 * changing the avatar.
	 */
	private String icon;
	private boolean localHeadIcon;
	/**
	 * Defaults to false, so a newly built guardian starts unpicked.
	 */
	private boolean select;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public boolean isLocalHeadIcon() {
		return localHeadIcon;
	}

	public void setLocalHeadIcon(boolean localHeadIcon) {
		this.localHeadIcon = localHeadIcon;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	@Override
	public String toString() {
		// Lists the data fields but leaves out localHeadIcon and select.
		return "GuardianInfo [phone=" + phone + ", role=" + role + ", name=" + name + ", sn=" + sn
				+ ", uid=" + uid + ", updateTime=" + updateTime + ", icon=" + icon + "]";
	}
}
