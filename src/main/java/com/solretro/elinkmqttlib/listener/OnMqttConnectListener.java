package com.solretro.elinkmqttlib.listener;

/**
 * MQTT 连接监听
 */
public interface OnMqttConnectListener {
    //连接中
    void onConnecting();

    //已连接
    void onConnected();

    /**
     * 断开连接
     *
     * @param code 0: disconnected by the app 1: no connection in time 2: login refused
     */
    void onDisconnect(int code);

    //订阅成功
    void onSubscribeSuccess(String[] topics);

    //订阅失败或取消订阅
    void onSubscribeFail(String[] topics);
}
