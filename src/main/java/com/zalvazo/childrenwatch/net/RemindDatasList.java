/*
 * Decodes a paged reminder list returned as a two-level JSON document. parse looks for the obj key
 * of the outer object, whose value is a string holding a second JSON object. parseContent reads
 * that object, turning its Content array into RemindData items via parseRemins and its Page object
 * into the next-page marker via parseNextPager. parse returns null when obj is absent; a present
 * obj yields a list object whose fields stay null when Content or Page is missing.
 */
package com.zalvazo.childrenwatch.net;

import com.google.gson.stream.JsonReader;
import com.zalvazo.childrenwatch.common.RemindRepeatMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RemindDatasList implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Package-private list of parsed reminders; null until a Content array has been read
	 * completely.
	 */
	List<RemindData>  mReminds;
	private String nextPager;
	
	public List<RemindData> getReminds()
	{
		return mReminds;
	}
	public void setReminds(List<RemindData> mReminds)
	{
		this.mReminds = mReminds;
	}
	public String getNextPager()
	{
		return nextPager;
	}
	public void setNextPager(String nextPager)
	{
		this.nextPager = nextPager;
	}

	@Override
	public String toString()
	{
		return "RemindDatasList [mReminds=" + mReminds + ", nextPager="
				+ nextPager + "]";
	}
	/**
	 * content must not be null. If obj occurs more than once the last one wins, and obj must be a
	 * JSON string, since nextString throws on a nested object.
	 */
	public static RemindDatasList parse(String content)
	{
		RemindDatasList  datas = null;
		JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(content.getBytes())));
		try
        {
            reader.beginObject();
            while (reader.hasNext())
            {
                String tagName = reader.nextName();
                if (tagName.equals("obj"))
                {
                	// The obj value is itself JSON text, so it is parsed by a second reader rather
                	// than walked in place.
                	datas = parseContent( reader.nextString() );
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
		 return datas;
	}
	
	private static RemindDatasList parseContent( String content )
	{
		RemindDatasList  remindList = new RemindDatasList();
		 JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(content.getBytes())));
		 try
         {
             reader.beginObject();
             while (reader.hasNext())
             {
                 String tagName = reader.nextName();
                 if (tagName.equals("Content"))
                 {
                	 // parseRemins builds a whole RemindDatasList; only its list is kept here.
                	 remindList.setReminds( parseRemins(reader).getReminds() );
                 }
                 else if (tagName.equals("Page"))
                 {
                	 remindList.setNextPager( parseNextPager(reader) );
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
		return remindList;
	}
	
	private static RemindDatasList parseRemins(JsonReader reader)
    {
        RemindDatasList  remindList = new RemindDatasList();
        List<RemindData>  reminds = new ArrayList<RemindData>();
        try
        {
            // Content must be an array of objects, and each object becomes one RemindData.
            // remindEvent is stored as the mode, remindModel is wrapped in a RemindRepeatMode,
            // remindName becomes the description and video becomes the audio.
            reader.beginArray();
            while (reader.hasNext())
            {
                reader.beginObject();
                RemindData  remind = new  RemindData();
                while (reader.hasNext())
                {
                    String name = reader.nextName();
                    if (name.equals("id"))
                    {
                       remind.setId( reader.nextString() );
                    } else if(name.equals("remindEvent")){
                    	remind.setMode( reader.nextString() );
                    } else if(name.equals("remindModel")){
                    	remind.setRepeatMode(new RemindRepeatMode(reader.nextInt())  );
                    } else if(name.equals("remindName")){
                    	remind.setDes( reader.nextString() );
                    } else if(name.equals("remindTime")){
                    	remind.setTime( reader.nextLong() );
                    }else if(name.equals("sn")){
                    	remind.setSn( reader.nextString() );
                    }else if(name.equals("video")) {
                    	remind.setAudio( reader.nextString() );
                    }
                    else if (name.equals("uid")) {
                    	remind.setUid( reader.nextString() );
					} else{
                        reader.skipValue();
                    }
                }
                // An item is added once its keys are read, so an object without any known key
                // still adds an empty RemindData.
                reminds.add(remind);
                reader.endObject();
            }
            reader.endArray();
            // Reached only if the array closes normally; after an IOException the returned list
            // object has null reminds, and parseContent then stores null.
            remindList.setReminds(reminds);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return remindList;
    }
	
	/**
	 * Reads the Next value of the Page object; for example {"Next":"2"} gives "2". Returns null
	 * when Next is absent.
	 */
	private static String parseNextPager(JsonReader reader)
    {
		String nextPager = null;
        try
        {
            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if (name.equals("Next"))
                {
                	nextPager = reader.nextString();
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
        return nextPager;
    }
	
	
}
