/*
 * Models a watch wearer's profile and builds it in three ways. parse maps the whole body onto the
 * fields with Gson by field name. parseManual finds the "obj" member, reads it as a string and
 * passes it to parseUserInfo, which maps the server's own key names such as "baby" and "roleName"
 * onto the fields. parseFromLocal makes a stub carrying only the watch SN from stored config.
 */
package com.zalvazo.childrenwatch.net;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvazo.childrenwatch.utils.AppConfig;
import com.zalvazo.childrenwatch.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

/**
 * 用户信息.
 */
public class BabyInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public static int SEX_BOY = 0;

    public static int SEX_GIRL = 1;

    // 手表SN
    private String sn;

    private String uid;

    private float height;

    private float weight;

    private String userName;

    private String bornDate;

    /**
     * Starts at -1, matching neither SEX_BOY nor SEX_GIRL, so a profile whose sex was never read
     * can be told apart.
     */
    private int sex = -1;

    private String headIcon;

    /**
     * 当前用户与孩子的关系,包括爷爷,奶奶,妈妈,爸爸等.
     */
    private String relative;

    /**
     * Neither this field nor bindNumbers is read by parseUserInfo; they are filled only through
     * their setters, or by the Gson path in parse when the JSON has keys of the same names.
     */
    private String vertifyCode;

    // 此手表的监护人数
    private int bindNumbers;
    
    //宝贝的手机号码, 如果未填，默认显示为手表号码
    private String phone;
    
    /**
     * Gson matches JSON keys to field names here, so it expects keys like userName and bornDate,
     * not the "baby" and "birthday" keys that parseUserInfo reads.
     */
    public static BabyInfo parse(String responseBody) {
    	Gson gson = new Gson();
    	return gson.fromJson(responseBody, BabyInfo.class);
    }

    public static BabyInfo parseManual(String responseBody) {
        // Null is returned when the body has no "obj" key or its user object cannot be read.
        // "obj" must hold the user object as a JSON string.
        BabyInfo userInfo = null;
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(
                responseBody.getBytes())));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String tagName = reader.nextName();
                if (tagName.equals("obj")) {
                    // nextString needs "obj" to be a string; an object or array there throws
                    // IllegalStateException, which the IOException catch does not handle.
                    String response = reader.nextString();
                    userInfo = parseUserInfo(response);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return userInfo;
    }

    /**
     * Reads a JSON object from a string; any key it does not know is skipped, and fields whose
     * keys are absent keep their defaults.
     */
    private static BabyInfo parseUserInfo(String response) {
        BabyInfo userInfo = new BabyInfo();
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response.getBytes())));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String tagName = reader.nextName();
                if (tagName.equals("uid")) {
                    userInfo.setUid(reader.nextString());
                } else if (tagName.equals("baby")) {
                    userInfo.setUserName(reader.nextString());
                } else if (tagName.equals("birthday")) {
                    userInfo.setBornDate(reader.nextString());
                } else if (tagName.equals("height")) {
                    // Height arrives as an integer and is divided by 100, so 125 becomes 1.25; a
                    // fractional value in the JSON makes nextInt throw.
                    userInfo.setHeight((float)reader.nextInt() / 100.0f);
                } else if (tagName.equals("sex")) {
                    userInfo.setSex(reader.nextInt());
                } else if (tagName.equals("weight")) {
                    // Weight is stored unscaled, so 30 becomes 30.0.
                    userInfo.setWeight(reader.nextInt());
                } else if (tagName.equals("sn")) {
                    userInfo.setSn(reader.nextString());
                } else if (tagName.equals("icon")){
                    userInfo.setHeadIcon(reader.nextString());
                } else if (tagName.equals("roleName")) {
                    userInfo.setRelative(reader.nextString());
                } else if (tagName.equals("watchNO") || tagName.equals("phone")) {
                    userInfo.setPhone(reader.nextString());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
            // A read error yields null rather than a partly filled profile, and parseManual then
            // returns that null.
            userInfo = null;
        }
        return userInfo;
    }

    /**
     * Builds a profile holding only sn, taken from the "user.id" config entry; returns null when
     * StringUtils.isEmpty reports that entry empty.
     */
    public static BabyInfo parseFromLocal(Context context) {
        String id = AppConfig.getInstance(context).getConfig("user.id");
        BabyInfo instance = null;
        if (!StringUtils.isEmpty(id)) {
            instance = new BabyInfo();
            instance.setSn(id);
        }
        return instance;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getBornDate() {
        return bornDate;
    }

    public void setBornDate(String bornDate) {
        this.bornDate = bornDate;
    }

    public String getHeadIcon() {
        return headIcon;
    }

    public void setHeadIcon(String headIcon) {
        this.headIcon = headIcon;
    }

    public String getRelative() {
        return relative;
    }

    public void setRelative(String relative) {
        this.relative = relative;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getVertifyCode() {
        return vertifyCode;
    }

    public void setVertifyCode(String vertifyCode) {
        this.vertifyCode = vertifyCode;
    }

    public int getBindNumbers() {
        return bindNumbers;
    }

    public void setBindNumbers(int bindNumbers) {
        this.bindNumbers = bindNumbers;
    }
    
    

    public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	@Override
    public String toString() {
        return "BabyInfo [sn=" + sn + ", uid=" + uid + ", " +
        		"height=" + height + ", " +
        		"weight=" + weight + ", " +
        		"userName=" + userName + ", " +
        		"bornDate=" + bornDate + ", " +
        		"sex=" + sex + ", " +
        		"headIcon=" + headIcon + ", " +
        		"relative=" + relative + ", " +
        		"vertifyCode=" + vertifyCode + ", " +
        		"bindNumbers=" + bindNumbers + 
        		", phone=" + phone + 
        		']';
    }
}
