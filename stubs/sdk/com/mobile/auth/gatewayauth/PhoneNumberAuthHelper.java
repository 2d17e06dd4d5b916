// Stand-in for the operator one-click-login SDK (com.mobile.auth.gatewayauth.PhoneNumberAuthHelper).
// The device's SIM number is the system property device.sim.number. Set: the environment check
// answers 600024, the login page prefetch succeeds, and getLoginToken answers 600001 (auth page
// shown) then 600000 with the token "MNO" + Base64(number), which the backend stand-in reads back.
// Unset: every check or token request fails with 600008 (cellular network not available). All
// answers come on the main thread; no carrier is known.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PhoneNumberAuthHelper {
    private static final String FAIL_JSON = ret("600008", "移动网络未开启", null);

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
        if (simNumber().isEmpty()) {
            failToken();
        } else {
            token(ret("600024", "终端支持认证", null), true);
        }
    }

    public void accelerateLoginPage(int timeout, final PreLoginResultListener listener) {
        if (simNumber().isEmpty()) {
            failPreLogin(listener);
        } else if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onTokenSuccess("UNKNOWN");
                }
            });
        }
    }

    public void accelerateVerify(int timeout, final PreLoginResultListener listener) {
        failPreLogin(listener);
    }

    public void getLoginToken(Context context, int timeout) {
        String number = simNumber();
        if (number.isEmpty()) {
            failToken();
            return;
        }
        token(ret("600001", "唤起授权页成功", null), true);
        String token = "MNO" + Base64.getEncoder().encodeToString(number.getBytes(StandardCharsets.UTF_8));
        token(ret("600000", "获取token成功", token), true);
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

    private static String simNumber() {
        return System.getProperty("device.sim.number", "").trim();
    }

    private static String ret(String code, String msg, String token) {
        return "{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\"" + (token == null ? "" : ",\"token\":\"" + token + "\"") + "}";
    }

    private void failToken() {
        token(FAIL_JSON, false);
    }

    /** The token listener's onTokenSuccess (ok) or onTokenFailed with ret. */
    private void token(final String ret, final boolean ok) {
        final TokenResultListener listener = tokenListener;
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    listener.onTokenSuccess(ret);
                } else {
                    listener.onTokenFailed(ret);
                }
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
