/*
 * Models one message or event exchanged between a watch and a guardian's app, with msgType holding
 * one of the constants below. It also parses such messages from several server formats. parse and
 * parseServer read an outer object, take the "obj" member as a string and parse it as one message
 * or as an array of messages. parseFromMessages, parseRemoteSecurityZones and parseRemoteSos
 * instead read a single object from a JsonReader owned by the caller, each with its own key
 * spellings. The methods that build a single message return it partly filled on a read error
 * rather than null.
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
 * 手表端与客户端之间返回的对话消息
 */
public class ChatMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int WATCH_CALL = 1; // 手表拨打电话

	public static final int GUARDIAN_CALL = 2; // 监护人主动拨打电话

	public static final int GUARDIAN_LISTEN = 3; // 监护人设备中去监听声音

	public static final int WATCH_AUDIO = 4; // 手表端发出声音类

	public static final int GUARDIAN_AUDIO = 5; // 监护人发出声音类
	
	public static final int OTHER_GUARDIAN_AUDIO = 8; //家人之间的交流信息
	
	public static final int GUARDIAN_PICTURE = 11; //家人之间的照片信息, type =11

	/**
	 * Forced onto every result of parseRemoteSos, whatever the JSON holds.
	 */
	public static final int SOS = 6; // sos报警类
	
	/**
	 * Forced onto every result of parseRemoteSecurityZones.
	 */
	public static final int SECURITY_ZONE = 7;
	
	
	//记录表
	private String id;

	private String uid;
	
	// 上传或接收到的照片的眉批
	private String message;
	// 记录人
	private String role;

	private String iconId;

	private String sn;

	/**
	 * Coordinates are parsed with Float.valueOf and then widened to double, so only about seven
	 * significant digits survive: "113.123456789" is stored as roughly 113.12346.
	 */
	private double longitude;

	private double latitude;

	// 消息类型, 取上面的常量之一
	private int msgType;

	// 报警开始时间或通讯开始时间
	private String eventBeginTime;

	// 事件持续时间
	private int eventContinueTime;

	// 资源地址
	private String sourceUrl;

	// 更新时间
	private String updateTime;

	// 这个消息是否是当前最新的消息
	private int isNew;

	// 是否为本地消息
	private int local;

	public ChatMessage() {

	}

	
	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}


	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public String getEventBeginTime() {
		return eventBeginTime;
	}

	public void setEventBeginTime(String eventBeginTime) {
		this.eventBeginTime = eventBeginTime;
	}

	public int getEventContinueTime() {
		return eventContinueTime;
	}

	public void setEventContinueTime(int eventContinueTime) {
		this.eventContinueTime = eventContinueTime;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public int getIsNew() {
		return isNew;
	}

	public void setIsNew(int isNew) {
		this.isNew = isNew;
	}

	public String getIconId() {
		return iconId;
	}

	public void setIconId(String iconId) {
		this.iconId = iconId;
	}

	public int getLocal() {
		return local;
	}

	public void setLocal(int local) {
		this.local = local;
	}

	

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "ChatMessage [id=" + id + ", uid=" + uid + ", role=" + role
				+ ", sn=" + sn + ", longitude=" + longitude + ", latitude="
				+ latitude + ", msgType=" + msgType + ", eventBeginTime="
				+ eventBeginTime + ", eventContinueTime=" + eventContinueTime
				+ ", sourceUrl=" + sourceUrl + ", updateTime=" + updateTime
				+ ", isNew=" + isNew + ", iconId=" + iconId + ", local="
				+ local + ", message=" + message + "]";
	}

	// 解析响应中 "obj" 字段里以字符串形式携带的单条消息
	public static ChatMessage parse(String responseBody) {
        ChatMessage datas = null;
        // Encodes and decodes with the platform default charset on both sides, so the text read
        // matches responseBody.
        JsonReader reader = new JsonReader(new InputStreamReader(
                new ByteArrayInputStream(responseBody.getBytes())));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String tagName = reader.nextName();
                if (tagName.equals("obj")) {
                    // The string under "obj" is itself parsed as JSON; if "obj" appears twice the
                    // later one wins, and datas stays null when it is absent.
                    datas = parseMessages(reader.nextString());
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

	//返回家人信息中的message
	public static ChatMessage parseFromMessages(JsonReader reader) {
		ChatMessage message = new ChatMessage();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String tagName = reader.nextName();
                if (tagName.equals("ID")) {
                	message.setId(reader.nextString());
                }else if(tagName.equals("uid") || tagName.equals("UID")){
                	message.setUid(reader.nextString());
                }else if(tagName.equals("icon") || tagName.equals("ICON")){
                	message.setIconId(reader.nextString());
                }else if(tagName.equals("lATITUDE")){
                	String latitude = reader.nextString();
                	// A coordinate sent as the text "null" is skipped and stays 0.0; any other
                	// non-numeric text makes Float.valueOf throw NumberFormatException, which the
                	// IOException catch does not handle.
                	if (!latitude.equals("null")) {
                		message.setLatitude(Float.valueOf(latitude));
					}
                }else if(tagName.equals("lONGITUDE")){
                	String longitude = reader.nextString();
                	if (!longitude.equals("null")) {
                		message.setLongitude(Float.valueOf(longitude));
                	}
                }else if(tagName.equals("msgType")){
                	// The integer is stored as-is, with no check against the constants above.
                	message.setMsgType(reader.nextInt());
                }else if(tagName.equals("TimeLong")){
                	// "TimeLong" must be an integral number or numeric string; nextInt throws on a
                	// fraction.
                	message.setEventContinueTime(reader.nextInt());
                }else if(tagName.equals("UpTime")){
                	message.setUpdateTime(reader.nextString());
                }else if(tagName.equals("VIDEO")){
                	message.setSourceUrl(reader.nextString());
                }else if(tagName.equals("MESAGE")){
                	message.setMessage(reader.nextString());
                }else{
                	reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            // A read error leaves the message partly filled, and it is still returned.
            e.printStackTrace();
        }
        return message;
	}

	/**
	 * Reads a security-zone object from the caller's reader; its id comes from "FID" rather than
	 * "ID", and no uid, icon or duration is read.
	 */
	public static ChatMessage parseRemoteSecurityZones(JsonReader reader) {
		ChatMessage message = new ChatMessage();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String tagName = reader.nextName();
                if (tagName.equals("FID")) {
                	message.setId(reader.nextString());
                }else if(tagName.equals("lATITUDE")){
					String latitude = reader.nextString();
					if (!latitude.equals("null")) {
						message.setLatitude(Float.valueOf(latitude));
					}
				}else if(tagName.equals("lONGITUDE")){
                	String longitude = reader.nextString();
                	if (!longitude.equals("null")) {
                		message.setLongitude(Float.valueOf(longitude));
                	}
				}else if(tagName.equals("UpTime")){
					message.setUpdateTime(reader.nextString());
                }else if(tagName.equals("MESAGE")){
                	message.setMessage(reader.nextString());
                }else{
					reader.skipValue();
				}
            }
            reader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Set after the try block, so the type is SECURITY_ZONE even when reading stopped early.
        message.setMsgType(SECURITY_ZONE);
        return message;
	}

	/**
	 * Reads an SOS object; unlike the other reader-based parsers it matches upper-case "LATITUDE"
	 * and "LONGITUDE", so the "lATITUDE" spelling is skipped here.
	 */
	public static ChatMessage parseRemoteSos(JsonReader reader) {
		ChatMessage message = new ChatMessage();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String tagName = reader.nextName();
                if (tagName.equals("ID")) {
                	message.setId(reader.nextString());
                }else if(tagName.equals("TimeLong")){
                	message.setEventContinueTime(reader.nextInt());
                }else if(tagName.equals("LATITUDE")){
                	String latitude = reader.nextString();
                	if (!latitude.equals("null")) {
                		message.setLatitude(Float.valueOf(latitude));
					}
                }else if(tagName.equals("LONGITUDE")){
                	String longitude = reader.nextString();
                	if (!longitude.equals("null")) {
                		message.setLongitude(Float.valueOf(longitude));
                	}
                }else if(tagName.equals("UpTime")){
                	message.setUpdateTime(reader.nextString());
                }else if(tagName.equals("VIDEO")){
                	message.setSourceUrl(reader.nextString());
                }else{
					reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        message.setMsgType(SOS);
        return message;
	}
	
	
	/**
	 * Parses one message object from the "obj" string, accepting both "lATITUDE" and "latitude"
	 * spellings and keeping times such as "onTime" and "upTime" as the raw strings sent.
	 */
	private static ChatMessage parseMessages(String response) {
		ChatMessage message = new ChatMessage();
		// A separate reader over the "obj" string, so the outer reader in parse is left positioned
		// to continue to endObject after this returns.
		JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response.getBytes())));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String tagName = reader.nextName();
				if(tagName.equals("id")){
					message.setId(reader.nextString());
				}else if(tagName.equals("uid")){
					message.setUid(reader.nextString());
				}else if(tagName.equals("icon")){
					message.setIconId(reader.nextString());
				}else if(tagName.equals("lATITUDE") || tagName.equals("latitude")){
					String latitude = reader.nextString();
					if (!latitude.equals("null")) {
						message.setLatitude(Float.valueOf(latitude));
					}
				}else if(tagName.equals("lONGITUDE") || tagName.equals("longitude")){
					String longitude = reader.nextString();
					if (!longitude.equals("null")) {
						message.setLongitude(Float.valueOf(longitude));
					}
				}else if(tagName.equals("msgType")){
					message.setMsgType(reader.nextInt());
				}else if(tagName.equals("onTime")){
					message.setEventBeginTime(reader.nextString());
				}else if(tagName.equals("sn")){
					message.setSn(reader.nextString());
				}else if(tagName.equals("state")){
					message.setIsNew(reader.nextInt());
				}else if(tagName.equals("talkTime")){
					message.setEventContinueTime(reader.nextInt());
				}else if(tagName.equals("upTime")){
					message.setUpdateTime(reader.nextString());
				}else if(tagName.equals("video")){
					message.setSourceUrl(reader.nextString());
				}else if(tagName.equals("role")){
					message.setRole(reader.nextString());
				}else{
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return message;
	}

	/**
	 * Returns null when the body has no "obj" key, and an empty list when "obj" holds an empty
	 * array.
	 */
	public static List<ChatMessage> parseServer(String responseBody) {
	    List<ChatMessage> datas = null;
        JsonReader reader = new JsonReader(new InputStreamReader(
                new ByteArrayInputStream(responseBody.getBytes())));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String tagName = reader.nextName();
                if (tagName.equals("obj")) {
                    datas = parseServerMessages(reader.nextString());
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
	 * 解析服务器返回的消息列表
	 * @param response
	 * @return
	 */
	private static List<ChatMessage> parseServerMessages(String response) {
		// Key handling mirrors parseMessages, applied to each element of a top-level array.
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response.getBytes())));
		try {
			// Expects the "obj" string to hold a top-level array; an object there makes beginArray
			// throw IllegalStateException, which escapes both this method and parseServer.
			reader.beginArray();
			while (reader.hasNext()) {
				reader.beginObject();
				ChatMessage message = new ChatMessage();
				while (reader.hasNext()) {
					String tagName = reader.nextName();
					if(tagName.equals("id")){
						message.setId(reader.nextString());
					}else if(tagName.equals("uid")){
						message.setUid(reader.nextString());
					}else if(tagName.equals("icon")){
						message.setIconId(reader.nextString());
					}else if(tagName.equals("lATITUDE") || tagName.equals("latitude")){
						String latitude = reader.nextString();
						if (!latitude.equals("null")) {
							message.setLatitude(Float.valueOf(latitude));
						}
					}else if(tagName.equals("lONGITUDE") || tagName.equals("longitude")){
						String longitude = reader.nextString();
						if (!longitude.equals("null")) {
							message.setLongitude(Float.valueOf(longitude));
						}
					}else if(tagName.equals("msgType")){
						message.setMsgType(reader.nextInt());
					}else if(tagName.equals("onTime")){
						message.setEventBeginTime(reader.nextString());
					}else if(tagName.equals("sn")){
						message.setSn(reader.nextString());
					}else if(tagName.equals("state")){
						message.setIsNew(reader.nextInt());
					}else if(tagName.equals("talkTime")){
						message.setEventContinueTime(reader.nextInt());
					}else if(tagName.equals("upTime")){
						message.setUpdateTime(reader.nextString());
					}else if(tagName.equals("video")){
						message.setSourceUrl(reader.nextString());
					}else if(tagName.equals("role")){
						message.setRole(reader.nextString());
					}else{
						reader.skipValue();
					}
				}
				// The message is added only after all of its keys have been read, so on a read
				// error the returned list holds just the elements fully read before it.
				messages.add(message);
				reader.endObject();
			}
			reader.endArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return messages;
	}
}
