/*
 * Serializable holder for a token and three key strings named clientPlKey, clientPvKey and
 * serverPlKey, with a getter and setter for each and no logic of its own.
 */
package com.zalvazo.childrenwatch.net;

import java.io.Serializable;

public class SecurityItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String token;
    private String clientPlKey;
    private String clientPvKey;
    private String serverPlKey;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getClientPlKey() {
        return clientPlKey;
    }

    public void setClientPlKey(String clientPlKey) {
        this.clientPlKey = clientPlKey;
    }

    public String getClientPvKey() {
        return clientPvKey;
    }

    public void setClientPvKey(String clientPvKey) {
        this.clientPvKey = clientPvKey;
    }

    public String getServerPlKey() {
        return serverPlKey;
    }

    public void setServerPlKey(String serverPlKey) {
        this.serverPlKey = serverPlKey;
    }

    @Override
    public String toString() {
        // Every field, including the token and all three key strings, is written in full into the
        // returned text.
        return "SecurityItem [token=" + token + ", clientPlKey=" + clientPlKey + ", clientPvKey=" + clientPvKey
                + ", serverPlKey=" + serverPlKey + "]";
    }

}
