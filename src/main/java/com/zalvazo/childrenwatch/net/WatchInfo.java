/*
 * Holds one bound watch as a plain serializable record, which WatchList.parseWatch fills from the
 * server's watch array.
 */
package com.zalvazo.childrenwatch.net;

import java.io.Serializable;

/**
 * @describe 参数数据结构体类
 */

public class WatchInfo implements Serializable{

    private static final long serialVersionUID = 1L;

    /**
     * Set from the key "sn".
     */
    private String watchSn;
    /**
     * Set from the server key "baby".
     */
    private String watchName;
    /**
     * Set from the key "watchNo".
     */
    private String watchTelephone;
    /**
     * Set from "roleName"; role takes the separate numeric "role" key.
     */
    private String relative;
    /**
     * Set from "bingNum"; bindTime likewise comes from "bingTime".
     */
    private int bindNumber;
    private String bindTime;
    private int role;
    /**
     * WatchList.parseWatch does not fill it, so it stays 0 unless its setter is called.
     */
    private int isConcern;
    private String babyIcon;
    /**
     * Set from the boolean "onLine" key; false when that key is absent.
     */
    private boolean onOff;
    /**
     * Like isConcern, WatchList.parseWatch leaves it at 0.
     */
    private int newMessages;

    public String getWatchSn() {
        return watchSn;
    }

    public void setWatchSn(String watchSn) {
        this.watchSn = watchSn;
    }

    public String getWatchName() {
        return watchName;
    }

    public void setWatchName(String watchName) {
        this.watchName = watchName;
    }

    public String getWatchTelephone() {
        return watchTelephone;
    }

    public void setWatchTelephone(String watchTelephone) {
        this.watchTelephone = watchTelephone;
    }

    public String getRelative() {
        return relative;
    }

    public void setRelative(String relative) {
        this.relative = relative;
    }

    public int getBindNumber() {
        return bindNumber;
    }

    public void setBindNumber(int bindNumber) {
        this.bindNumber = bindNumber;
    }

    public String getBindTime() {
        return bindTime;
    }

    public void setBindTime(String bindTime) {
        this.bindTime = bindTime;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getIsConcern() {
        return isConcern;
    }

    public void setIsConcern(int isConcern) {
        this.isConcern = isConcern;
    }

    public String getBabyIcon() {
        return babyIcon;
    }

    public void setBabyIcon(String babyIcon) {
        this.babyIcon = babyIcon;
    }

    public boolean isOnOff() {
        return onOff;
    }

    public void setOnOff(boolean onOff) {
        this.onOff = onOff;
    }

    public int getNewMessages() {
        return newMessages;
    }

    public void setNewMessages(int newMessages) {
        this.newMessages = newMessages;
    }

    @Override
    public String toString() {
        return "WatchInfo [watchSn=" + watchSn + ", watchName=" + watchName + ", watchTelephone=" + watchTelephone + ", relative=" + relative + ", bindNumber=" + bindNumber + ", bindTime=" + bindTime + ", role=" + role + ", isConcern=" + isConcern + ", babyIcon=" + babyIcon + ", onOff=" + onOff + ", newMessages=" + newMessages + "]";
    }
}
