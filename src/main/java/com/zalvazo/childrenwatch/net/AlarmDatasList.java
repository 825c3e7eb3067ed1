/*
 * Holds a list of alarms read from a server response, plus a paging value. parse reads the outer
 * object and takes the "obj" member as a string. It passes that string to parseAlarms, which reads
 * it as a JSON array of alarm objects and builds one AlarmInfo per element.
 */
package com.zalvazo.childrenwatch.net;

import com.google.gson.stream.JsonReader;
import com.zalvazo.childrenwatch.common.AlarmRepeatMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlarmDatasList implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * Null until setAlarms runs; parseAlarms sets it only after the whole array has been read.
	 */
	List<AlarmInfo> mAlarms;
	private String nextPager;
	
	
	/**
	 * @return the mAlarms
	 */
	public List<AlarmInfo> getAlarms() {
		return mAlarms;
	}

	/**
	 * @param mAlarms the mAlarms to set
	 */
	public void setAlarms(List<AlarmInfo> mAlarms) {
		this.mAlarms = mAlarms;
	}

	/**
	 * @return the nextPager
	 */
	public String getNextPager() {
		return nextPager;
	}

	/**
	 * @param nextPager the nextPager to set
	 */
	public void setNextPager(String nextPager) {
		this.nextPager = nextPager;
	}
	
	

	@Override
	public String toString() {
		return "AlarmDatasList [mAlarms=" + mAlarms + ", nextPager="
				+ nextPager + "]";
	}

	/**
	 * 解析响应中 "obj" 字段里以字符串形式携带的闹钟列表.
	 */
	public static AlarmDatasList parse(String responseBody) {
		// Stays null when the body has no "obj" key; if the key appears more than once, the last
		// one wins.
		AlarmDatasList datas = null;
		JsonReader reader = new JsonReader(new InputStreamReader(
				new ByteArrayInputStream(responseBody.getBytes())));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String tagName = reader.nextName();
				if (tagName.equals("obj")) {
					// "obj" must be a JSON string holding the array text; an object or array here
					// makes nextString throw IllegalStateException, which this catch does not
					// handle.
					datas = parseAlarms(reader.nextString());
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
	
	private static AlarmDatasList parseAlarms(String response) {
		AlarmDatasList alarmList = new AlarmDatasList();
		// The string is encoded and decoded with the platform default charset on both sides, so
		// the text read back matches the input.
		JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response.getBytes())));
		List<AlarmInfo> alarms = new ArrayList<AlarmInfo>();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				reader.beginObject();
				// A fresh AlarmInfo per element: keys missing from the element leave its defaults,
				// and unknown keys are skipped.
				AlarmInfo alarm = new AlarmInfo();
				while (reader.hasNext()) {
					String tagName = reader.nextName();
					if(tagName.equals("id")){
						alarm.setId(reader.nextString());
					}else if(tagName.equals("colockModel")){
						// The integer under "colockModel" is passed to the AlarmRepeatMode
						// constructor.
						alarm.setMode(new AlarmRepeatMode(reader.nextInt()));
					}else if(tagName.equals("colockTime")){
						alarm.setTime(reader.nextLong());
					} else if(tagName.equals("sn")){
						alarm.setSn(reader.nextString());
					}else if(tagName.equals("colockName")){
							alarm.setAlarmName(reader.nextString());
					}else if(tagName.equals("uid")){
						alarm.setUid(reader.nextString());
					}else{
						reader.skipValue();
					}
				}
				alarms.add(alarm);
				reader.endObject();
			}
			reader.endArray();
			// Reached only after endArray succeeds; on a read error the caller gets an
			// AlarmDatasList whose alarms are null.
			alarmList.setAlarms(alarms);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return alarmList;
	}
	
	private static String parseNextPager(JsonReader reader) {
		String nextPager = null;
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String tagName = reader.nextName();
				if (tagName.equals("Next")) {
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
