/*
 * Reports a click as a code and item, plus a holder or view.
 */
package com.zalvazo.childrenwatch.adapter;

import android.view.View;

public interface IChatViewClick {
    public void OnChatViewClick(int code, Object info,Object viewHolder);
    
    public void OnChatViewClick(int code, Object info, View view);
}
