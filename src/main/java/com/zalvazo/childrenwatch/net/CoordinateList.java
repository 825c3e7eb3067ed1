/*
 * Turns a server response into a list of coordinate records in two passes. parse reads the outer
 * JSON object and takes the "obj" member, whose value is JSON text stored as a string. It hands
 * that text to parseCoordinates, which walks the array and builds one CoordinateInfo per element.
 * Both readers decode the bytes they were built from with the platform default charset, the same
 * one getBytes used, so encoding and decoding agree.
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

public class CoordinateList implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 坐标列表
	 */
	List<CoordinateInfo> mCoordinates;
	
	public List<CoordinateInfo> getCoordinates() {
		return mCoordinates;
	}

	public void setCoordinates(List<CoordinateInfo> coordinates) {
		this.mCoordinates = coordinates;
	}

	@Override
	public String toString() {
		return "mCoordinates [watchs=" + mCoordinates + "]";
	}

	/**
	 * Returns null when the outer object has no "obj" key, and a later duplicate "obj" replaces an
	 * earlier result. An IOException is printed, and whatever was parsed before it is returned.
	 */
	public static CoordinateList parse(String responseBody) {
		CoordinateList datas = null;
		InputStream stream = new ByteArrayInputStream(responseBody.getBytes());
		JsonReader reader = new JsonReader(new InputStreamReader(stream));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("obj")) {
					datas = parseCoordinates(reader.nextString());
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
	 * An empty array yields a list with no entries. An IOException part way through leaves
	 * mCoordinates null on the returned object, because setCoordinates is reached only after
	 * endArray.
	 */
	private static CoordinateList parseCoordinates(String response) {
		CoordinateList coordinateList = new CoordinateList();
		InputStream stream = new ByteArrayInputStream(response.getBytes());
		JsonReader reader = new JsonReader(new InputStreamReader(stream));
		List<CoordinateInfo> coordinateInfos = new ArrayList<CoordinateInfo>();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				reader.beginObject();
				CoordinateInfo coordinateInfo = new CoordinateInfo();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals("sn")) {
						coordinateInfo.setSn(reader.nextString());
					} else if (name.equals("latitude")) {
						// Gson's nextString also accepts a bare number, so "22.54" and 22.54 both
						// end up as 22.54 through Double.valueOf; text that is not a number throws
						// NumberFormatException, which this handler does not catch.
						coordinateInfo.setLatitude(Double.valueOf(reader.nextString()));
					} else if (name.equals("longitude")) {
						coordinateInfo.setLongitude(Double.valueOf(reader.nextString()));
					} else if (name.equals("sysTime")) {
						coordinateInfo.setUpdateTime(reader.nextString());
					} else if (name.equals("type")) {
						coordinateInfo.setType(reader.nextInt());
					} else {
						reader.skipValue();
					}
				}
				// The element is added even when some keys were missing, so those fields keep
				// whatever a new CoordinateInfo starts with.
				coordinateInfos.add(coordinateInfo);
				reader.endObject();
			}
			reader.endArray();
			coordinateList.setCoordinates(coordinateInfos);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return coordinateList;
	}
}
