/*
 * Keeps one process-wide MQTT client to MqttConfig.SERVER_URI, records its state in mMqttStatus
 * and subscribes a set of receive topics built from device ids. init must run first: it stores the
 * context, registers a connectivity receiver and builds the client and options. connectMqtt then
 * starts an asynchronous connect. mMqttActionListener handles the result: on success it attaches
 * mMqttCallback and subscribes every topic in mSetTopic, and each acknowledged topic gets an
 * MqttDevice in mMqttDeviceMap, which incoming messages are routed to by topic. Lost connections,
 * the connect timeout, most connect failures and network-change broadcasts lead back to
 * disconnectMqtt and connectMqtt, while clear tears everything down and drops the singleton.
 */
package com.solretro.elinkmqttlib.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.solretro.elinkmqttlib.config.MqttConfig;
import com.solretro.elinkmqttlib.listener.OnMqttConnectListener;
import com.solretro.elinkmqttlib.utils.AppNetworkUtils;
import com.solretro.elinkmqttlib.utils.MqttLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttManager {
    //客户端创建
    private volatile MqttAndroidClient mMqttAndroidClient;
    //配置文件
    private MqttConnectOptions mMqttConnectOptions;
    //上下文
    private Context mContext;

    //监听器  当前监听的是所有APP订阅
    private OnMqttConnectListener mOnMqttConnectListener;
    //订阅的消息TOPIC
    private Set<String> mSetTopic = new HashSet<String>();
    /**
     * Maps a topic to the MqttDevice created when the broker acknowledged its subscription;
     * entries are added only in the subscribe success callback and removed on unsubscribe,
     * subscribe failure, disconnect and clear.
     */
    private Map<String, MqttDevice> mMqttDeviceMap = new HashMap<String, MqttDevice>();
    //用户ID
    private String mAppUserId = "";

    private final int CHECK_CONNECT_STATUS = 1;
    private final int CONNECT_TIME_OUT = 2;
    /**
     * Polls run 200 ms apart, so a connection not visible within about 2 seconds (10 polls) after
     * a successful connect token is reported as disconnect code 1.
     */
    private final int CHECK_CONNECT_STATUS_MAX = 10;
    /**
     * Set to 1 only in connectMqtt, to 2 after a confirmed connection or subscribe, and back to 0
     * on disconnect, on most connect failures or when the status poll gives up.
     */
    private int mMqttStatus = 0;//0:未连接 1:连接中 2:已连接

    private int mCheckConnectStatusNumber;
    /**
     * Bound to the main looper, so status polls and the connect timeout run on the main thread,
     * the same thread that delivers the connectivity broadcast.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case CHECK_CONNECT_STATUS:
                    // The counter is reset when a poll finds the client connected or reaches the
                    // limit.
                    mCheckConnectStatusNumber++;
                    if (isAlreadyConnected()) {
                        mMqttStatus = 2;
                        mCheckConnectStatusNumber = 0;
                        if (mOnMqttConnectListener != null) {
                            mOnMqttConnectListener.onConnected();
                        }
                        // As in onSuccess: attach the callback and subscribe the devices.
                        mMqttAndroidClient.setCallback(mMqttCallback);
                        try {
                            subscribeDeviceList();
                        } catch (MqttException e) {
                            MqttLog.e("订阅失败,可能是没有权限或者是连接异常");
                        }
                    } else {
                        // Removing any queued poll before posting keeps at most one poll pending.
                        if (mCheckConnectStatusNumber < CHECK_CONNECT_STATUS_MAX) {
                            mHandler.removeMessages(CHECK_CONNECT_STATUS);
                            mHandler.sendEmptyMessageDelayed(CHECK_CONNECT_STATUS, 200);
                        } else {
                            // No reconnect is started here; recovery waits for a network-change
                            // broadcast or a caller's connectMqtt.
                            mMqttStatus = 0;
                            mCheckConnectStatusNumber = 0;
                            if (mOnMqttConnectListener != null) {
                                mOnMqttConnectListener.onDisconnect(1);
                            }
                        }
                    }
                    break;
                // Fires MqttConfig.MQTT_CONNECT_TIME_OUT_MS after connectMqtt started a connect,
                // unless onSuccess or onFailure removed it first. The listener sees code 1 and
                // then code 0 from disconnectMqtt. Because disconnectMqtt nulls the client and
                // resets the status to 0, connectMqtt builds a fresh client through initMqtt and
                // connects again.
                case CONNECT_TIME_OUT:
                    if (mOnMqttConnectListener != null) {
                        mOnMqttConnectListener.onDisconnect(1);
                    }
                    disconnectMqtt();
                    connectMqtt();
                    break;
            }
        }
    };

    private static volatile MqttManager sMqttManager;

    /**
     * 获取单例
     *
     * @return
     */
    public static synchronized MqttManager getInstance() {
        if (sMqttManager == null) {
            synchronized (MqttManager.class) {
                if (sMqttManager == null) {
                    sMqttManager = new MqttManager();
                }
            }
        }
        return sMqttManager;
    }

    private MqttManager() {

    }

    public String getAppUserId() {
        return mAppUserId;
    }

    /**
     * 初始化
     *
     * @param context
     * @param appUserId
     */
    public void init(Context context, String appUserId) {
        this.mContext = context;
        this.mAppUserId = appUserId;
        initReceiver();
        initMqtt(appUserId);
    }


    /**
     * 设置监听
     *
     * @param onMqttConnectListener
     */
    public void setOnMqttConnectListener(OnMqttConnectListener onMqttConnectListener) {
        this.mOnMqttConnectListener = onMqttConnectListener;
    }

    /**
     * Reads the client id, user name and password from EiotMqttOption for the user id. If those
     * options are null or no context has been set, it returns early and no client is built.
     */
    private void initMqtt(String appUserId) {
        EiotMqttOption mqttOption = new EiotMqttOption().getMqttOption(appUserId);
        if (mqttOption == null) {
            MqttLog.e("EiotMqttOption info error");
            return;
        }
        String clientId = mqttOption.getClientId();
        String userName = mqttOption.getUsername();
        String password = mqttOption.getPassword();
        MqttLog.i("mqtt连接信息:" + MqttConfig.SERVER_URI + " ;" + clientId + " ;" + userName);
        if (mContext == null) {
            //缺少上下文
            MqttLog.e("请先初始化:MqttManager.getInstance().init()");
            return;
        }
        mMqttAndroidClient = new MqttAndroidClient(mContext, MqttConfig.SERVER_URI, clientId);
        //配置信息
        mMqttConnectOptions = new MqttConnectOptions();
        //是否清除客户端连接，false，再次连接时，订阅消息不用再订阅一次
        mMqttConnectOptions.setCleanSession(true);

        //超时时间
        mMqttConnectOptions.setConnectionTimeout(10);
        //保活时间
        mMqttConnectOptions.setKeepAliveInterval(60);
        //传入用户名
        mMqttConnectOptions.setUserName(userName);
        mMqttConnectOptions.setPassword(password.toCharArray());
        mMqttConnectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        mMqttConnectOptions.setMaxInflight(1000);
        // Automatic reconnect is off, so reconnection is driven only by connectionLost, onFailure,
        // the connect timeout and the network receiver.
        mMqttConnectOptions.setAutomaticReconnect(false);//自动重连

    }

    /**
     * 连接服务器
     */
    public void connectMqtt() {
        try {
            if (mMqttAndroidClient == null) {
                initMqtt(mAppUserId);
            }
            // Status 1 blocks overlapping connect attempts. It is cleared only by disconnectMqtt,
            // the failure path, a confirmed connection or the status poll's limit.
            if (mMqttStatus == 1) {
                MqttLog.i("连接中");
                if (mOnMqttConnectListener != null) {
                    mOnMqttConnectListener.onConnecting();
                }
                return;
            }
            // 未连接到服务端
            if (!isAlreadyConnected()) {
                MqttLog.i("未连接,去连接");
                mMqttStatus = 1;
                // The timeout is posted before connect, so a connect that never reports back is
                // still torn down and retried.
                mHandler.sendEmptyMessageDelayed(CONNECT_TIME_OUT, MqttConfig.MQTT_CONNECT_TIME_OUT_MS);
                //进行连接
                mMqttAndroidClient.connect(mMqttConnectOptions, mContext, mMqttActionListener);
                if (mOnMqttConnectListener != null) {
                    mOnMqttConnectListener.onConnecting();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            MqttLog.e("连接MQTT失败:" + e.getMessage());
        }
    }


    /**
     * 断开连接
     */
    public void disconnectMqtt() {

        if (mMqttAndroidClient != null) {
            synchronized (mMqttAndroidClient) {
                if (mMqttAndroidClient != null) {
                    try {
                        // Map.forEach needs API 24; on older devices the devices are only dropped
                        // by the map clear below, without disconnect or clear calls.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            //遍历执行断开连接
                            mMqttDeviceMap.forEach((s, mqttDevice) -> {
                                if (mqttDevice != null) {
                                    mqttDevice.disconnect();
                                    mqttDevice.clear();
                                }
                            });
                        }
                        mMqttStatus = 0;
                        mMqttAndroidClient.unregisterResources();
                        // Detaching the callback before disconnecting keeps this teardown from
                        // reaching connectionLost, which would start another reconnect.
                        mMqttAndroidClient.setCallback(null);
                        mMqttAndroidClient.close();
                        mMqttAndroidClient.disconnect(0);
                        mMqttConnectOptions = null;
                        // A null client makes the next connectMqtt build a new one through
                        // initMqtt.
                        mMqttAndroidClient = null;
                        mMqttDeviceMap.clear();
                        if (mOnMqttConnectListener != null) {
                            mOnMqttConnectListener.onDisconnect(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MqttLog.e("断开MQTT异常:" + e.getMessage());
                    }

                }
            }

        }
    }

    private IMqttActionListener mMqttActionListener = new IMqttActionListener() {

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            // Either outcome cancels the pending connect timeout.
            mHandler.removeMessages(CONNECT_TIME_OUT);
            // A successful token may arrive before isConnected reports true; in that case the
            // CHECK_CONNECT_STATUS poll below finishes the job.
            if (isAlreadyConnected()) {
                //连接成功
                MqttLog.i("连接成功");
                mMqttStatus = 2;
                if (mOnMqttConnectListener != null) {
                    mOnMqttConnectListener.onConnected();
                }
                if (mMqttAndroidClient != null) {
                    mMqttAndroidClient.setCallback(mMqttCallback);
                }
                try {
                    //订阅消息
                    boolean isSubscribe = subscribeDeviceList();
                    if (!isSubscribe) {
                        MqttLog.e("订阅失败,可能是mqtt连接失败了");
                    }
                } catch (MqttException e) {
                    MqttLog.e("订阅失败,可能是没有权限或者是连接异常");
                }
            } else {
                MqttLog.i("状态可能还未刷新,显示连接中");
                if (mOnMqttConnectListener != null) {
                    mOnMqttConnectListener.onConnecting();
                }
                mHandler.sendEmptyMessageDelayed(CHECK_CONNECT_STATUS, 200);
            }
        }

        @Override
        public synchronized void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            mHandler.removeMessages(CONNECT_TIME_OUT);
            if (exception != null) {
                MqttLog.e("服务:mqtt连接失败:" + exception + ",||" + exception.getCause());
            }

            if (exception instanceof MqttException) {
                int reasonCode = ((MqttException) exception).getReasonCode();
                // A connect is already under way: the status stays 1 and no retry is started.
                if (reasonCode == MqttException.REASON_CODE_CONNECT_IN_PROGRESS) {
                    MqttLog.i("mqtt连接失败:当前是连接中状态");
                    if (mOnMqttConnectListener != null) {
                        mOnMqttConnectListener.onConnecting();
                    }
                    return;
                } else if (reasonCode == MqttException.REASON_CODE_NOT_AUTHORIZED) {
                    disconnectMqtt();
                    if (mOnMqttConnectListener != null) {
                        mOnMqttConnectListener.onDisconnect(2);
                    }
                    return;
                }
            }
            // Any other failure, including a null or non-MQTT exception, resets the status so that
            // the connectMqtt below can start a new attempt.
            mMqttStatus = 0;
            MqttLog.i("连接断开");
            //判断网络是否正常
            boolean isConnected = AppNetworkUtils.isNetworkConnected(mContext);
            if (!isConnected) {
                AppNetworkUtils.pingIpAddress(MqttConfig.SERVER_URI, new AppNetworkUtils.OnPingNetWorkListener() {
                    @Override
                    public void onNetWorkStatus(boolean isConnected) {
                        if (isConnected) {
                            connectMqtt();
                        } else {
                            disconnectMqtt();
                        }
                    }
                });
            } else {
                //尝试重新连接
                connectMqtt();
            }

        }
    };

    /**
     * MQTT 回调回复
     */
    private final MqttCallback mMqttCallback = new MqttCallback() {
        //连接断开
        @Override
        public void connectionLost(Throwable cause) {
            // Rebuilds the whole client and reconnects, since disconnectMqtt nulls the client and
            // connectMqtt then creates a new one.
            try {
                MqttLog.i("连接意外断开");
                disconnectMqtt();
                connectMqtt();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        //消息到达
        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // The payload goes only to the device registered for exactly this topic. Messages for
            // topics whose subscription has not been acknowledged yet are dropped.
            MqttLog.i("接收到MQTT发布的消息topic: " + topic);
            if (mMqttDeviceMap != null) {
                MqttDevice mqttDevice = mMqttDeviceMap.get(topic);
                if (mqttDevice != null) {
                    mqttDevice.onMessage(topic, message.getPayload());
                }
            }

        }

        //消息发送完成
        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {

        }
    };

    /**
     * 添加订阅
     *
     * @param deviceId
     */
    public void addDevice(String... deviceId) {
        try {
            boolean isCanUpdate = false;
            for (String s : deviceId) {
                String topicReceive = MqttConfig.getTopicReceive(s);
                boolean isAddSubscribe = mSetTopic.add(topicReceive);
                if (isAddSubscribe) {
                    isCanUpdate = true;
                }
            }
            if (isCanUpdate) {
                subscribeDeviceList();
            }
        } catch (MqttException e) {
            MqttLog.e("订阅失败,可能是没有权限或者是连接异常");
            if (mOnMqttConnectListener != null) {
                // On failure the whole topic set is reported, not just the newly added topics.
                mOnMqttConnectListener.onSubscribeFail(mSetTopic.toArray(new String[0]));
            }
        }
    }

    /**
     * 删除设备
     *
     * @param deviceId
     */
    public void removeDevice(String... deviceId) {
        List<String> topicList = new ArrayList<String>();
        for (String s : deviceId) {
            String topicReceive = MqttConfig.getTopicReceive(s);
            boolean isDelete = mSetTopic.remove(topicReceive);
            if (isDelete) {
                topicList.add(topicReceive);
            }
        }
        disMqttDevice(topicList.toArray(new String[0]));
    }

    /**
     * 清除设备列表
     */
    public void clearDevice() {
        // The set holds topics, not device ids, so they are unsubscribed directly.
        String[] topics = mSetTopic.toArray(new String[0]);
        mSetTopic.clear();
        disMqttDevice(topics);
    }

    /**
     * 获取订阅设备列表
     *
     * @return
     */
    public List<String> getDeviceList() {
        // Returns a copy holding topics rather than device ids, so callers cannot change the
        // stored set.
        return new ArrayList<String>(mSetTopic);
    }

    /**
     * 订阅主题
     */
    private boolean subscribeDeviceList() throws MqttException {
        if (mSetTopic != null && mSetTopic.size() > 0) {
            if (isAlreadyConnected()) {
                mMqttStatus = 2;
                //要订阅的列表
                String[] topicArray = mSetTopic.toArray(new String[0]);
                int[] qos = new int[topicArray.length];
                Arrays.fill(qos, 0);
                mMqttAndroidClient.subscribe(topicArray, qos, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        mMqttStatus = 2;
                        String[] topics = asyncActionToken.getTopics();
                        if (mMqttDeviceMap != null) {
                            for (String topic : topics) {
                                // Each acknowledged subscribe creates a new device for the topic
                                // and replaces any earlier one, so a device obtained from
                                // getDevice before a reconnect no longer receives messages.
                                MqttDevice mqttDevice = new MqttDevice(mMqttAndroidClient, topic);
                                mMqttDeviceMap.put(topic, mqttDevice);
                            }
                        }
                        if (mOnMqttConnectListener != null) {
                            mOnMqttConnectListener.onSubscribeSuccess(topics);
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        // Uses the token's topics, which are the topics sent in this subscribe
                        // call.
                        String[] topics = asyncActionToken.getTopics();
                        if (mMqttDeviceMap != null) {
                            for (String topic : topics) {
                                mMqttDeviceMap.remove(topic);
                            }
                        }
                        if (mOnMqttConnectListener != null) {
                            mOnMqttConnectListener.onSubscribeFail(topics);
                        }
                    }
                });
                return true;
            } else {
                //未连接
                connectMqtt();
                return false;
            }
        } else {
            MqttLog.i("没有主题需要订阅");
            return true;
        }
    }

    /**
     * 移除订阅列表
     *
     * @param topics
     */
    public void disMqttDevice(String... topics) {
        try {
            if (isAlreadyConnected()) {
                //取消订阅
                mMqttAndroidClient.unsubscribe(topics);
                for (String topic : topics) {
                    if (mMqttDeviceMap != null) {
                        mMqttDeviceMap.remove(topic);
                    }
                }
                if (mOnMqttConnectListener != null) {
                    mOnMqttConnectListener.onSubscribeFail(topics);
                }
            }
        } catch (MqttException e) {
            MqttLog.e("取消订阅异常");
        }
    }

    /**
     * 判断当前是否连上MQTT
     *
     * @return
     */
    public synchronized boolean isAlreadyConnected() {
        try {
            if (mMqttAndroidClient != null) {
                return mMqttAndroidClient.isConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null until the broker has acknowledged the subscription for this device's topic.
     */
    public MqttDevice getDevice(String deviceId) {
        return getDeviceForTopic(MqttConfig.getTopicReceive(deviceId));
    }


    public MqttDevice getDeviceForTopic(String topic) {
        if (mMqttDeviceMap != null) {
            return mMqttDeviceMap.get(topic);
        }
        return null;
    }

    /**
     * 注册监听器，第一次初始化时调用
     */
    private void initReceiver() {
        if (mSystemReceiver == null) {
            //动态注册系统广播
            mSystemReceiver = new SystemReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registration uses the context passed to init, so init must have set it.
            mContext.registerReceiver(mSystemReceiver, intentFilter);
        }
    }


    /**
     * 注销监听器
     */
    private void unReceiver() {
        try {
            if (mSystemReceiver != null) {
                if (mContext != null) {
                    mContext.unregisterReceiver(mSystemReceiver);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SystemReceiver mSystemReceiver;

    private class SystemReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {//监听手机网络是否切换
                MqttLog.i("网络改变");
                boolean networkConnected = AppNetworkUtils.isNetworkConnected(context);
                //如果连接不正常,尝试重新连接mqtt
                if (!isAlreadyConnected() && networkConnected) {
                    //当前是未连接状态
                    if (mMqttStatus == 0) {
                        MqttLog.i("未连接状态,并且网络正常,去连接");
                        connectMqtt();
                    } else {
                        MqttLog.i("当前MTQQ状态(0:未连接 1:连接中 2:已连接):" + mMqttStatus);
                    }
                } else {
                    MqttLog.i("当前已连接/网络异常");
                }
            }
        }
    }

    /**
     * Device disconnect runs before disconnectMqtt so the devices still have a live client. The
     * later forEach and map clear cover the case where disconnectMqtt threw or there was no
     * client, which leaves the map filled. Dropping the singleton means the next getInstance
     * returns a new manager that needs init again.
     */
    public void clear() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //遍历执行断开连接
            mMqttDeviceMap.forEach((s, mqttDevice) -> {
                if (mqttDevice != null) {
                    mqttDevice.disconnect();
                }
            });
        }
        //断开连接
        disconnectMqtt();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //遍历执行清除
            mMqttDeviceMap.forEach((s, mqttDevice) -> {
                if (mqttDevice != null) {
                    mqttDevice.clear();
                }
            });
        }
        mMqttDeviceMap.clear();
        //注销监听器
        unReceiver();
        mContext = null;
        sMqttManager = null;
    }
}
