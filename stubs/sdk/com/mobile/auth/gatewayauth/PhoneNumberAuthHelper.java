// Stand-in for the operator one-click-login SDK (com.mobile.auth.gatewayauth.PhoneNumberAuthHelper).
// No operator network here: every check or token request fails on the main thread with code
// 600008 (cellular network not available), and no carrier is known.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PhoneNumberAuthHelper {
    private static final String FAIL_CODE = "600008";
    private static final String FAIL_MSG = "移动网络未开启";
    private static final String FAIL_JSON = "{\"code\":\"" + FAIL_CODE + "\",\"msg\":\"" + FAIL_MSG + "\"}";

    private static PhoneNumberAuthHelper instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TokenResultListener tokenListener;

    private PhoneNumberAuthHelper() {
    }

    // One shared helper; a non-null listener replaces the one set before.
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        if (listener != null) {
            instance.tokenListener = listener;
        }
        return instance;
    }

    public void setAuthSDKInfo(String secretKey) {
    }

    public void setAuthUIConfig(AuthUIConfig config) {
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
    }

    public void checkEnvAvailable(int authType) {
        failToken();
    }

    public void accelerateLoginPage(int timeout, final PreLoginResultListener listener) {
        failPreLogin(listener);
    }

    public void accelerateVerify(int timeout, final PreLoginResultListener listener) {
        failPreLogin(listener);
    }

    public void getLoginToken(Context context, int timeout) {
        failToken();
    }

    public void getVerifyToken(int timeout) {
        failToken();
    }

    public void hideLoginLoading() {
    }

    public void quitLoginPage() {
    }

    public String getCurrentCarrierName() {
        return "UNKNOWN";
    }

    private void failToken() {
        final TokenResultListener listener = tokenListener;
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTokenFailed(FAIL_JSON);
            }
        });
    }

    private void failPreLogin(final PreLoginResultListener listener) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTokenFailed("", FAIL_JSON);
            }
        });
    }
}
