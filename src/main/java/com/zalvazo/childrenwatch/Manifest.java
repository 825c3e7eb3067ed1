/*
 * Holds the app's push-receive permission name as a string constant.
 */
package com.zalvazo.childrenwatch;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String MIPUSH_RECEIVE="com.zalvazo.childrenwatch.permission.MIPUSH_RECEIVE";
    }
}
