/*
 * Runs a VPN service that starts a native acceleration engine, waits for the engine's asynchronous
 * reply, and only then builds the tun interface and hands its descriptor to the engine. Control
 * goes from onStartCommand to init, which registers the event callback, settles the multi-path
 * settings, and asks the engine to speed up the selected game. On success the callback starts the
 * multi-path networks and calls createTunnel, which posts the foreground notification. A broadcast
 * receiver lets the UI query, stop, restart or switch, and stopServerTask is the shared teardown
 * for those messages and for onDestroy and onRevoke.
 */
package com.rensania.accelerator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.view.LayoutInflater;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.rensania.accelerator.activity.AccelerateActivity;
import com.rensania.accelerator.bean.AccCallbackData;
import com.rensania.accelerator.bean.BaseEntity;
import com.rensania.accelerator.service.AuthService;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.DbUtils;
import com.rensania.accelerator.util.GsonTool;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.MsgUtis;
import com.rensania.accelerator.util.PreferenceUtil;
import com.rensania.jni.IAccEventCallback;
import com.rensania.jni.IGameSpeedup;
import com.rensania.jni.NetworkSelector;
import com.rensania.jni.ProxyCreator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Properties;

public class MyVpnService extends VpnService {

    /**
     * Null means no engine session. stopServerTask sets it back to null, so the next init fetches
     * a fresh handle from ProxyCreator.
     */
    private IGameSpeedup proxyInterface = null; // 加速接口
    private Context applicationContext;
    private ReceiveMessageHandler mMsgReceive;
    /**
     * Also acts as the "receiver registered" flag, so repeated init calls register the receiver
     * only once.
     */
    private IntentFilter mFilter;
    public static int NOTIFICATION_ID = 1;
    /**
     * Request codes for the two PendingIntents built in showNotification.
     */
    public static int NOTIFICATION_PENDING_INTENT_CONTENT = 0;
    public static int NOTIFICATION_PENDING_INTENT_STOP = 1;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private RemoteViews mRemoteViews;
    private GsonTool mGsonTool = new GsonTool();
    /**
     * Set only through multiPathConfig. _multiPathMethod stays 4 or 5, and accDoSpeedupGame
     * receives it when multi-path is enabled, otherwise -1.
     */
    private boolean _multiPathEnable = false;
    private int _multiPathMethod = 4;

    public MyVpnService() {
        mMsgReceive = new ReceiveMessageHandler(this);
    }

    /**
     * Handles broadcasts that carry an int "key" extra and reaches the service through a
     * SoftReference. A missing key reads as 0.
     */
    private  class ReceiveMessageHandler extends BroadcastReceiver {
        SoftReference<MyVpnService> mReference;
        public ReceiveMessageHandler(MyVpnService vpnService) {
            mReference = new SoftReference<>(vpnService);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            MyVpnService vpnService = mReference.get();
            int key = intent.getIntExtra("key", 0);
            switch (key) {
                case Constants.MSG_REGISTER_CLIENT:
                    // Replies to a register request with a running or not-running state, decided
                    // by AppUtils.isServiceRun for the package name.
                    if (AppUtils.isServiceRun(getApplicationContext(), "com.rensania.accelerator")) {
                        MsgUtis.sendMsg2UI(vpnService, Constants.MSG_STATE_RUNNING, "");
                    }else {
                        MsgUtis.sendMsg2UI(vpnService, Constants.MSG_STATE_NOT_RUNNING, "");
                    }
                    break;
                case Constants.MSG_STATE_STOP:
                    LogUtis.e("MSG_STATE_STOP_ss", "===========================");
                    // Teardown runs before any reply. Content "vip_timeout" also sends message 56
                    // first, and the stop-success message forwards the same content.
                    vpnService.stopServerTask();
                    String content = intent.getStringExtra("content");
                    if("vip_timeout".equals(content)){
                        MsgUtis.sendMsg2UI1(applicationContext, 56,"");
                    }
                    MsgUtis.sendMsg2UI(applicationContext, Constants.MSG_STATE_STOP_SUCCESS, intent.getStringExtra("content"));
                    break;
                case Constants.MSG_STATE_RESTART:
                    // Restart re-runs init, which returns early while the engine still reports a
                    // nonzero connection status.
                    vpnService.init();
                    break;
                case Constants.MSG_STATE_SWITCH:
                    LogUtis.e("MSG_STATE_SWITCH", "===========================");
                    // Switch tears down the same way as stop but sends no UI message.
                    vpnService.stopServerTask();
                    break;
            }
        }
    }

