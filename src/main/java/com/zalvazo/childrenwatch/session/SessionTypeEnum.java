/*
 * Lists the two session kinds, NONE and P2P.
 */
package com.zalvazo.childrenwatch.session;

/**
 * 会话类型
 */
public enum SessionTypeEnum {
    NONE, P2P
}
