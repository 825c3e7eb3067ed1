/*
 * Turns a server response whose obj field holds a JSON array, encoded as a string, into a
 * WatchList of WatchInfo records. parse reads the envelope and passes the obj text to parseWatch,
 * which runs a second JsonReader over it and fills one WatchInfo per array element.
 */
package com.zalvazo.childrenwatch.net;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @describe 多个参数集合类
 */

public class WatchList implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Null until parseWatch has read the whole array.
	 */
	List<WatchInfo> mWatchs;

	public List<WatchInfo> getWatchs() {
		return mWatchs;
	}

	public void setWatchs(List<WatchInfo> watchs) {
		mWatchs = watchs;
	}

	@Override
	public String toString() {
		return "WatchList [watchs=" + mWatchs + "]";
	}
	
	/**
	 * Returns null if the envelope lacks obj or an IOException occurs first. obj must be a string,
	 * the shape that getDecryptContent in ServerResultInfo produces.
	 */
	public static WatchList parse(String responseBody) {
		WatchList datas=null;
		JsonReader reader = new JsonReader(new InputStreamReader(
				new ByteArrayInputStream(responseBody.getBytes())));
		
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				if (reader.nextName().equals("obj")) {
					datas = parseWatch(reader.nextString());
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
	 * Each element's keys map to WatchInfo setters and unknown keys are skipped, e.g.
	 * [{"sn":"A1","onLine":true}] gives one watch with watchSn "A1" and onOff true. An IOException
	 * mid-array returns the WatchList with no list set.
	 */
	private static WatchList parseWatch(String response){
		WatchList infos=new WatchList();
		JsonReader reader = new JsonReader(new InputStreamReader(
				new ByteArrayInputStream(response.getBytes())));
		List<WatchInfo> info=new ArrayList<WatchInfo>();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
					WatchInfo watchInfo= new WatchInfo();
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("baby")) {
							watchInfo.setWatchName(reader.nextString());
						} else if (name.equals("bingNum")) {
							watchInfo.setBindNumber(reader.nextInt());
						} else if (name.equals("bingTime")) {
							watchInfo.setBindTime(reader.nextString());
						} else if (name.equals("roleName")) {
							watchInfo.setRelative(reader.nextString());
						} else if (name.equals("role")) {
							watchInfo.setRole(reader.nextInt());
						} else if (name.equals("sn")) {
							watchInfo.setWatchSn(reader.nextString());
						} else if (name.equals("watchNo")) {
							watchInfo.setWatchTelephone(reader.nextString());
						} else if (name.equals("babyIcon")) {
							watchInfo.setBabyIcon(reader.nextString());
						}  else if (name.equals("onLine")) {
							watchInfo.setOnOff(reader.nextBoolean());
						}else{
							reader.skipValue();
						}
					}
					// The element is added before endObject, but if a later read fails the whole
					// local list is dropped, because setWatchs runs only after endArray.
					info.add(watchInfo);
					reader.endObject();
			}
			reader.endArray();
			infos.setWatchs(info);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return infos;
	}
}
