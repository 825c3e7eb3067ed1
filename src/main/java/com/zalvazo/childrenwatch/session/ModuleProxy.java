package com.zalvazo.childrenwatch.session;

import com.zalvazo.childrenwatch.net.ChatMessage;

/**
 * Session页面将底部相关事件的处理交给module处理
 */
public interface ModuleProxy {
    /**
     * 发送消息行为的用户自定义实现点。
     *
     * @param content 要发送的消息
     * @return true 允许发送 | false 拦截发送
     */
    boolean sendMessage(ChatMessage content);

    /**
     * 输入面板展开
     */
    void onInputPanelExpand();

    /**
     * 在特定的动作之前折叠输入面板的钩子
     */
    void shouldCollapseInputPanel();

    /**
     * 该方法是启用对bubble长按的标志 返回 true，格式化模块中消息的长按监听将会被启用，否则无效
     */
    boolean isLongClickEnabled();

}
