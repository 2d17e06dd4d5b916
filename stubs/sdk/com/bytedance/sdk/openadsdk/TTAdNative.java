// Stand-in for the ByteDance (Pangle) ad SDK's ad loader (com.bytedance.sdk.openadsdk.TTAdNative).
// No ad network here: with the device online, a rewarded-video request yields a local stand-in ad,
// reported loaded and then cached on the main looper; offline, the request fails with a network error.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class TTAdNative {

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }

    /** The error code of a request or a reward verification that could not reach the ad network. */
    static final int NETWORK_ERROR = -2;

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    static boolean isOnline(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void loadRewardVideoAd(AdSlot adSlot, final RewardVideoAdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isOnline(context)) {
                    listener.onError(NETWORK_ERROR, "网络错误");
                    return;
                }
                listener.onRewardVideoAdLoad(new TTRewardVideoAd());
                listener.onRewardVideoCached();
            }
        });
    }
}
