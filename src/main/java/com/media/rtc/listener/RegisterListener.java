/*
 * Callback taking a registration result code and its accompanying text.
 */
package com.media.rtc.listener;

public interface RegisterListener {
    // 注册结果：连接成功或断开
    void onRegister(int code, String data);
}
