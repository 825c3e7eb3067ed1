/*
 * Turns a server response whose obj field holds a JSON array, encoded as a string, into a
 * SportsList of Sports records. parse walks the outer envelope and hands the obj text to
 * parseSport, which runs a second JsonReader over it and maps each array element's keys onto a new
 * Sports object.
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
 * @describe 参数数据集合类
 */

public class SportsList implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays null until parseSport has read the whole array.
	 */
	List<Sports> mSports;

	public List<Sports> getSports() {
		return mSports;
	}

	public void setSports(List<Sports> sports) {
		mSports = sports;
	}

	@Override
	public String toString() {
		return "SportsList [mSports=" + mSports + "]";
	}
	
	/**
	 * Returns null when the envelope has no obj key or an IOException occurs before obj is read,
	 * so callers must check for null.
	 */
	public static SportsList parse(String responseBody) {
		SportsList datas=null;
		JsonReader reader = new JsonReader(new InputStreamReader(
				new ByteArrayInputStream(responseBody.getBytes())));
		
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				if (reader.nextName().equals("obj")) {
					datas = parseSport(reader.nextString());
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
	 * Keys are renamed on the way: model to sport mode, step to steps, sportDate to time and
	 * ranking to rank. The three decimal values are narrowed from double to float. E.g.
	 * [{"id":"7","step":1200}] yields one Sports with id "7" and 1200 steps. An IOException
	 * mid-array returns the SportsList with no list set.
	 */
	private static SportsList parseSport(String response){
		SportsList sportsList=new SportsList();
		JsonReader reader = new JsonReader(new InputStreamReader(
				new ByteArrayInputStream(response.getBytes())));
		List<Sports> sport=new ArrayList<Sports>();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
					Sports sportInfo = new Sports();
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("id")) {
							sportInfo.setId(reader.nextString());
						} else if (name.equals("sn")) {
							sportInfo.setSn(reader.nextString());
						} else if (name.equals("model")) {
							sportInfo.setSportMode(reader.nextInt());
						} else if (name.equals("distance")) {
							sportInfo.setDistance((float)reader.nextDouble());
						} else if (name.equals("speed")) {
							sportInfo.setSpeed((float)reader.nextDouble());
						} else if (name.equals("step")) {
							sportInfo.setSteps(reader.nextInt());
						} else if (name.equals("calorie")) {
							sportInfo.setCalorie((float)reader.nextDouble());
						}  else if (name.equals("sportDate")) {
							sportInfo.setTime(reader.nextString());
						}else if (name.equals("ranking")) {
							sportInfo.setRank(reader.nextInt());
						}else{
							reader.skipValue();
						}
					}
					sport.add(sportInfo);
					reader.endObject();
			}
			reader.endArray();
			sportsList.setSports(sport);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sportsList;
	}
}
