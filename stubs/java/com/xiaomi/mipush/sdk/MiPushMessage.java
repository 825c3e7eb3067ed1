/*
 * Stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushMessage (not served on Maven
 * Central): one pushed message, with the members the app and its tests use.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String content;
	/** 1 for a pass-through message, 0 for a notification. */
	private int passThrough;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getPassThrough() {
		return passThrough;
	}

	public void setPassThrough(int passThrough) {
		this.passThrough = passThrough;
	}

	@Override
	public String toString() {
		return "MiPushMessage{title=" + title + ", content=" + content + ", passThrough=" + passThrough + "}";
	}
}
