/*
 * Static helpers shared across the app, mostly backed by PreferenceUtil keys. They cover the
 * logged-in user record, remaining membership time, acceleration state, download and install
 * status, device identifiers, network state and image and toast helpers. The user record is stored
 * as JSON together with a save timestamp in seconds, and remaining times are derived by
 * subtracting the seconds elapsed since then. toAccActivity gates the acceleration page on login,
 * game switching and remaining time. handleTimeout arms the countdown that broadcasts the stop
 * once total time runs out, and installed-package lookups read a cached list that
 * updateInstallAppInfos replaces.
 */
package com.rensania.accelerator.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.AccelerateActivity;
import com.rensania.accelerator.activity.BaseActivity;
import com.rensania.accelerator.bean.AppCheckData;
import com.rensania.accelerator.bean.DownloadInfo;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.bean.SettingData;
import com.rensania.accelerator.bean.UserData;
import com.rensania.accelerator.dialog.DiologManager;
import com.rensania.accelerator.util.download.DownloadManager;
import com.rensania.accelerator.util.download.DownloadState;
import com.rensania.accelerator.util.mno.MNOUtils;
import com.rensania.accelerator.views.DownloadButton;
import com.rensania.accelerator.views.TimerButton;
import com.rensania.jni.ProxyCreator;

import java.io.File;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

/**
 * 通用工具类: 用户数据, 页面跳转, 安装/下载状态, 网络, 图片加载等
 */

public class AppUtils {

    // 本地存储的 key
    private static final String SP_USER_DATA = "user_data";
    /**
     * The user type is mirrored under its own int key so it can be read without parsing the JSON
     * record. saveUserdata and clearUserdata always write both keys together.
     */
    private static final String SP_USER_TYPE = "type"; // MyVpnService 读取
    private static final String SP_UUID = "uuid";
    private static final String SP_RAMDON = "ramdon";
    private static final String SP_ACC_GAME_ID = "acc_game_id";
    private static final String SP_AD_ID = "ad_id";
    private static final String SP_SHOULD_SHOW_AD = "should_show_ad";
    private static final String SP_IP = "ip";
    private static final String SP_SETTING_DATA = "setting_data";
    private static final String SP_OTHER_CONFIG = "other_config";
    private static final String SP_CONFIG_DATA = "admin_config";
    private static final String SP_DOWNLOAD_URL = "download_url";
    private static final String SP_INSTALL_GAME_ID = "install_game_id";
    /**
     * Nothing in this class writes this key. getChannel falls back to DEFAULT_CHANNEL while it is
     * empty.
     */
    private static final String SP_CHANNEL = "channel_"; // AuthService 保存的渠道
    private static final String DEFAULT_CHANNEL = "official";

    // 已安装应用缓存, updateInstallAppInfos 刷新
    private static volatile List<PackageInfo> sInstallApps;
    // 会员时长到期计时
    private static Timer sTimeoutTimer;

    // ====================================================
    // 用户数据
    // ====================================================

    private static UserData getUserData(Context context) {
        // The record is parsed afresh on every call, so each getter sees the latest save. Each
        // getter treats a null result as having no user and returns its zero, false or empty
        // default.
        return new GsonTool().parseResultJson(PreferenceUtil.getString(context, SP_USER_DATA), UserData.class);
    }

    /**
     * 保存用户数据, currentTime 记录保存时刻(秒), 剩余时长从此刻起算
     */
    public static void saveUserdata(Context context, UserData userData) {
        // Null input is ignored, so the stored record is never replaced by nothing.
        if (userData == null) {
            return;
        }
        // The timestamp is in whole seconds. The remaining-time getters subtract (now minus this)
        // from the saved remains, so it must be set when those remains were received.
        userData.setCurrentTime(System.currentTimeMillis() / 1000);
        PreferenceUtil.save(context, SP_USER_DATA, new GsonTool().toJson(userData));
        PreferenceUtil.saveInt(context, SP_USER_TYPE, userData.getType());
    }

    public static void clearUserdata(Context context) {
        // Both keys are reset together so the mirrored type never outlives the record.
        PreferenceUtil.save(context, SP_USER_DATA, "");
        PreferenceUtil.saveInt(context, SP_USER_TYPE, 0);
    }

