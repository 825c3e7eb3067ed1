/*
 * Filled only by parseFromMessages or by deserialization, since the fields have no setters;
 * callers then read type, value and time.
 */
package com.zalvazo.childrenwatch.net;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.Serializable;

/**
 * Content of a "MsgUpLoad" push: the answer to a query sent to the watch by SMS. Type 1 is the SIM
 * balance; value is the text the watch reported and time its epoch ms.
 */
public class WatchQuery implements Serializable {

	private static final long serialVersionUID = 1L;

	private int type;
	private String value;
	private long time;

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public long getTime() {
		return time;
	}

	/**
	 * Reads exactly one object from a reader positioned at it, like the ChatMessage push parsers.
	 * Keys "type", "value" and "time" are matched ignoring case; others are skipped.
	 */
	public static WatchQuery parseFromMessages(JsonReader reader) {
		WatchQuery query = new WatchQuery();
		try {
			// Expects the reader to be on a BEGIN_OBJECT token; anything else throws
			// IllegalStateException, which is not caught here.
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				// A repeated key overwrites the earlier value, and keys that are left out keep 0
				// or null.
				if (name.equalsIgnoreCase("type")) {
					query.type = reader.nextInt();
				} else if (name.equalsIgnoreCase("value")) {
					query.value = reader.nextString();
				} else if (name.equalsIgnoreCase("time")) {
					query.time = reader.nextLong();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return query;
	}

	@Override
	public String toString() {
		return "WatchQuery [type=" + type + ", value=" + value + ", time=" + time + "]";
	}
}
