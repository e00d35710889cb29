/*
 * Keeps the broker address, the app password and the connect time-out as static settings, read
 * from system properties once when the class loads, and builds each device's receive topic from
 * its id.
 */
package com.solretro.elinkmqttlib.config;

/**
 * MQTT 配置
 * <p>
 * The broker address and the app password are settings: system properties "mqtt.server" and
 * "mqtt.password", or set these fields before MqttManager.init.
 */
public class MqttConfig {
    //服务器地址
    public static String SERVER_URI = System.getProperty("mqtt.server", "tcp://127.0.0.1:1883");
    //APP用户的密码
    public static String MQTT_PASSWORD = System.getProperty("mqtt.password", "elink");
    /**
     * Connect time-out on the main looper, longer than the 10 s connection timeout of the options.
     */
    public static final long MQTT_CONNECT_TIME_OUT_MS = 15 * 1000;

    /**
     * 设备消息的主题
     *
     * @param deviceId
     * @return the topic on which the device's messages arrive
     */
    public static String getTopicReceive(String deviceId) {
        // Device id "a" gives elink/device/a/receive; the id is not checked.
        return "elink/device/" + deviceId + "/receive";
    }
}
