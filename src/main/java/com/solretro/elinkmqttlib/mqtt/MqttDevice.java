/*
 * Wraps one subscribed receive topic: the manager hands it each message for that topic through
 * onMessage, which passes it on to the app's listener, and disconnect unsubscribes the topic while
 * the client is still connected.
 */
package com.solretro.elinkmqttlib.mqtt;

import com.solretro.elinkmqttlib.listener.OnMqttMessageListener;
import com.solretro.elinkmqttlib.utils.MqttLog;

import org.eclipse.paho.android.service.MqttAndroidClient;

/**
 * 一个订阅的设备: hands the messages of its topic to the app.
 */
public class MqttDevice {
    private MqttAndroidClient mMqttAndroidClient;
    private final String mTopic;
    private OnMqttMessageListener mOnMqttMessageListener;

    public MqttDevice(MqttAndroidClient mqttAndroidClient, String topic) {
        this.mMqttAndroidClient = mqttAndroidClient;
        this.mTopic = topic;
    }

    /**
     * 设置消息监听
     *
     * @param onMqttMessageListener
     */
    public void setOnMqttMessageListener(OnMqttMessageListener onMqttMessageListener) {
        this.mOnMqttMessageListener = onMqttMessageListener;
    }

    /**
     * Messages that arrive before a listener is set, or after clear, are dropped.
     */
    public void onMessage(String topic, byte[] payload) {
        if (mOnMqttMessageListener != null) {
            mOnMqttMessageListener.onMessage(topic, payload);
        }
    }

    /**
     * 取消订阅
     */
    public void disconnect() {
        try {
            // Unsubscribing is skipped when the client is gone or not connected; failures are only
            // logged, so callers never see an exception.
            if (mMqttAndroidClient != null && mMqttAndroidClient.isConnected()) {
                mMqttAndroidClient.unsubscribe(mTopic);
            }
        } catch (Exception e) {
            MqttLog.e("取消订阅异常:" + e.getMessage());
        }
    }

    public void clear() {
        mMqttAndroidClient = null;
        mOnMqttMessageListener = null;
    }
}