    /**
     * 开始创建隧道，这里会创建 VPN 网卡并将文件描述符共享给 proxy
     */
    private void createTunnel(List<AccCallbackData.AllowPack> allowList) {
        // There are three outcomes. A non-null list routes only the listed packages. A null list
        // with user type 2 routes every app except this one. Any other case reports failure and
        // returns without stopping the engine.
        VpnService.Builder builder = new VpnService.Builder();
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            if (allowList != null) {
                for (AccCallbackData.AllowPack pack : allowList) {
                    LogUtis.e("createTunnel",pack.getPackname());
                    proxyInterface.accLog(2,"Add " +pack.getPackname() + " to acc.");
                    // An uninstalled package throws NameNotFoundException, which skips establish
                    // and leaves the descriptor null.
                    builder.addAllowedApplication(pack.getPackname());
                }
            } else {
                if (allowList == null && AppUtils.getUserType(getApplicationContext()) == 2) {
                    proxyInterface.accLog(2,"We add all app to acc.");
                    // Excluding this package keeps the service's own traffic out of the tunnel.
                    builder.addDisallowedApplication(getPackageName());
                } else {
                    MsgUtis.sendMsg2UI(getApplicationContext(), Constants.MSG_STATE_START_FAILURE, "list == null");
                    return;
                }
            }
            parcelFileDescriptor = builder
                    .setSession(getString(R.string.app_name))
                    .setMtu(1400)
                    .allowFamily(OsConstants.AF_INET)
                    .addDnsServer("8.8.8.8")
                    .addAddress("10.10.66.66", 16)
                    .addRoute("0.0.0.0", 0)
                    .establish();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (parcelFileDescriptor != null) {
            // The engine receives the raw descriptor number, and the Java wrapper is then closed.
            proxyInterface.accSetTunFd(parcelFileDescriptor.getFd());
            try {
                parcelFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            showNotification();
        } else {
            // No tunnel (a package not installed, or no VPN consent): the engine stops and the
            // attempt fails.
            stopServerTask();
            MsgUtis.sendMsg2UI(getApplicationContext(), Constants.MSG_STATE_START_FAILURE, "");
            return;
        }
        // The start time is saved only on a successful start, after the notification is posted.
        PreferenceUtil.save(getApplicationContext(), "start_time", System.currentTimeMillis());
        MsgUtis.sendMsg2UI(getApplicationContext(), Constants.MSG_STATE_START_SUCCESS, "");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The intent is ignored. With START_STICKY the system may restart the service after it is
        // killed, and init runs again.
        init();
        return START_STICKY;
    }

    private void init() {
        applicationContext = getApplicationContext();
        if (proxyInterface == null)
            proxyInterface = ProxyCreator.getProxyInterface();
        // A nonzero status means acceleration is already running, so a repeated start skips all
        // setup below.
        if (proxyInterface.accGetConnectionStatus() != 0) { // 已启动加速
            return;
        }

        // The looper and the protect context are set before the callback is registered and before
        // the speedup request.
        proxyInterface.initLooper();
        proxyInterface.setVpnProtectContext(this);

        // 添加回调
        proxyInterface.accSetEventHandle(new IAccEventCallback() {
            @Override
            public void onAccSpeedupStep(int nStep) {
                LogUtis.e("onAccSpeedupStep", nStep + "");
                // Each step number is forwarded as a string for the progress display.
                MsgUtis.sendMsg2UI(applicationContext, Constants.MSG_CREATE_TUNNEL_PROGRESS, nStep + "");
            }

            @Override
            public void onAccProxyDisconnectd() {
                LogUtis.e("onAccProxyDisconnectd", "=========================");
                // A proxy disconnect stops the service through AppUtils rather than calling
                // stopServerTask directly.
                AppUtils.stopVService(getApplicationContext());
            }

            @Override
            public void onResultAccDoSpeedupGame(String sJson) {
                LogUtis.e("onResultAccDoSpeedupGame", sJson);
                BaseEntity baseEntity = mGsonTool.parseResultJson(sJson, BaseEntity.class);
                // Code "0" is success. It refreshes the title and VIP time, starts the multi-path
                // networks, then builds the tunnel from the allow list in the raw data.
                if ("0".equals(baseEntity.getCode())) {
                    MsgUtis.sendMsg2UI(getApplicationContext(), Constants.MSG_UPDATE_TITLE, sJson);
                    AccCallbackData accCallbackData = mGsonTool.parseResultJson(baseEntity.getRawData().toString(), AccCallbackData.class);
                    LogUtis.e("onResultAccDoSpeedupGame", accCallbackData.getVip_remain()+ "=" + accCallbackData.getTotalRemain());
                    AppUtils.refreshVipTime(getApplicationContext(), accCallbackData.getVip_remain(), accCallbackData.getTotalRemain());
                    enableMultPathRouteSupport();
                    createTunnel(accCallbackData.getAllowList());
                } else {
                    // Code 1002 starts AuthService, 412 zeroes the VIP time, and 407/408 clear
                    // user data. Every non-success code ends in a start-failure message carrying
                    // the raw JSON.
                    if ("1002".equals(baseEntity.getCode())) {//未登录
                        // 启动 AuthService 执行登录操作
                        Intent intent = new Intent(getApplicationContext(), AuthService.class);
                        startService(intent);
                    } else if ("412".equals(baseEntity.getCode())) {
                        AppUtils.refreshVipTime(getApplicationContext(), 0, 0);
                    } else if ("408".equals(baseEntity.getCode()) || "407".equals(baseEntity.getCode())) {
                        AppUtils.clearUserdata(getApplicationContext());
                    }
                    MsgUtis.sendMsg2UI(getApplicationContext(), Constants.MSG_STATE_START_FAILURE, sJson);
                }
            }
        }, null);

        LogUtis.e("init", AppUtils.getAccGameId(applicationContext) + "==" + AppUtils.getAccGameType(applicationContext) + "==="
                + AppUtils.getToken(applicationContext));

        // Only user type 2 reads the config. It is parsed as Properties only while multi-path is
        // still disabled. multi_path=1 enables it with method 4, or method 5 when
        // multi_path_trans=5. The whole config is passed to the engine either way.
        if (AppUtils.getUserType(getApplicationContext()) == 2) {
            String admin_cfg = AppUtils.getConfigData(getApplicationContext());
            if (!_multiPathEnable && admin_cfg != "") {
                try {
                    // 加载多网加速配置
                    BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(admin_cfg.getBytes())));
                    Properties props = new Properties();
                    props.load(br);
                    if ("1".equals(props.getProperty("multi_path"))) {
                        int trans_method = 4;
                        if("5".equals(props.getProperty("multi_path_trans"))){
                            trans_method = 5;
                        }
                        multiPathConfig(true, trans_method);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // 设置加速配置
            ProxyCreator.getProxyInterface().accSetConfigContent(admin_cfg);
        }
        //判断多网加速配置
        Boolean multipathEnable = PreferenceUtil.getBoolean(applicationContext, "sp_multipath_enable");
        // The preference overrides the config's choice. For example, config multi_path=1 with
        // trans 4 plus a false preference gives enable=false and method 5, so -1 is sent. A true
        // preference gives enable=true with method 5.
        multiPathConfig(multipathEnable, 5);

        // 设置 userinfo
        proxyInterface.setUserInfo(Integer.parseInt(AppUtils.getUserId(applicationContext)),PreferenceUtil.getInt(applicationContext, "type", 0));
        // The area is the last one used for this game, read from the database.
        int area_id = DbUtils.getInstance().findGameById(AppUtils.getAccGameId(applicationContext)).getLastAccId();
        // The result comes back asynchronously through onResultAccDoSpeedupGame, and that callback
        // is what builds the tunnel.
        proxyInterface.accDoSpeedupGame((int) AppUtils.getAccGameId(applicationContext), Integer.parseInt(AppUtils.getUserId(applicationContext)),
                area_id, AppUtils.getToken(applicationContext), _multiPathEnable? _multiPathMethod:-1);
        proxyInterface.accLog(3,"RealAccDoSpeedupGame at JavaLevel\n");
        if (mFilter == null) {
            mFilter = new IntentFilter("com.rensania.action.service");
            // Not exported, so only broadcasts from this app reach it. The notification's stop
            // intent qualifies because it is created here.
            ContextCompat.registerReceiver(this, mMsgReceive, mFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Multi-path teardown reads _multiPathEnable first, which is never reset here. Calling this
     * again skips the engine stop because the handle is already null.
     */
    private void stopServerTask() {
        disableMultPathRouteSupport();
        if (proxyInterface != null) {
            proxyInterface.accDoStopGame();
            proxyInterface = null;
        }

        cancelNotification();
        LogUtis.e("stopServerTask", "==================================");

    }

    @Override
    public void onDestroy() {
        LogUtis.e("onDestroy", "==================================");
        stopServerTask();
        try {
            // Exceptions are swallowed for the case where init never reached registration.
            unregisterReceiver(mMsgReceive);
        } catch (Exception e) {
            //unregisterReceiver 可能会抛出异常
        }
        // A fixed stop-success message is sent on every destroy, after teardown.
        MsgUtis.sendMsg2UI(getApplicationContext(), Constants.MSG_STATE_STOP_SUCCESS, "酷跑加速被第三方加速器终止， 请重新加速。");
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // VPN 权限被撤销时执行
        LogUtis.e("onRevoke", "==================================");
        // Revoking VPN consent tears down without any UI message.
        stopServerTask();
        super.onRevoke();
    }

    private void multiPathConfig(boolean enable, int trans_method) {
        _multiPathEnable = enable;
        // An out-of-range method keeps the previous one, but the enable flag is still applied.
        if (trans_method >= 4 && trans_method <= 5) { // 如果方法不在范围则保持原方式
            _multiPathMethod = trans_method;
        }
    }

    private void disableMultPathRouteSupport() {
        if (_multiPathEnable) {
            // Stops both networks that enableMultPathRouteSupport started, one per boolean flag.
            NetworkSelector netIdSelector = ProxyCreator.getNetIdSelector(this);
            netIdSelector.StopDownNetwork(this, true);
            netIdSelector.StopDownNetwork(this, false);
        }
    }

    private void enableMultPathRouteSupport() {
        // 启用多网络收发支持
        proxyInterface.enableMultiPathReadWrite(_multiPathEnable);
        if (_multiPathEnable) {
            NetworkSelector netIdSelector = ProxyCreator.getNetIdSelector(this);
            netIdSelector.StartUpNetwork(this, null, true);
            netIdSelector.StartUpNetwork(this, null, false);
        }
    }

    private void showNotification() {

        Intent intent = new Intent(applicationContext, AccelerateActivity.class);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(applicationContext,
                NOTIFICATION_PENDING_INTENT_CONTENT, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Targeted at this package with the stop key, so the receiver treats a tap like a UI stop.
        // No content is attached, so the VIP-timeout message is never sent.
        Intent stopIntent = new Intent("com.rensania.action.service");
        stopIntent.setPackage("com.rensania.accelerator");
        stopIntent.putExtra("key", Constants.MSG_STATE_STOP);
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(applicationContext,
                NOTIFICATION_PENDING_INTENT_STOP, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = "";
        // Channels exist only from Android O. On older versions the empty channel id is passed but
        // unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel();
        }

        mRemoteViews = new RemoteViews("com.rensania.accelerator", R.layout.widget_switch);
        LayoutInflater.from(applicationContext).inflate(R.layout.widget_switch, null, false);

        mBuilder = new NotificationCompat.Builder(applicationContext, channelId).setContent(mRemoteViews).setSmallIcon(R.mipmap.ic_launcher).setPriority(NotificationCompat.PRIORITY_MIN).setOngoing(true).setShowWhen(false).setOnlyAlertOnce(true).setContentIntent(contentPendingIntent);
        // Tapping the title in the custom layout sends the stop broadcast.
        mRemoteViews.setOnClickPendingIntent(R.id.tv_title, stopPendingIntent);

        // startForeground ties the notification to the service, and cancelNotification removes it
        // with stopForeground.
        startForeground(NOTIFICATION_ID, mBuilder.build());

    }

    private String createNotificationChannel() {
        String channelId = "XIAOPI_CH_ID";
        String channelName = "VPN Background Service";
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.DKGRAY);
        // The channel is created at IMPORTANCE_HIGH but lowered to IMPORTANCE_NONE before it is
        // registered, so NONE is what gets registered.
        chan.setImportance(NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = getNotificationManager();
        notificationManager.createNotificationChannel(chan);
        return channelId;
    }

    private void cancelNotification() {
        stopForeground(true);
        // Clearing the builder turns updateNotification into a no-op until showNotification runs
        // again.
        mBuilder = null;
    }


    private void updateNotification(String title) {

        // Only works between showNotification and cancelNotification, while both the builder and
        // the views exist.
        if (mBuilder != null && mRemoteViews != null) {
            mRemoteViews.setTextViewText(R.id.tv_title, title);
            getNotificationManager().notify(NOTIFICATION_ID, mBuilder.build());
        }

    }

    private NotificationManager getNotificationManager() {
        // Looked up once and cached for later calls.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

}
