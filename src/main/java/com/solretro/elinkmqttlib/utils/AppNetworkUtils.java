/*
 * Answers two network questions: isNetworkConnected asks the ConnectivityManager at once whether
 * an active network is connected, and pingIpAddress tests on a new thread whether the broker host
 * answers, then posts the boolean to the main looper.
 */
package com.solretro.elinkmqttlib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;

/**
 * 网络工具
 */
public class AppNetworkUtils {
    private static final int PING_TIME_OUT_MS = 3000;

    public interface OnPingNetWorkListener {
        void onNetWorkStatus(boolean isConnected);
    }

    /**
     * 网络是否可用
     *
     * @param context
     * @return
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as not connected.
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Checks off the main thread whether the host of the URI answers, then hands the answer to the
     * listener on the main thread.
     *
     * @param uri      such as tcp://host:port
     * @param listener
     */
    public static void pingIpAddress(String uri, OnPingNetWorkListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean isConnected;
            try {
                // Only the host of the URI is used, never its port; any exception, such as an
                // unknown host, counts as unreachable, and isReachable waits at most 3 s.
                isConnected = InetAddress.getByName(Uri.parse(uri).getHost()).isReachable(PING_TIME_OUT_MS);
            } catch (Exception e) {
                MqttLog.e("ping失败:" + e.getMessage());
                isConnected = false;
            }
            // The lambda posted to the main thread needs a final copy of the result.
            boolean result = isConnected;
            handler.post(() -> listener.onNetWorkStatus(result));
        }).start();
    }
}
