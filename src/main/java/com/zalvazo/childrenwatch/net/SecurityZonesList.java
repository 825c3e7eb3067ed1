/*
 * Decodes a paged list of security zones from a two-level JSON document. parse takes the obj key
 * of the outer object as a string of nested JSON, and parseContent reads that text. The Content
 * array goes to parseSecurityZones, which builds one SecurityZoneInfo per element, and the Page
 * object goes to parseNextPager for the next-page marker. parse returns null when no obj key is
 * present.
 */
package com.zalvazo.childrenwatch.net;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SecurityZonesList implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Package-private; null until a Content array has been read completely.
	 */
	List<SecurityZoneInfo> mSecurityZones;

	private String nextPager;
	
	public List<SecurityZoneInfo> getSecurityZones()
	{
		return mSecurityZones;
	}

	public void setSecurityZones(List<SecurityZoneInfo> securityZones)
	{
		this.mSecurityZones = securityZones;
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
		return "SecurityZonesList [mSecurityZones=" + mSecurityZones
				+ ", nextPager=" + nextPager + "]";
	}

	/**
	 * content must not be null, and obj must be a JSON string containing the nested document; with
	 * several obj keys the last one wins.
	 */
	public static SecurityZonesList parse( String content )
	{
		SecurityZonesList  datas = null;
		JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(content.getBytes())));
		try
        {
            reader.beginObject();
            while (reader.hasNext())
            {
                String tagName = reader.nextName();
                if (tagName.equals("obj"))
                {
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
	
	private static SecurityZonesList  parseContent( String content )
    {
		SecurityZonesList  datas = new SecurityZonesList();
         JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(content.getBytes())));
         try
         {
             reader.beginObject();
             while (reader.hasNext())
             {
                 String name = reader.nextName();
                 if (name.equals("Content"))
                 {
                	 // Only the list is kept from the temporary SecurityZonesList built by
                	 // parseSecurityZones; if that parse hit an IOException the list is null.
                	 datas.setSecurityZones( parseSecurityZones(reader).getSecurityZones() );
                 }
                 else if (name.equals("Page"))
                 {
                	 datas.setNextPager( parseNextPager(reader) );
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
	
	/**
	 * Returns the Next value of the Page object, or null when it has none.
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

    private static SecurityZonesList parseSecurityZones(JsonReader reader)
    {
    	SecurityZonesList  securityZonesList = new  SecurityZonesList();
    	List<SecurityZoneInfo> securityZone = new ArrayList<SecurityZoneInfo>();
        try
        {
            // Each array element must be an object. fenceName becomes the zone name, safeDistance
            // the radius, on_of is stored through setOnOf, and unknown keys are skipped.
            reader.beginArray();
            while (reader.hasNext())
            {
                reader.beginObject();
                SecurityZoneInfo zone = new SecurityZoneInfo();
                while (reader.hasNext())
                {
                    String name = reader.nextName();
                    if (name.equals("fenceName"))
                    {
                        zone.setName(reader.nextString());
                    }
                    else if (name.equals("id"))
                    {
                        zone.setId(reader.nextString());
                    }
                    else if (name.equals("latitude"))
                    {
                        // Coordinates are read as text and converted with Double.valueOf, so both
                        // "22.5" and 22.5 in the JSON give 22.5. Non-numeric text throws
                        // NumberFormatException, which is not caught here and leaves parse.
                        zone.setLatitude(Double.valueOf(reader.nextString()));
                    }
                    else if (name.equals("longitude"))
                    {
                        zone.setLongitude(Double.valueOf(reader.nextString()));
                    }
                    else if (name.equals("safeDistance"))
                    {
                        // safeDistance must be an integer value; nextInt rejects a fractional
                        // number such as 12.5.
                        zone.setRadius(reader.nextInt());
                    }
                    else if (name.equals("on_of")) {
						zone.setOnOf(reader.nextInt());
					}
                    
                    else
                    {
                        reader.skipValue();
                    }
                }
                // The zone is added after all its keys are read, so fields missing from the
                // element keep SecurityZoneInfo's defaults.
                securityZone.add(zone);
                reader.endObject();
            }
            reader.endArray();
            securityZonesList.setSecurityZones(securityZone);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return securityZonesList;
    }
	
}