    /**
     * 刷新会员时长与总时长(秒), 未登录时不处理
     */
    public static void refreshVipTime(Context context, long vipRemain, long totalRemain) {
        // Edits the stored JSON directly instead of going through UserData, so other stored fields
        // are kept as they are.
        String json = PreferenceUtil.getString(context, SP_USER_DATA);
        // With no stored record there is nothing to update, and no new record is created here.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject jObj = new JSONObject(json);
            jObj.put("vip_remain", vipRemain);
            jObj.put("total_remain", totalRemain);
            // isvip follows the new vip_remain value, so a remainder of 0 clears the flag.
            // Resetting currentTime restarts the elapsed-time subtraction from this moment.
            jObj.put("isvip", vipRemain > 0 ? 1 : 0);
            jObj.put("currentTime", System.currentTimeMillis() / 1000);
            PreferenceUtil.save(context, SP_USER_DATA, jObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean isLogin(Context context) {
        UserData userData = getUserData(context);
        // Logged in means a parsed record with a non-empty userid. The token is not checked.
        return userData != null && !TextUtils.isEmpty(userData.getUserid());
    }

    /**
     * These getters return an empty string rather than null for a missing record or field, so
     * callers such as tlogin and getExtraParams can use the value directly.
     */
    public static String getUserId(Context context) {
        UserData userData = getUserData(context);
        return userData == null || userData.getUserid() == null ? "" : userData.getUserid();
    }

    public static String getToken(Context context) {
        UserData userData = getUserData(context);
        return userData == null || userData.getToken() == null ? "" : userData.getToken();
    }

    public static String getPhone(Context context) {
        UserData userData = getUserData(context);
        return userData == null || userData.getPhone() == null ? "" : userData.getPhone();
    }

    public static String getUserName(Context context) {
        UserData userData = getUserData(context);
        return userData == null || userData.getUsername() == null ? "" : userData.getUsername();
    }

    /**
     * Returns 0 with no record, the same value clearUserdata writes to the mirrored key.
     */
    public static int getUserType(Context context) {
        UserData userData = getUserData(context);
        return userData == null ? 0 : userData.getType();
    }

    public static boolean isVip(Context context) {
        UserData userData = getUserData(context);
        return userData != null && userData.isVip();
    }

    /**
     * 会员剩余时长(秒): vip_remain 减去保存后经过的时间, 最小为 0
     */
    public static long getVipEndDate(Context context) {
        UserData userData = getUserData(context);
        if (userData == null) {
            return 0;
        }
        // Worked example: remain 7200 saved at time t and read at t+600 gives 6600. Read at t+8000
        // it gives 0 because of the max.
        return Math.max(0, userData.getRemain() - (System.currentTimeMillis() / 1000 - userData.getCurrentTime()));
    }

    /**
     * 总剩余时长(秒): total_remain 减去保存后经过的时间, 最小为 0
     */
    public static long getEndDate(Context context) {
        UserData userData = getUserData(context);
        if (userData == null) {
            return 0;
        }
        // Same calculation on the total remainder. toAccActivity and handleTimeout use this total
        // rather than the membership part.
        return Math.max(0, userData.getTotalRemain() - (System.currentTimeMillis() / 1000 - userData.getCurrentTime()));
    }

    /**
     * 登录统计, 返回结果为优惠券提示, 请求id 20
     */
    public static void tlogin(Context context, HttpRequestUtil requestUtil) {
        UserData userData = getUserData(context);
        // Without a record, is_reg defaults to 0.
        tlogin(context, requestUtil, userData == null ? 0 : userData.getIs_reg());
    }

    public static void tlogin(Context context, HttpRequestUtil requestUtil, int isReg) {
        // Sends no request when logged out, so no response arrives under TLOGIN_REQUEST_ID either.
        if (!isLogin(context)) {
            return;
        }
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("userid", getUserId(context));
            jObj.put("login_token", getToken(context));
            jObj.put("machine_code", getUUID(context));
            jObj.put("is_reg", isReg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole JSON passes through the native proxy's encOrDecPostData and is posted as the
        // single info parameter. The reply is delivered to requestUtil's listener under
        // TLOGIN_REQUEST_ID.
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        requestUtil.postRequest("https://api.accelerator.example/index.php?m=api&c=tjan&a=tlogin", params, String.class, Constants.TLOGIN_REQUEST_ID);
    }

    /**
     * 登录: 先走运营商一键登录, 取不到号码时打开 LoginActivity
     */
    public static void toLogin(Context context) {
        MNOUtils.getInstance().mobileLogin(context);
    }

    // ====================================================
    // 输入校验
    // ====================================================

    /**
     * 密码校验, 通过返回 "", 否则返回提示语
     */
    public static String checkPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return "请输入密码";
        }
        // Checks run in order and the first failing message is returned. For example, "abc" fails
        // on length, while "abc12!" passes the length check and then fails the character rule.
        if (password.length() < 6 || password.length() > 16) {
            return "密码长度为6-16位";
        }
        // Allows letters and digits only. Combined with the length check, valid passwords are 6 to
        // 16 ASCII alphanumerics.
        if (!password.matches("[A-Za-z0-9]+")) {
            return "密码只能由字母和数字组成";
        }
        return "";
    }

    // 大陆手机号: 1开头的11位数字
    public static boolean isPhoneNumber(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    public static boolean isNumericOnly(String str) {
        // Empty input is rejected explicitly. Only digits pass, so signs, spaces and decimal
        // points fail.
        return !TextUtils.isEmpty(str) && str.matches("\\d+");
    }

    public static boolean isEmptyCollection(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static void setPswFilter(EditText editText, final TextView tips) {
        // The 16-character cap equals the maximum checkPassword accepts, so its length message can
        // only appear for input that is too short.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // An empty field shows no tip instead of the prompt asking for a password.
                tips.setText(s.length() == 0 ? "" : checkPassword(s.toString()));
            }
        });
    }

