/*
 * Bundles what an action reaches through getContainer: the screen, the account and session type,
 * and the proxy used to send messages. Only account and sessionType survive serialization;
 * activity and proxy are transient and come back null.
 */
package com.zalvazo.childrenwatch.session;

import android.app.Activity;

import java.io.Serializable;

/**
 * What an action needs from the chat screen it sits in. The screen itself is not serialized.
 */
public class Container implements Serializable {
    public final transient Activity activity;
    public final String account;
    public final SessionTypeEnum sessionType;
    public final transient ModuleProxy proxy;

    public Container(Activity activity, String account, SessionTypeEnum sessionType, ModuleProxy proxy) {
        this.activity = activity;
        this.account = account;
        this.sessionType = sessionType;
        this.proxy = proxy;
    }
}
