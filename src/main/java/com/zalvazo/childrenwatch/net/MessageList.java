/*
 * Holds one page of chat messages and the token for the next page. It is built by streaming a JSON
 * response through Gson's JsonReader. parse finds the top-level obj object, parseContent reads the
 * Content array and the Page object inside it, parseMessages turns each array element into a
 * ChatMessage, and parseNextPager keeps Page.Next. Every level skips keys it does not know. An
 * IOException is printed, and the method returns what it has built so far.
 */
package com.zalvazo.childrenwatch.net;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MessageList implements Serializable {
	private static final long serialVersionUID = 1L;

	List<ChatMessage> mMessages;
	private String nextPager;

	public List<ChatMessage> getMessages() {
		return mMessages;
	}

	public void setMessages(List<ChatMessage> message) {
		this.mMessages = message;
	}

	public String getNextPager() {
		return nextPager;
	}

	public void setNextPager(String nextPager) {
		this.nextPager = nextPager;
	}

	@Override
	public String toString() {
		return "SecurityZonesList [mMessages=" + mMessages + ", nextPager="
				+ nextPager + "]";
	}

	/**
	 * Returns null when the response has no obj key or fails before reaching it; the bytes use the
	 * platform default charset.
	 */
	public static MessageList parse(final String responseBody) {
		MessageList datas = null;
		JsonReader reader = new JsonReader(new InputStreamReader(
				new ByteArrayInputStream(responseBody.getBytes())));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				final String name = reader.nextName();
				if (name.equals("obj")) {
					datas = parseContent(reader);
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

	private static MessageList parseContent(final JsonReader reader) {
		MessageList datas = new MessageList();
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				final String name = reader.nextName();
				if (name.equals("Content")) {
					MessageList messageList = parseMessages(reader);
					// parseMessages returns its list inside a temporary MessageList, and only that
					// list is copied here.
					datas.setMessages(messageList.getMessages());
				} else if (name.equals("Page")) {
					datas.setNextPager(parseNextPager(reader));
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
	 * Returns null when Page has no Next key.
	 */
	private static String parseNextPager(final JsonReader reader) {
		String nextPager = null;
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				final String name = reader.nextName();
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

	private static MessageList parseMessages(final JsonReader reader) {
		MessageList messageList = new MessageList();
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				reader.beginObject();

				ChatMessage message = new ChatMessage();
				while (reader.hasNext()) {
					final String name = reader.nextName();

					if (name.equals("id")) {
						message.setId(reader.nextString());
					} else if (name.equals("uid")) {
						message.setUid(reader.nextString());
					} else if (name.equals("icon")) {
						message.setIconId(reader.nextString());
					} else if (name.equals("lATITUDE")) {
						String latitude = reader.nextString();
						if (!latitude.equals("null")){
							message.setLatitude((Float.valueOf(latitude).floatValue()));
						}
				       
					} else if (name.equals("lONGITUDE")) {
						String longitude = reader.nextString();
						if (!longitude.equals("null")){
							message.setLongitude((Float.valueOf(longitude).floatValue()));
						}
				         
					} else if (name.equals("msgType")) {
						// msgType, state and talkTime are read with nextInt, so a non-numeric
						// value ends parsing with an IOException-family error.
						message.setMsgType(reader.nextInt());
					} else if (name.equals("onTime")) {
						message.setEventBeginTime(reader.nextString());
					} else if (name.equals("sn")) {
						message.setSn(reader.nextString());
					} else if (name.equals("state")) {
						message.setIsNew(reader.nextInt());
					} else if (name.equals("talkTime")) {
						message.setEventContinueTime((reader.nextInt()));
					} else if (name.equals("upTime")) {
						message.setUpdateTime(reader.nextString());
					} else if (name.equals("video")) {
						message.setSourceUrl(reader.nextString());
					} else if (name.equals("role")) {
						message.setRole(reader.nextString());
					}   else {
						reader.skipValue();
					}
				}
				// Added before endObject, so a message that is complete stays in the list even if
				// closing its object then fails.
				messages.add(message);
				reader.endObject();
			}
			reader.endArray();
			messageList.setMessages(messages);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return messageList;
	}

}
