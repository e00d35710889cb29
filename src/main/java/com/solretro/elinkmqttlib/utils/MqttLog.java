/*
 * Writes library info and error messages to the Android log under one shared tag.
 */
package com.solretro.elinkmqttlib.utils;

import android.util.Log;

/**
 * MQTT 日志
 */
public class MqttLog {
    private static final String TAG = "ElinkMqtt";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
