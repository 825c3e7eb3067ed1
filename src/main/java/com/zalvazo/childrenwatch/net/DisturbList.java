/*
 * Decodes a do-not-disturb period list from a server response in two passes. parse finds the outer
 * "obj" member, whose string value holds JSON array text. parseDisturbs reads that array into
 * DisturbInfo objects carrying an id, sn, start and end times and a repeat mode. The result is
 * wrapped in a DisturbList, and getDisturbs returns the same list object that parsing stored.
 */
package com.zalvazo.childrenwatch.net;

import com.google.gson.stream.JsonReader;
import com.zalvazo.childrenwatch.common.AlarmRepeatMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DisturbList implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 免打扰时间段列表
	 */
	List<DisturbInfo> mDisturbs;
	
	private String nextPager;
	
	public List<DisturbInfo> getDisturbs() {
		return mDisturbs;
	}

	public void setDisturbs(List<DisturbInfo> disturbs) {
		this.mDisturbs = disturbs;
	}

	public String getNextPager() {
		return nextPager;
	}

	public void setNextPager(String nextPager) {
		this.nextPager = nextPager;
	}
	


	@Override
	public String toString() {
		return "DisturbList [mDisturbs=" + mDisturbs + ", nextPager=" + nextPager + "]";
	}

	/**
	 * Returns null when no "obj" key is present. An IOException from the outer object is printed
	 * and swallowed, so callers must check for null rather than catch.
	 */
	public static DisturbList parse(String responseBody) {
		DisturbList datas = null;
		InputStream stream = new ByteArrayInputStream(responseBody.getBytes());
		JsonReader reader = new JsonReader(new InputStreamReader(stream));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("obj")) {
					datas = parseDisturbs(reader.nextString());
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
	 * Each object in the array becomes one DisturbInfo, in array order, and unknown keys are
	 * skipped. The list is attached only after endArray, so a read failure part way through
	 * returns a DisturbList whose list is null. An empty array gives an empty list.
	 */
	private static DisturbList parseDisturbs(String response) {
		DisturbList disturbList = new DisturbList();
		InputStream stream = new ByteArrayInputStream(response.getBytes());
		JsonReader reader = new JsonReader(new InputStreamReader(stream));
		List<DisturbInfo> disturbs = new ArrayList<DisturbInfo>();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				reader.beginObject();
				DisturbInfo disturb = new DisturbInfo();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals("id")) {
						disturb.setId(reader.nextString());
					} else if (name.equals("sn")) {
						disturb.setSn(reader.nextString());
					} else if (name.equals("dndtStime")) {
						// Gson's nextLong also accepts a quoted numeric string, so
						// "dndtStime":"3600" and "dndtStime":3600 both give 3600.
						disturb.setStartTime(reader.nextLong());
					} else if (name.equals("dndtEtime")) {
						disturb.setEndTime(reader.nextLong());
					} else if (name.equals("dndtModel")) {
						// The raw integer is handed unchanged to AlarmRepeatMode, which is left to
						// interpret it.
						disturb.setMode(new AlarmRepeatMode(reader.nextInt()));
					} else {
						reader.skipValue();
					}
				}
				// The element is added even if some keys were absent, so a partial object still
				// takes a slot in the list.
				disturbs.add(disturb);
				reader.endObject();
			}
			reader.endArray();
			disturbList.setDisturbs(disturbs);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return disturbList;
	}

	private static String parseNextPager(JsonReader reader) {
		String nextPager = null;
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("Next")) {
					nextPager = reader.nextString();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return nextPager;
	}
	
}
