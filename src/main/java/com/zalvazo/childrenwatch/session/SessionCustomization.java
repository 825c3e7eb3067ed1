/*
 * Serializable settings for a chat session screen. They cover extra option buttons, actions,
 * background colour or image and a sticker switch. An empty result hook is included for subclasses
 * to override.
 */
package com.zalvazo.childrenwatch.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;

public class SessionCustomization implements Serializable {

    /**
     * 绘制自定义定制按钮信息
     */
    public abstract static class OptionsButton implements Serializable {
        /**
         * Icon resource for the button; onClick gets the context, the clicked view and the account
         * string.
         */
        public int iconId;
        public abstract void onClick(Context context, View view, String account);
    }

    /**
     * 定制的按钮列表
     */
    public ArrayList<OptionsButton> buttons;

    /**
     * Like buttons, this stays null until a caller assigns a list.
     */
    public ArrayList<BaseAction> actions;

    /**
     * 背景颜色
     */
    public int backgroundColor;

    /**
     * 背景图片URI
     */
    public String backgroundUri;

    /**
     * 界面是否需要显示贴图插件
     */
    public boolean withSticker;


    /**
     * 回调函数，默认不做处理
     *
     * @param requestCode 该回调函数由startActivityForResult()方法触发
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

}