    public static void setVerifyFilter(EditText editText, final TextView tips) {
        // The 6-character cap limits the code length. The tip appears only for non-digit content,
        // not for a code that is too short.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                tips.setText(s.length() == 0 || isNumericOnly(s.toString()) ? "" : "验证码只能是数字");
            }
        });
    }

    /**
     * 手机号输入: 号码正确时获取验证码按钮变为可用颜色
     */
    public static void setUserFilter(final Context context, EditText editText, final TextView tips, final TimerButton timerButton) {
        // Capped at 11, the phone length. The error tip appears only once the field is full: 11
        // digits starting with 2 show it, while 10 digits show nothing.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                boolean isRight = isPhoneNumber(s.toString());
                // The button learns the number's validity on every change. Its colour is only
                // switched between orange and grey while its countdown is not running.
                timerButton.setRightNum(isRight);
                if (!timerButton.isRun()) {
                    timerButton.setTextColor(ContextCompat.getColor(context, isRight ? R.color.orange : R.color.light_gray));
                }
                tips.setText(s.length() == 11 && !isRight ? "请输入正确的手机号" : "");
            }
        });
    }

    /**
     * Empty defaults, so the watchers above only implement afterTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    // ====================================================
    // 加速
    // ====================================================

    public static long getAccGameId(Context context) {
        return PreferenceUtil.getLong(context, SP_ACC_GAME_ID, 0);
    }

    public static void setAccGameId(Context context, long gameId) {
        PreferenceUtil.save(context, SP_ACC_GAME_ID, gameId);
    }

    // 正在加速游戏的类型
    public static int getAccGameType(Context context) {
        // Looks up the game id last stored by setAccGameId. Returns 0 when that game is not in the
        // database.
        GameData gameData = DbUtils.getInstance().findGameById(getAccGameId(context));
        return gameData == null ? 0 : gameData.getType();
    }

    /**
     * 去加速页: 未登录先登录; 正在加速其他游戏时先切换; 会员时长不足一小时先提示
     */
    public static void toAccActivity(Context context, GameData gameData) {
        if (gameData == null) {
            return;
        }
        if (!isLogin(context)) {
            toLogin(context);
            return;
        }
        // The same status value 2 is compared in handleTimeout and handleTimeout1.
        boolean isAccelerating = ProxyCreator.getProxyInterface().accGetConnectionStatus() == 2;
        // Switching needs a BaseActivity to host the dialog. From any other context this branch is
        // skipped and the flow continues towards opening the page.
        if (isAccelerating && getAccGameId(context) != gameData.getGameid() && context instanceof BaseActivity) {
            // The service is told about the switch before the dialog appears. In this branch the
            // new game is neither saved nor selected.
            sendServiceMsg(context, Constants.MSG_STATE_SWITCH, null);
            DiologManager.getInstance().showAccSwich((BaseActivity) context, gameData);
            return;
        }
        // 加速页和加速服务都从数据库读取游戏
        DbUtils.getInstance().saveGame(gameData);
        // The warning applies only when not running, the game is not free and the total remainder
        // is at most 3600 s. With 3600 s left it is shown; with 3601 s the page opens directly.
        // Non-BaseActivity contexts skip it.
        if (!isAccelerating && !gameData.isfree() && getEndDate(context) <= 3600 && context instanceof BaseActivity) {
            DiologManager.getInstance().showVipTimeWarn((BaseActivity) context, gameData.getGameid());
            return;
        }
        // The id is stored only when the page actually opens, so during the switch and warning
        // branches getAccGameId still returns the previous game.
        setAccGameId(context, gameData.getGameid());
        startActivity(context, new Intent(context, AccelerateActivity.class));
    }

    /**
     * 停止加速
     */
    public static void stopVService(Context context) {
        sendServiceMsg(context, Constants.MSG_STATE_STOP, null);
    }

    public static void sendServiceMsg(Context context, int key, String content) {
        // The broadcast is limited to this app's package and carries key and content extras.
        // content may be null, as stopVService sends it.
        Intent intent = new Intent(Constants.BROADCAST_ACTION_SERVICE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("key", key);
        intent.putExtra("content", content);
        context.sendBroadcast(intent);
    }

    /**
     * 加速开始后计时, 总时长用完时以 vip_timeout 停止加速(服务随后发出 56 提示), 免费游戏不计时
     */
    public static synchronized void handleTimeout() {
        // Any earlier timer is cancelled first so at most one countdown is pending. The task's own
        // call back into this method relies on that cancel to re-arm.
        if (sTimeoutTimer != null) {
            sTimeoutTimer.cancel();
            sTimeoutTimer = null;
        }
        GameData gameData = DbUtils.getInstance().findGameById(getAccGameId(x.app()));
        // Free games get no countdown. A game id not found in the database is still timed.
        if (gameData != null && gameData.isfree()) {
            return;
        }
        // Runs on a daemon timer thread, so the task body below does not run on the main thread.
        sTimeoutTimer = new Timer(true);
        // The delay is the current total remainder in milliseconds. For example, 1800 s left fires
        // after 1,800,000 ms, and 0 left fires at once.
        sTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // If acceleration has already ended when the timer fires, nothing is sent and no
                // new timer is armed.
                if (ProxyCreator.getProxyInterface().accGetConnectionStatus() != 2) {
                    return;
                }
                // The remainder may have grown since scheduling, for example through
                // refreshVipTime, so a positive value re-arms for that many seconds. Only a
                // remainder of 0 sends the stop with VIP_TIMEOUT.
                if (getEndDate(x.app()) > 0) {
                    handleTimeout();
                } else {
                    sendServiceMsg(x.app(), Constants.MSG_STATE_STOP, Constants.VIP_TIMEOUT);
                }
            }
        }, getEndDate(x.app()) * 1000);
    }

    /**
     * 服务器刷新时长后, 正在加速时重新计时
     */
    public static void handleTimeout1() {
        // Re-arms only while the status is 2, so a time refresh while idle starts no countdown.
        if (ProxyCreator.getProxyInterface().accGetConnectionStatus() == 2) {
            handleTimeout();
        }
    }

    public static boolean isAutoOpen(Context context) {
        // Defaults to true when the flag has never been saved.
        return PreferenceUtil.getBoolean(context, "is_auto_open", true);
    }

    public static String getConfigData(Context context) {
        String config = PreferenceUtil.getString(context, SP_CONFIG_DATA);
        // MyVpnService 用 != "" 判断, 空时返回常量 ""
        return TextUtils.isEmpty(config) ? "" : config;
    }

    // ConfigActivity 保存
    public static void setConfigData(Context context, String config) {
        PreferenceUtil.save(context, SP_CONFIG_DATA, config);
    }

    public static boolean isServiceRun(Context context, String packageName) {
        android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Examines at most 100 running services and matches on the package name only.
        List<android.app.ActivityManager.RunningServiceInfo> services = am.getRunningServices(100);
        for (android.app.ActivityManager.RunningServiceInfo info : services) {
            if (info.service.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    // ====================================================
    // 应用安装与下载
    // ====================================================

    /**
     * 刷新已安装应用缓存
     */
    public static void updateInstallAppInfos() {
        // Replaces the whole cached list in one volatile write, so readers see either the old list
        // or the new one.
        sInstallApps = x.app().getPackageManager().getInstalledPackages(0);
    }

    private static PackageInfo getInstallInfo(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        // The cache is filled on the first lookup. Later installs are seen only after
        // updateInstallAppInfos runs again.
        if (sInstallApps == null) {
            updateInstallAppInfos();
        }
        for (PackageInfo info : sInstallApps) {
            if (packageName.equals(info.packageName)) {
                return info;
            }
        }
        return null;
    }

    public static boolean isInstall(String packageName) {
        return getInstallInfo(packageName) != null;
    }

    public static boolean isInstall(GameData gameData) {
        return gameData != null && isInstall(gameData.getPackname());
    }

    /**
     * 已安装且版本与服务器不同: 纯数字版本按 versionCode 比较, 否则按 versionName
     */
    public static boolean needUpdate(GameData gameData) {
        // No server version means no update is reported. An uninstalled game is also reported as
        // not needing an update.
        if (gameData == null || TextUtils.isEmpty(gameData.getVersion())) {
            return false;
        }
        PackageInfo info = getInstallInfo(gameData.getPackname());
        if (info == null) {
            return false;
        }
        // For example, server "120" against installed versionCode 118 needs an update, but 120 or
        // higher does not. Server "1.2.0" needs an update whenever the installed versionName
        // differs in either direction.
        if (isNumericOnly(gameData.getVersion())) {
            return PackageInfoCompat.getLongVersionCode(info) < Long.parseLong(gameData.getVersion());
        }
        return !gameData.getVersion().equals(info.versionName);
    }

    // 直接查询 PackageManager
    public static boolean checkExist(Context context, String packageName) {
        // Unlike isInstall, this asks PackageManager each time and ignores the cached list.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void startApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // Returns without starting anything when the package is missing or has no launcher
        // activity.
        if (intent == null) {
            return;
        }
        startActivity(context, intent);
    }

    /**
     * 已安装的非系统应用包名, 逗号分隔
     */
    public static String getAppList(Context context) {
        // Refreshes the cache first so the result reflects the current installs.
        updateInstallAppInfos();
        StringBuilder sb = new StringBuilder();
        for (PackageInfo info : sInstallApps) {
            // Packages with the system flag are skipped, and packages without applicationInfo are
            // kept. The result looks like "a.b,c.d", or an empty string when none remain.
            if (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(info.packageName);
        }
        return sb.toString();
    }

    /**
     * 是否在下载列表中(下载完成且已安装的不算)
     */
    public static boolean isDownload(long gameId) {
        // The in-memory download manager is checked first, then the database record.
        DownloadInfo info = DownloadManager.getInstance().getDownLoadInfoByGameId(gameId);
        if (info == null) {
            info = DbUtils.getInstance().findById(gameId);
        }
        if (info == null) {
            return false;
        }
        // An entry counts unless it is FINISHED and its package is installed. A finished game that
        // was never installed, or was removed, still counts.
        return !(info.getState() == DownloadState.FINISHED && isInstall(info.getPackName()));
    }

    public static int getProgress(DownloadInfo info) {
        return info == null ? 0 : info.getProgress();
    }

    public static boolean fileIsExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * 下载游戏: 小米设备的分包游戏先提示关闭MIUI优化
     */
    public static void handleDownload(BaseActivity activity, GameData gameData, DownloadButton downloadButton) {
        String packType = gameData == null ? null : gameData.getPackType();
        // On a manufacturer matching this string, games whose pack type is set and is not apk
        // (case-insensitive) get the tips dialog first. An empty pack type or a null game goes
        // straight to the download dialog.
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && !TextUtils.isEmpty(packType) && !"apk".equalsIgnoreCase(packType)) {
            DiologManager.getInstance().showMiTips(activity, downloadButton);
            return;
        }
        DiologManager.getInstance().showDownload(activity, downloadButton);
    }

    // 正在安装的游戏id
    public static String getInstallGameId(Context context) {
        return PreferenceUtil.getString(context, SP_INSTALL_GAME_ID);
    }

    // ====================================================
    // 版本与设备
    // ====================================================

    private static PackageInfo getSelfInfo(Context context) {
        try {
            // Looks up this app's own package. The not-found branch only gives callers their zero
            // or empty default.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = getSelfInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getSelfInfo(context);
        // The cast to int drops the upper 32 bits of the long version code, which
        // getAppVersionCodeAll returns whole.
        return info == null ? 0 : (int) PackageInfoCompat.getLongVersionCode(info);
    }

    public static long getAppVersionCodeAll(Context context) {
        PackageInfo info = getSelfInfo(context);
        return info == null ? 0 : PackageInfoCompat.getLongVersionCode(info);
    }

    public static String getChannel(Context context) {
        String channel = PreferenceUtil.getString(context, SP_CHANNEL);
        // Falls back to DEFAULT_CHANNEL when no channel is stored.
        return TextUtils.isEmpty(channel) ? DEFAULT_CHANNEL : channel;
    }

    /**
     * 机器码: 首次生成后保存
     */
    public static String getUUID(Context context) {
        String uuid = PreferenceUtil.getString(context, SP_UUID);
        // Generated once and persisted, so the same value is returned across launches while app
        // data is kept.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            PreferenceUtil.save(context, SP_UUID, uuid);
        }
        return uuid;
    }

    public static String getUniqueId(Context context) {
        return getUUID(context);
    }

    /**
     * client_key: 每次启动生成
     */
    public static void createRamdon(Context context) {
        // A random UUID with its dashes removed, giving 32 hex characters.
        PreferenceUtil.save(context, SP_RAMDON, UUID.randomUUID().toString().replace("-", ""));
    }

    public static String getRamdon(Context context) {
        // Created on demand if none is stored, then read back so callers get exactly the stored
        // value.
        if (TextUtils.isEmpty(PreferenceUtil.getString(context, SP_RAMDON))) {
            createRamdon(context);
        }
        return PreferenceUtil.getString(context, SP_RAMDON);
    }

    public static String stringToMD5(String str) {
        if (str == null) {
            return "";
        }
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Masking to 0 to 255 makes each byte print as exactly two lowercase hex digits,
                // giving 32 characters in all.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure returns an empty string, the same result as null input.
            e.printStackTrace();
            return "";
        }
    }

    public static int dp2px(Context context, float dpValue) {
        // Rounds to the nearest pixel. For example, 8 dp at density 2.75 is 22.0, plus 0.5 gives
        // 22.5, which truncates to 22.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String getSDPath() {
        // App-specific external directory. When it is unavailable, the method returns an empty
        // string instead of null.
        File dir = x.app().getExternalFilesDir("Caches");
        return dir == null ? "" : dir.toString();
    }

    public static void startDevelopmentActivity(Context context) {
        startActivity(context, new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
    }

    // ====================================================
    // 网络
    // ====================================================

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * The two network checks differ only in which NetworkInfo flag they read. Both are false when
     * there is no active network.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isAvailable();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    // ====================================================
    // 配置与缓存
    // ====================================================

    public static String getIp(Context context) {
        return PreferenceUtil.getString(context, SP_IP);
    }

    public static void setIp(Context context, String ip) {
        PreferenceUtil.save(context, SP_IP, ip);
    }

    public static String getSettingData(Context context) {
        return PreferenceUtil.getString(context, SP_SETTING_DATA);
    }

    public static void setSettingData(Context context, String data) {
        PreferenceUtil.save(context, SP_SETTING_DATA, data);
    }

    public static String getOtherConfig(Context context) {
        return PreferenceUtil.getString(context, SP_OTHER_CONFIG);
    }

    public static void setOtherConfig(Context context, String data) {
        PreferenceUtil.save(context, SP_OTHER_CONFIG, data);
    }

    /**
     * 充值页地址, 来自配置 paymenturl
     */
    public static String getPayUrl(Context context) {
        // Parses the stored settings JSON on every call. Returns empty when parsing yields nothing
        // or paymenturl is missing.
        SettingData data = new GsonTool().parseResultJson(getSettingData(context), SettingData.class);
        return data == null || data.getPaymenturl() == null ? "" : data.getPaymenturl();
    }

    public static void saveUpdateData(Context context, AppCheckData data) {
        // A null url is stored as an empty string.
        PreferenceUtil.save(context, SP_DOWNLOAD_URL, data.getUrl() == null ? "" : data.getUrl());
    }

    public static String getDownloadUrl(Context context) {
        // The stored value passes through toServerUrl on every read.
        return HttpRequestUtil.toServerUrl(PreferenceUtil.getString(context, SP_DOWNLOAD_URL));
    }

    // 上次公告id
    public static long getAd(Context context) {
        return PreferenceUtil.getLong(context, SP_AD_ID, 0);
    }

    public static void saveAd(Context context, long id) {
        PreferenceUtil.save(context, SP_AD_ID, id);
    }

    public static boolean shouldShowAd(Context context) {
        return PreferenceUtil.getBoolean(context, SP_SHOULD_SHOW_AD, false);
    }

    public static void setShouldShowAd(Context context, boolean show) {
        PreferenceUtil.save(context, SP_SHOULD_SHOW_AD, show);
    }

    /**
     * 页面地址追加用户参数(登录时 userid, token)
     */
    public static String getExtraParams(Context context, String url) {
        // Empty urls and logged-out users get the url back unchanged.
        if (TextUtils.isEmpty(url) || !isLogin(context)) {
            return url;
        }
        // The separator depends on any existing query. "a/b" becomes "a/b?userid=..&token=..",
        // while "a/b?x=1" becomes "a/b?x=1&userid=..&token=..".
        return url + (url.contains("?") ? "&" : "?") + "userid=" + getUserId(context) + "&token=" + getToken(context);
    }

    public static boolean isTargetPage(String url, String key, String value) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Compares one query parameter exactly. A missing parameter matches only a null value.
        return TextUtils.equals(Uri.parse(url).getQueryParameter(key), value);
    }

    // ====================================================
    // 界面
    // ====================================================

    public static void displayImage(Context context, ImageView imageView, String url) {
        // Paths are resolved through toServerUrl before Glide loads them.
        Glide.with(context).load(HttpRequestUtil.toServerUrl(url)).into(imageView);
    }

    public static void displayImage(Context context, ImageView imageView, String url, int placeholder) {
        // The same drawable is shown while loading and on error.
        Glide.with(context).load(HttpRequestUtil.toServerUrl(url)).placeholder(placeholder).error(placeholder).into(imageView);
    }

    public static void displayImageWithConer(Context context, ImageView imageView, String url) {
        // The default corner radius is 8 dp converted to pixels.
        displayImageWithConer(context, imageView, url, dp2px(context, 8));
    }

    public static void displayImageWithConer(Context context, ImageView imageView, String url, int radius) {
        // CenterCrop runs before RoundedCorners, so the corners are cut on the cropped image.
        Glide.with(context).load(HttpRequestUtil.toServerUrl(url)).transform(new CenterCrop(), new RoundedCorners(radius)).into(imageView);
    }

    public static void toast(final Context context, final String msg) {
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        // Toasts must be shown on the main looper: directly when already there, otherwise posted
        // to it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void toast(Context context, int resId) {
        toast(context, context.getString(resId));
    }

    public static void joinQQGroup(Context context, String key) {
        // The key is appended to the already encoded query. If no app handles the scheme,
        // startActivity below logs the failure.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + key));
        startActivity(context, intent);
    }

    public static void toQQ(Context context, String qq) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qq));
        startActivity(context, intent);
    }

    private static void startActivity(Context context, Intent intent) {
        // Contexts that are not Activities need NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtis.e("startActivity", "no activity for " + intent);
        }
    }

}
