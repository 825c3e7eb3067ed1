/*
 * Builds a guardian list from a server response. parse locates the outer "obj" member, and
 * parseGuardians reads the array inside its string value, creating one GuardianInfo per element.
 * Fields are matched by key, with "roleName" stored as the name and "upTime" as the update time,
 * and any other key is skipped. Results come back as a GuardianList whose list keeps the server's
 * order.
 */
package com.zalvazo.childrenwatch.net;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GuardianList implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 监护人列表
	 */
	List<GuardianInfo> mGuardians;
	
	public List<GuardianInfo> getGuardians() {
		return mGuardians;
	}

	public void setGuardians(List<GuardianInfo> guardians) {
		this.mGuardians = guardians;
	}

	@Override
	public String toString() {
		return "GuardianList [guardians=" + mGuardians + "]";
	}

	/**
	 * Returns null if "obj" is absent, and a later duplicate "obj" replaces an earlier result. An
	 * IOException is printed rather than thrown, so callers see null or a partial result.
	 */
	public static GuardianList parse(String responseBody) {
		GuardianList datas = null;
		InputStream stream = new ByteArrayInputStream(responseBody.getBytes());
		JsonReader reader = new JsonReader(new InputStreamReader(stream));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("obj")) {
					// The "obj" value is JSON text carried as a string, so parseGuardians decodes it
					// again.
					datas = parseGuardians(reader.nextString());
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return datas;
	}

	/**
	 * An empty array gives an empty list. On an IOException the stack trace is printed and the
	 * returned GuardianList has a null list, since setGuardians runs only after endArray.
	 */
	private static GuardianList parseGuardians(String response) {
		GuardianList guardianList = new GuardianList();
		InputStream stream = new ByteArrayInputStream(response.getBytes());
		JsonReader reader = new JsonReader(new InputStreamReader(stream));
		List<GuardianInfo> guardians = new ArrayList<GuardianInfo>();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				reader.beginObject();
				GuardianInfo guardian = new GuardianInfo();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals("phone")) {
						guardian.setPhone(reader.nextString());
					} else if (name.equals("role")) {
						// role is read with nextInt, so a value such as 1.5 makes JsonReader throw
						// NumberFormatException, which the IOException handler does not catch.
						guardian.setRole(reader.nextInt());
					} else if (name.equals("roleName")) {
						guardian.setName(reader.nextString());
					} else if (name.equals("sn")) {
						guardian.setSn(reader.nextString());
					} else if (name.equals("uid")) {
						guardian.setUid(reader.nextString());
					} else if (name.equals("upTime")) {
						guardian.setUpdateTime(reader.nextString());
					} else if (name.equals("icon")) {
						guardian.setIcon(reader.nextString());
					} else {
						reader.skipValue();
					}
				}
				// The guardian is added whether or not every key was present, so missing keys
				// leave its fields at their initial values.
				guardians.add(guardian);
				reader.endObject();
			}
			reader.endArray();
			guardianList.setGuardians(guardians);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return guardianList;
	}
}
