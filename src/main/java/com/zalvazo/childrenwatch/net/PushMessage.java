/*
 * Builds outgoing JSON command strings for a watch and decodes incoming push messages into a
 * PushMessage. Every builder fills a content object with SN, UID and command-specific keys, then
 * passes it to getCmdString. getCmdString wraps that object in an envelope of MessageType 0,
 * ActionType and Content. The static parse reads such an envelope with a Gson JsonReader:
 * ActionType becomes cmdType and SN becomes sn. It hands the Content value to parsePushValue,
 * which picks a decoder by cmdType and stores the result in value.
 */
package com.zalvazo.childrenwatch.net;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.zalvazo.childrenwatch.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.StringReader;

public class PushMessage implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String cmdType;
	private String sn;
	/**
	 * Decoded Content of a parsed message; its runtime type depends on cmdType, for example a
	 * ServerResultInfo for Listen or MQTTCMD. It stays null when Content is missing or its
	 * ActionType has no decoder.
	 */
	private Object value;
	
	 /**
	  * Wraps a finished content object in the command envelope. For example, type "Listen" with
	  * content {"SN":"s1","UID":"u1"} yields
	  * {"MessageType":0,"ActionType":"Listen","Content":{"SN":"s1","UID":"u1"}}, with keys in the
	  * order they were added.
	  */
	 public String getCmdString(String type,JsonObject value)
	    {
	        JsonObject jsonObject = new JsonObject();
	        jsonObject.addProperty("MessageType", 0);
	        jsonObject.addProperty("ActionType", type);
	        jsonObject.add("Content", value);
	        return jsonObject.toString();
	    }
	 
	 
	
	/**
	 * Builds a "MODEL" command from the watch state. The states argument must not be null.
	 */
	public String getWatchPushString(String uid,String sn, WatchStatesInfo states)
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("UID", uid);
        jsonObject.addProperty("SN", sn);
        jsonObject.addProperty("RUNMODE", states.getGpsWorkMode());
        jsonObject.addProperty("CALLMODEL", states.getWorkMode());
        jsonObject.addProperty("BLUETOOTH", states.getBluetoothState());
		jsonObject.addProperty("SENSOR", states.getDistanceSensor());
        jsonObject.addProperty("SPORT", states.getSportSensor());
        return getCmdString("MODEL", jsonObject);
    }

	

    public String getWatchListenString(String uid,String sn)
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("SN", sn);
        jsonObject.addProperty("UID", uid);
        return getCmdString("Listen", jsonObject);
    }

    public String getRemindString(String uid , String sn , RemindData remind)
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("SN", sn);
        jsonObject.addProperty("UID", uid);
        jsonObject.addProperty("CT", remind.getTime());
        jsonObject.addProperty("MD", remind.getRepeatMode().getRepeatMode());
        jsonObject.addProperty("EV", remind.getDes());
        jsonObject.addProperty("MODEL", remind.getMode());
        return getCmdString("Remind", jsonObject);
    }
     
    public String getAlarmString(String gid, String sn , AlarmInfo alarm)
    {
    	JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("SN", sn);
        jsonObject.addProperty("CT", alarm.getTime());
        jsonObject.addProperty("MD", alarm.getMode().getRepeatMode());
        jsonObject.addProperty("UID", gid);
        // EV is left out entirely, rather than sent empty, when StringUtils.isEmpty reports the
        // alarm name as empty.
        if(!StringUtils.isEmpty(alarm.getAlarmName())){
        	jsonObject.addProperty("EV", alarm.getAlarmName());
        }
        return getCmdString("Clock", jsonObject);
    }
    
    /**
     * Do-not-disturb command: sends the start and end times as CTSTART and CTEND together with the
     * repeat code, under ActionType DNDT.
     */
    public String getDisturbString(String gid, String sn , DisturbInfo disturb)
    {
    	JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("SN", sn);
        jsonObject.addProperty("CTSTART", disturb.getStartTime());
        jsonObject.addProperty("CTEND", disturb.getEndTime());
        jsonObject.addProperty("MD", disturb.getMode().getRepeatMode());
        jsonObject.addProperty("UID", gid);
        return getCmdString("DNDT", jsonObject);
    }
      
	 
	/**
	 * Returns null when an IOException occurs before the opening brace is consumed. After that it
	 * returns a PushMessage holding whatever fields were read, even if a later IOException stopped
	 * the loop, which is only printed.
	 */
	public static PushMessage parse(String content)
	{
		PushMessage  msg = null;
		String contentText = null;
		
		// content must not be null, or getBytes throws a NullPointerException.
		JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(content.getBytes())));
        try
        {
            reader.beginObject();
            msg = new PushMessage();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if (name.equals("ActionType"))
                {
                    msg.setCmdType(reader.nextString());
                }
                else if (name.equals("Content"))
                {
                    // Content is decoded using the cmdType already read. When ActionType comes
                    // after Content in the JSON, Content is kept as text and decoded after the loop.
                    if (msg.getCmdType() == null)
                        contentText = JsonParser.parseReader(reader).toString();
                    else
                        msg.setValue( parsePushValue( msg.getCmdType() , reader ) );
                }
                else if(name.equals("SN"))
                {
                	msg.setSn(reader.nextString());
                }
                else {
                    // Unknown keys such as MessageType have their whole value skipped, so the next
                    // nextName call lands on a key.
                    reader.skipValue();
                }
            }
            reader.endObject();
            if (contentText != null)
                msg.setValue( parsePushValue( msg.getCmdType() , new JsonReader(new StringReader(contentText)) ) );
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
		return msg;
	}
	
	/**
	 * Each branch must consume exactly one JSON value from the reader, because parse continues
	 * with the next key afterwards. The chosen decoder's result becomes the message value; unknown
	 * or null types give null.
	 */
	private static Object  parsePushValue( String cmdType  , JsonReader reader)
	{
		Object obj = null;
		// With a null cmdType nothing is read. This only happens on the deferred path after the
		// loop when no ActionType key was present, so the buffered reader is simply dropped.
		if(cmdType!=null ) {
			if(cmdType.equals("RTLS") )
		    {
		        obj = WatchUpdateValues.parseValuesByReader(reader);
		    }
		    else if( cmdType.equals("TALK") )
		    {
		        obj = ChatMessage.parseFromMessages(reader);
		    }
		    else if(cmdType.equals("Listen"))
		    {
		        obj = parseListenFromMessages(reader);
		    }
		    else if (cmdType.equals("MSG")) {
				obj = ChatMessage.parseRemoteSecurityZones(reader);
			}
		    else if (cmdType.equals("SOS")) {
		        obj = ChatMessage.parseRemoteSos(reader);
		    }
		    else if (cmdType.equals("MQTTCMD")) {
				obj = parseCmdActionFromMessages(reader);
			}
		    else if (cmdType.equals("MsgUpLoad")) {
				obj = WatchQuery.parseFromMessages(reader);
			}
		    else
		    {
		        // Unrecognized ActionType: the Content value is skipped so the outer parse stays
		        // aligned, and null is returned.
		        try
		        {
		            reader.skipValue();
		        }
		        catch (IOException e)
		        {
		            e.printStackTrace();
		        }
		    }
		}
		return obj;
	}
 
	public String getCmdType()
	{
		return cmdType;
	}

	public void setCmdType(String cmdType)
	{
		this.cmdType = cmdType;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public String getSn()
	{
		return sn;
	}

	public void setSn(String sn)
	{
		this.sn = sn;
	}

	@Override
	public String toString()
	{
		if(value!=null){
			return  "PushMessage [cmdType=" + cmdType + ", value=" + value.toString() + "  ,sn=" + sn + "]";
		}else{
			return  "PushMessage [cmdType=" + cmdType + ", value=null  ,sn=" + sn + "]";
		}
		
	}
	
	/**
	 * Decodes a Listen reply object: code is read as an int into the result code and Message as a
	 * string into the result message, and other keys are skipped. On IOException the result holds
	 * whatever was set before the error.
	 */
	public static ServerResultInfo parseListenFromMessages(JsonReader reader)
    {
        ServerResultInfo message = new ServerResultInfo();
        try
        {
            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if (name.equals("code"))
                {
                    message.setResultCode(reader.nextInt());
                }
                else if (name.equals("Message"))
                {
                    message.setResultMessage(reader.nextString());
                }
                else
                {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return message;
    }
	
	/**
	 * Same shape as parseListenFromMessages, but the result message is taken from the action key;
	 * this is the decoder used for MQTTCMD content.
	 */
	public static ServerResultInfo parseCmdActionFromMessages( JsonReader reader )
    {
        ServerResultInfo message = new ServerResultInfo();
        try
        {
            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if (name.equals("code"))
                {
                    message.setResultCode(reader.nextInt());
                }
                else if (name.equals("action"))
                {
                    message.setResultMessage(reader.nextString());
                }
                else
                {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return message;
    }
}
