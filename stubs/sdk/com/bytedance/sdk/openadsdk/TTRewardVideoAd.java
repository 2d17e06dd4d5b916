// Stand-in for the ByteDance (Pangle) ad SDK's rewarded video (com.bytedance.sdk.openadsdk.TTRewardVideoAd).
// Showing plays nothing: on the main looper it reports shown, the reward verified (not verified,
// with a network error, when the device is offline), video complete, then closed.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TTRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onSkippedVideo();
    }

    private RewardAdInteractionListener interactionListener;

    TTRewardVideoAd() {
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public void showRewardVideoAd(Activity activity, TTAdConstant.RitScenes scenes, String customScene) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                RewardAdInteractionListener listener = interactionListener;
                if (listener == null) {
                    return;
                }
                listener.onAdShow();
                boolean verified = TTAdNative.isOnline(activity);
                listener.onRewardVerify(verified, verified ? 1 : 0, "reward",
                        verified ? 0 : TTAdNative.NETWORK_ERROR, verified ? "" : "网络错误");
                listener.onVideoComplete();
                listener.onAdClose();
            }
        });
    }
}
