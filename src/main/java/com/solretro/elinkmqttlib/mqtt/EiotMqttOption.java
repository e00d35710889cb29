/*
 * Builds the login of an app user: getMqttOption fills client id, user name and password on this
 * same object and returns it, so the getters return null until it has been called with a non-empty
 * id, and each call overwrites the last login.
 */
package com.solretro.elinkmqttlib.mqtt;

import android.text.TextUtils;

import com.solretro.elinkmqttlib.config.MqttConfig;

/**
 * MQTT 登录信息
 */
public class EiotMqttOption {
    private String mClientId;
    private String mUsername;
    private String mPassword;

    /**
     * @param appUserId
     * @return the login of the user, or null without a user id
     */
    public EiotMqttOption getMqttOption(String appUserId) {
        if (TextUtils.isEmpty(appUserId)) {
            return null;
        }
        // A new id for every client, so that a new client never takes over an old session.
        mClientId = "app_" + appUserId + "_" + System.nanoTime();
        mUsername = appUserId;
        mPassword = MqttConfig.MQTT_PASSWORD;
        return this;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }
}
