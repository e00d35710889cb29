package com.solretro.elinkmqttlib.listener;

/**
 * 设备消息监听
 */
public interface OnMqttMessageListener {
    //消息到达
    void onMessage(String topic, byte[] payload);
}
