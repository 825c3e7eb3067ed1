/*
 * Represents a user account and offers several ways to build one: Gson mapping of keys that match
 * the field names, two JsonReader parsers for the server envelope, and a lookup of the locally
 * stored id. The envelope parsers differ in how obj arrives. parseManual expects it as a JSON
 * string and parses it a second time in parseUserInfo, while parseObj reads it as a nested object
 * in the same pass.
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
 * @describe 用户信息
 */

public class UserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id; // 用户编号
    private String userName;
    private String headIcon;
    private String phone;
    private String registDate; // 注册时间

    /**
     * Gson matches keys to field names, so a server key such as icon does not reach headIcon here;
     * only a key named headIcon does.
     */
    public static UserInfo parse(String str) {
        Gson gson = new Gson();
        return gson.fromJson(str, UserInfo.class);

    }

    /**
     * Returns null when the envelope has no obj key, so callers must check for null. obj must be a
     * string that contains a JSON object.
     */
    public static UserInfo parseManual(String responseBody) {
        UserInfo datas = null;
        JsonReader reader = new JsonReader(new InputStreamReader(
                new ByteArrayInputStream(responseBody.getBytes())));

        try {
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.nextName().equals("obj")) {
                    datas = parseUserInfo(reader.nextString());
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
     * Reads only id, icon (into headIcon) and phone; userName and registDate stay null. On an
     * IOException the partly filled object is still returned.
     */
    private static UserInfo parseUserInfo(String response) {
        UserInfo userInfo = new UserInfo();
        JsonReader reader = new JsonReader(new InputStreamReader(
                new ByteArrayInputStream(response.getBytes())));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("id")) {
                    userInfo.setId(reader.nextString());
                } else if (name.equals("icon")) {
                    userInfo.setHeadIcon(reader.nextString());
                } else if (name.equals("phone")) {
                    userInfo.setPhone(reader.nextString());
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
     * Rebuilds a user from the saved "user.id" config value. It returns null when
     * StringUtils.isEmpty reports that value empty, and otherwise a UserInfo that carries only the
     * id.
     */
    public static UserInfo parseFromLocal(Context context) {
        UserInfo info = null;
        String id = AppConfig.getInstance(context).getConfig("user.id");
        if (!StringUtils.isEmpty(id)) {
            info = new UserInfo();
            info.setId(id);
        }
        return info;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getHeadIcon() {
        return headIcon;
    }

    public void setHeadIcon(String headIcon) {
        this.headIcon = headIcon;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRegistDate() {
        return registDate;
    }

    public void setRegistDate(String registDate) {
        this.registDate = registDate;
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "id='" + id + '\'' +
                ", userName='" + userName + '\'' +
                ", headIcon='" + headIcon + '\'' +
                ", phone='" + phone + '\'' +
                ", registDate='" + registDate + '\'' +
                '}';
    }

    /**
     * Unlike parseManual, it always returns a UserInfo, empty when obj is missing, and it also
     * reads registDate. obj must be a JSON object, since beginObject is called on it directly.
     */
    public static UserInfo parseObj(String responseBody) {
        UserInfo datas =new UserInfo();
        JsonReader reader = new JsonReader(new InputStreamReader(
                new ByteArrayInputStream(responseBody.getBytes())));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                // The inner loop consumes obj's members in the same reader, and the endObject
                // below closes obj before the outer loop resumes.
                if (reader.nextName().equals("obj")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (name.equals("id")) {
                            datas.setId(reader.nextString());
                        } else if (name.equals("phone")) {
                            datas.setPhone(reader.nextString());
                        }else if (name.equals("icon")) {
                            datas.setHeadIcon(reader.nextString());
                        } else if (name.equals("registDate")) {
                            datas.setRegistDate(reader.nextString());
                    }else{
                        reader.skipValue();
                    }
                    }
                    reader.endObject();
                } else{
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return datas;
    }
}
