/*
 * Central table of shared string keys and integer codes used across the app: SharedPreferences
 * keys, home-page section ids, in-app web page addresses, broadcast action names, message codes
 * passed between the accelerator service and UI handlers, request ids and return codes. Nothing
 * here holds state. Every member is a compile-time constant, so Java copies each value into the
 * classes that use it at build time, and changing a value means rebuilding those callers. Message
 * codes are not contiguous, so a new code must be checked against all existing values before use.
 */
package com.rensania.accelerator.util;

public class Constants {
    public final static String VIP_TIMEOUT = "vip_timeout"; // 是否vip时间到期
    public final static String SP_UPDATE_TIP = "sp_update_tip";
    public final static String SP_MESSAGE_NEW = "sp_message_new";
    public final static String SP_ACTIVITY_CENTER_NEW = "sp_activity_center_new";
    public final static String SP_COUPON_TIP = "sp_coupon_tip";
    /**
     * Key under which DataStatsUtil.addClickStats keeps a JSON array of click records, growing by
     * one entry per call.
     */
    public final static String SP_STATS_CLICK = "sp_stats_click";
    public final static String SP_MULTIPATH_ENABLE = "sp_multipath_enable"; // 多路径开启状态
    public final static int HOME_FIXED_COUNT = 6; // 固定的6款游戏

    /**
     * Section type ids 0 to 6, one per home-page block, each distinct so code can switch on the
     * section type.
     */
    public final static int TYPE_HOME_HOT = 0; // 首页热门推荐
    public final static int TYPE_HOME_NEW = 1; // 首页新游推荐
    public final static int TYPE_HOME_RESERVATION = 2; // 首页新游预告
    public final static int TYPE_HOME_RANK = 3; // 首页推荐榜
    public final static int TYPE_HOME_ALL = 4; // 首页全部游戏
    public final static int TYPE_HOME_TOPIC = 5; // 首页专题游戏
    public final static int TYPE_HOME_AD = 6; // 首页Banner小图广告


    // ====================================================
    // Logcat信息过滤配置项
    // ====================================================
    public final static String PACKAGE = "com.rensania.accelerator"; // Logcat信息过滤


    // ====================================================
    // H5相关页面地址
    // ====================================================
    public final static String H5_PROTOCOL = "https://www.accelerator.example/moblie/app/protocol.html";
    /**
     * Addresses of web pages for the service protocol, privacy terms and a multipath article,
     * shown inside the app.
     */
    public final static String H5_PRIVACY = "https://www.accelerator.example/moblie/app/privacy.html";
    public final static String H5_MULTPATH = "https://www.accelerator.example/moblie/app/article/49.html";

    // ====================================================
    // 广播Action
    // ====================================================
    public final static String BROADCAST_ACTION_ACTIVITY = "com.rensania.action.activity";
    /**
     * Action strings for Intent broadcasts; a receiver only gets a broadcast if it registers the
     * identical string.
     */
    public final static String BROADCAST_ACTION_ACTIVITY1 = "com.rensania.action.activity1";
    public final static String BROADCAST_ACTION_SERVICE = "com.rensania.action.service";
    public final static String BROADCAST_ACTION_WIDGET_CLICK = "com.rensania.action.widget.click";

    // ====================================================
    // MessageHandle
    // ====================================================

    public final static int MSG_REGISTER_CLIENT = 1;
    public final static int MSG_UNREGISTER_CLIENT = 2;
    public final static int MSG_STATE_START = 3; // 用于通知 ui 加速隧道正在建立连接
    public final static int MSG_STATE_STOP = 4; // 用于通知 ui 加速隧道正在工作中
    public final static int MSG_STATE_RESTART = 5; // 主线程用于通知 Service 重新发起 Token
    public final static int MSG_CREATE_TUNNEL = 6; // 通知建链接
    public final static int MSG_TOKEN_USELESS = 7; // 通知 主线程 Token 失效
    public final static int MSG_STATE_SWITCH = 8; // 通知 加速隧道 断开后进行主备节点切换的通知
    public final static int MSG_STATE_RUNNING = 10; // 通知 主线程 加速隧道 接口已启动
    public final static int MSG_STATE_NOT_RUNNING = 12; // 通知 主线程 加速隧道 接口未启动(用于界面显示)
    public final static int MSG_UPDATE_TITLE = 13; // 通知更新界面持续时间
    public final static int MSG_CREATE_TUNNEL_PROGRESS = 42;
    public final static int MSG_ACC_PAGE_FINISH = 43; // 删除加速页面

    /**
     * Codes 31 to 33 report the outcome of the tunnel create and destroy calls back to the waiting
     * page.
     */
    public final static int MSG_STATE_START_SUCCESS = 31; // 等待页面 TSSDK libCreateTunnel
                                                          // 调用成功
    public final static int MSG_STATE_START_FAILURE = 32; // 等待页面 TSSDK libCreateTunnel
                                                          // 调用失败
    public final static int MSG_STATE_STOP_SUCCESS = 33; // 等待页面 TSSDK libDestroyTunnel
                                                         // 调用成功

    public final static int MSG_TO_ACC_PAGE = 30; // 界面跳转到加速页
    public final static int MSG_DIOLOG_GAME_DATA = 50;
    public final static int MSG_DATABASE_CHANGE = 51;   // 数据库下载数据变化
    public final static int MSG_DIOLOG_USER_DATA = 52;
    public final static int MSG_RELOAD = 53;
    public final static int MSG_FINISH_LOGIN = 54;
    public final static int MSG_AUTH_CANCEL = 55;
    public final static int MSG_ONLINEDATA_CHANGE = 55;
    public final static int MSG_DIOLOG_TIMEOUT = 56;  // 操作超时
    public final static int MSG_AUTH_COMFIRM = 57;
    public final static int MSG_FINISH_ACC_ACTIVITY = 58;  // 结束加速页面
    public final static int MSG_ERROR = 59;
    public final static int MSG_PRIVACY_DISMISS = 60;
    public final static int MSG_NETWORK_AVAILABLE = 61;
    public final static int MSG_AUTO_INSTALL = 62;

    /**
     * Sent to the UI by DbUtils.delete after its delayed second delete has run, so views showing
     * the download count can refresh.
     */
    public final static int MSG_DOWNLOAD_COUNT_CHANGE = 70;  // 游戏下载个数改变
    public final static int MSG_BUTTON_STATE_CHANGE = 71;
    public final static int MSG_GAME_INSTALLED = 72; // 游戏安装成功
    public final static int MSG_COUPON_TIP = 63;
    public final static int MSG_MNO_RESULT = 64;


    // ====================================================
    // 请求ID
    // ====================================================

    public final static int TLOGIN_REQUEST_ID = 20;
    public final static int MOBILE_LOGIN_REQUEST_ID = 21;


    // ====================================================
    // 返回Code
    // ====================================================

    public static final int INVALID_ACOUNT_CODE = 9;
    public static final int INVALID_NETWORK = 10;
}
