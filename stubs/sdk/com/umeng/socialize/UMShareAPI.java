// Stand-in for the Umeng share/sign-in SDK entry point (com.umeng.socialize.UMShareAPI).
// The device's WeChat account is the system property device.wechat.account ("openid,unionid").
// Set: getPlatformInfo(WEIXIN) authorizes and answers onComplete with {openid, unionid}, and
// deleteOauth removes the authorization and answers onComplete. Unset (or another platform): every
// sign-in request answers onStart then onError. All answers come on the main thread.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private static final int ACTION_DELETE = 1;
    private static final int ACTION_GET_PROFILE = 2;

    private static UMShareAPI instance;

    private boolean authorized;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        String[] account = weChatAccount(platform);
        if (account == null) {
            answer(platform, ACTION_GET_PROFILE, listener, null);
            return;
        }
        authorized = true;
        Map<String, String> data = new HashMap<>();
        data.put("openid", account[0]);
        data.put("unionid", account[1]);
        answer(platform, ACTION_GET_PROFILE, listener, data);
    }

    public boolean isAuthorize(Activity activity, SHARE_MEDIA platform) {
        return authorized && weChatAccount(platform) != null;
    }

    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        if (weChatAccount(platform) == null) {
            answer(platform, ACTION_DELETE, listener, null);
            return;
        }
        authorized = false;
        answer(platform, ACTION_DELETE, listener, new HashMap<String, String>());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
    }

    /** {openid, unionid} of the WeChat account signed in on this device, or null. */
    private static String[] weChatAccount(SHARE_MEDIA platform) {
        String account = System.getProperty("device.wechat.account", "");
        String[] ids = account.split(",", -1);
        return platform == SHARE_MEDIA.WEIXIN && ids.length == 2 ? ids : null;
    }

    /** onStart, then onComplete with data, or onError when data is null. */
    private static void answer(final SHARE_MEDIA platform, final int action, final UMAuthListener listener,
                               final Map<String, String> data) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                if (data != null) {
                    listener.onComplete(platform, action, data);
                } else {
                    listener.onError(platform, action, new IllegalStateException(platform + " sign-in is not available"));
                }
            }
        });
    }
}
