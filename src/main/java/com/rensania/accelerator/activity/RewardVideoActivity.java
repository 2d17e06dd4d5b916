/*
 * Plays one rewarded video from the ad SDK and closes the screen when the ad ends. onCreate gets
 * the ad native object from TTAdManagerHolder, then getExtraInfo picks the slot code id and calls
 * loadAd. loadAd's listener stores the ad and attaches its interaction and download listeners when
 * the ad object arrives, and shows the ad once the video is cached. A close, a completed video or
 * a reward callback each finish the screen, and a load error finishes it before anything is shown.
 */
package com.rensania.accelerator.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.rensania.accelerator.R;
import com.rensania.accelerator.config.TTAdManagerHolder;
import com.rensania.accelerator.util.LogUtis;

/**
 * Loads a rewarded video ad and shows it as soon as it is cached. RESULT_OK is set only when
 * onRewardVerify reports the reward verified. Finishing in any other way, or failing to load an ad,
 * leaves the Activity default of RESULT_CANCELED.
 */
public class RewardVideoActivity extends Activity {
    private static final String TAG = "RewardVideoActivity";

    /**
     * Slot code id, set in getExtraInfo and passed to AdSlot.setCodeId.
     */
    private String mVerticalCodeId;
    private TTAdNative mTTAdNative;
    private TTRewardVideoAd mttRewardVideoAd;
    /**
     * False from the time the ad object arrives until the video is cached; the show call in
     * getExtraInfo needs it to be true.
     */
    private boolean mIsLoaded = false;
    /**
     * Set on the first onDownloadActive and cleared by onIdle.
     */
    private boolean mHasShowDownloadActive = false;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_reward_video);
        
        // Must run before getExtraInfo, because loadAd uses mTTAdNative.
        mTTAdNative = TTAdManagerHolder.get().createAdNative(this);
        
        getExtraInfo();
    }

    private void getExtraInfo() {
        Intent intent = getIntent();

        // Without an intent nothing is loaded, and the screen stays open on its layout.
        if (intent == null) {
            return;
        }

        mVerticalCodeId = "YOUR_REWARD_VIDEO_CODE_ID";

        loadAd(mVerticalCodeId);

        // Shows the ad here only if it is already cached at this point; otherwise
        // onRewardVideoCached shows it.
        if (this.mttRewardVideoAd != null && mIsLoaded) {
            this.mttRewardVideoAd.showRewardVideoAd(RewardVideoActivity.this, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
        }
    }

    private void loadAd(String codeId) {
        // The slot fixes user id "51305", orientation 1 and an accepted express view size of 500
        // by 500.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setUserID("51305")
                .setOrientation(1)
                .setExpressViewAcceptedSize(500, 500)
                .build();

        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // No ad to show: the screen closes with no result.
                finish();
            }

            @Override
            public void onRewardVideoCached() {
                // Uses the mttRewardVideoAd set in onRewardVideoAdLoad, so this relies on that
                // callback arriving first.
                mIsLoaded = true;

                mttRewardVideoAd.showRewardVideoAd(RewardVideoActivity.this, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // The ad object is known but its video is not cached yet, so getExtraInfo must not
                // show it.
                mIsLoaded = false;

                mttRewardVideoAd = ad;
                // Close, completed video and reward verify each call finish. Bar click and video
                // error only log, and show and skip do nothing.
                mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        LogUtis.e("onRewardVerify-0", "------------------");
                    }

                    @Override
                    public void onAdClose() {

                        LogUtis.e("onRewardVerify-", "------------------");

                        finish();
                    }

                    @Override
                    public void onVideoComplete() {

                        LogUtis.e("onRewardVerify-1", "------------------");

                        finish();
                    }

                    @Override
                    public void onVideoError() {
                        LogUtis.e("onRewardVerify-2", "------------------");
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                        String logString = "verify:" + rewardVerify + " amount:" + rewardAmount +
                                " name:" + rewardName + " errorCode:" + errorCode + " errorMsg:" + errorMsg;

                        Log.e(TAG, "Callback --> " + logString);

                        LogUtis.e("onRewardVerify4", logString);

                        // Only a verified reward gives the caller RESULT_OK, set before finish.
                        if (rewardVerify) {
                            setResult(RESULT_OK);
                        }

                        finish();
                    }

                    @Override
                    public void onSkippedVideo() {

                    }
                });
                // Download events only drive mHasShowDownloadActive; the paused, failed, finished
                // and installed events are ignored.
                mttRewardVideoAd.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                        mHasShowDownloadActive = false;
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                        // Only the first active event flips the flag; onIdle clears it for the
                        // next run.
                        if (!mHasShowDownloadActive) {
                            mHasShowDownloadActive = true;
                        }
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {

                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the reference to the ad so the destroyed Activity no longer holds it.
        if (mttRewardVideoAd != null) {
            mttRewardVideoAd = null;
        }
    }

    private String getAdType(int type) {
        // Maps an ad type to a label with the number appended. Types 0, 1 and 2 each have their
        // own label, and any other value, e.g. 5, gets the default label ending in "type=5".
        switch (type) {
            case 0:
                return "普通激励视频，type=" + type;
            case 1:
                return "Playable激励视频，type=" + type;
            case 2:
                return "纯Playable，type=" + type;
            default:
                return "未知类型+type=" + type;
        }
    }
}
