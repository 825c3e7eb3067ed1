/*
 * Turns a JSON server response into a WatchUpdateValues that pairs a watch status snapshot
 * ("BASE") with a position ("GPS"), using Gson's streaming JsonReader. parse reads the outer
 * object, takes the "obj" member as a string that itself holds JSON, and hands that text to
 * parseValues. parseValuesByReader does the same work on a reader the caller has already
 * positioned. Each parser walks one object, dispatches on member names and skips unknown members.
 * An IOException is caught and its stack trace printed, and the parser returns whatever it had
 * filled so far. A missing section leaves the matching field null.
 */
package com.zalvazo.childrenwatch.net;

import com.google.gson.stream.JsonReader;
import com.zalvazo.childrenwatch.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

public class WatchUpdateValues implements Serializable {

	private static final long serialVersionUID = 1L;
	private CoordinateInfo coordinateInfo;
	private WatchStatesInfo watchStatesInfo;
	
	public CoordinateInfo getCoordinateInfo() {
		return coordinateInfo;
	}
	public void setCoordinateInfo(CoordinateInfo coordinateInfo) {
		this.coordinateInfo = coordinateInfo;
	}
	public WatchStatesInfo getWatchStatesInfo() {
		return watchStatesInfo;
	}
	public void setWatchStatesInfo(WatchStatesInfo watchStatesInfo) {
		this.watchStatesInfo = watchStatesInfo;
	}
	
	@Override
	public String toString() {
		return "WatchUpdateValues [coordinateInfo=" + coordinateInfo
				+ ", watchStatesInfo=" + watchStatesInfo + "]";
	}
	
	/**
	 * Returns null when the outer object has no "obj" member, or when an IOException occurs before
	 * "obj" is reached. If "obj" appears twice, the last one wins.
	 */
	public static WatchUpdateValues parse(String responseBody) {
		WatchUpdateValues datas = null;
		// The string is encoded and then decoded with the platform default charset on both sides,
		// so the text reaches the reader unchanged.
		JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(responseBody.getBytes())));
		try {
			reader.beginObject();
			while(reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("obj")) {
					// "obj" must be a JSON string holding a whole document, for example
					// {"obj":"{\"BASE\":{...},\"GPS\":{...}}"}. Its text is parsed again from
					// scratch by parseValues.
					datas = parseValues(reader.nextString());
				} else {
					reader.skipValue();
				}
			}
			
			// Consumes the closing brace. Anything after the outer object is never read.
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return datas;
	}
	
	/**
	 * Always returns a non-null object, even when parsing fails partway. If BASE or GPS is
	 * missing, the matching getter returns null.
	 */
	public static WatchUpdateValues parseValues(String response) {
		WatchUpdateValues values = new WatchUpdateValues();
		JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response.getBytes())));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("BASE")) {
					values.setWatchStatesInfo(parseWatchStates(reader));
				} else if (name.equals("GPS")) {
					values.setCoordinateInfo(parseCoordinate(reader));
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return values;
	}
	
	/**
	 * The reader must sit just before the values object. This consumes exactly that object and
	 * leaves the reader after it, so the caller can go on reading the same stream. On an
	 * IOException the reader is left partway through the object.
	 */
	public static WatchUpdateValues parseValuesByReader(JsonReader reader) {
		WatchUpdateValues values = new WatchUpdateValues();
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("BASE")) {
					values.setWatchStatesInfo(parseWatchStates(reader));
				} else if (name.equals("GPS")) {
					values.setCoordinateInfo(parseCoordinate(reader));
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return values;
	}
	
	/**
	 * Builds a CoordinateInfo from the GPS object. Members it does not recognise are skipped, and
	 * members that are absent keep their defaults.
	 */
	private static CoordinateInfo parseCoordinate(JsonReader reader) {
		CoordinateInfo values = new CoordinateInfo();
		try {
			reader.beginObject();
			while(reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("longitude")) {
					String longitude = reader.nextString();
					// Coordinates arrive as strings. An empty one is ignored so the field keeps
					// its default, and "116.4" becomes 116.4 through Double.valueOf. Non-numeric
					// text throws NumberFormatException, which the IOException handler does not
					// catch.
					if (!StringUtils.isEmpty(longitude))
						values.setLongitude(Double.valueOf(longitude));
				} else if (name.equals("latitude")) {
					String latitude = reader.nextString();
					if (!StringUtils.isEmpty(latitude))
						values.setLatitude(Double.valueOf(latitude));
				} else if (name.equals("direction")) {
					// direction is read past and discarded; it is never stored.
					reader.skipValue();
				} else if (name.equals("gpsTime")) {
					values.setUpdateTime(reader.nextString());
				} else if (name.equals("type")) {
					values.setType(reader.nextInt());
				} else if (name.equals("eventType")) {
					values.setEventType(reader.nextInt());
				} else if (name.equals("des")) {
					values.setAddressDes(reader.nextString());
				} else if (name.equals("radius")) {
					values.setRadius(reader.nextInt());
				}  else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return values;
	}
	
	/**
	 * Maps the upper-case BASE keys onto WatchStatesInfo. The name pairs are RUNMODE to
	 * gpsWorkMode, CALLMODEL to workMode and SENSOR to distanceSensor. Keys that are absent leave
	 * 0, null or false.
	 */
	private static WatchStatesInfo parseWatchStates(JsonReader reader) {
		WatchStatesInfo values = new WatchStatesInfo();
		try {
			reader.beginObject();
			while(reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("RUNMODE")) {
					values.setGpsWorkMode(reader.nextInt());
				} else if (name.equals("CALLMODEL")) {
					values.setWorkMode(reader.nextInt());
				} else if (name.equals("BLUETOOTH")) {
					values.setBluetoothState(reader.nextInt());
				} else if (name.equals("SENSOR")) {
					values.setDistanceSensor(reader.nextInt());
				} else if (name.equals("POWER")) {
					values.setPower(reader.nextInt());
				} else if (name.equals("RSSI")) {
					values.setRssi(reader.nextInt());
				} else if (name.equals("TIME")) {
					values.setUpdateTime(reader.nextString());
				} else if (name.equals("SPORT")) {
					values.setSportSensor(reader.nextInt());
				} else if (name.equals("onLine")) {
					// onLine must be a JSON true or false; JsonReader.nextBoolean throws
					// IllegalStateException for any other token.
					values.setOnOff(reader.nextBoolean());
				}else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return values;
	}
}
