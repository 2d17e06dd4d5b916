/*
 * Runs the launch screen: it starts AuthService, asks the server for a start-screen ad, shows it
 * for the given time and then opens MainActivity through toMain. With no network, toMain runs at
 * once. Otherwise a 3-second Timer opens the main screen if no reply has come; once a reply
 * arrives, a CountDownTimer opens it instead. The skip button and, when a link is set, the ad
 * image lead there too. isTimeout and the isFinishing check keep the fallback and a late reply
 * from both acting.
 */
package com.rensania.accelerator.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.bean.NoticeData;
import com.rensania.accelerator.service.AuthService;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.DataStatsUtil;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.PreferenceUtil;
import com.rensania.accelerator.util.StatUtils;
import com.rensania.accelerator.views.TimerButton;
import com.rensania.jni.ProxyCreator;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动Activity
 */
public class SplashActivity extends BaseActivity implements View.OnClickListener {
    private ImageView startImgView;
    private TimerButton skipTextView;
    private Context context;
    private NoticeData advertisementData;
    private static final int GET_START_AD = 9;
    private CountDownTimer mCountDownTimer;
    /**
     * Stays true until the ad reply arrives. The fallback TimerTask reads it to decide whether to
     * open the main screen.
     */
    private boolean isTimeout = true;
    private Timer mTimeoutTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When another activity already roots this task, the screen closes at once and none of the
        // launch work runs.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        context = SplashActivity.this;
        setContentView(R.layout.activity_splash);
        AppUtils.createRamdon(this);
        Intent intent = new Intent(this, AuthService.class);
        startService(intent);
        initView();
        // 获取开屏广告信息
        getStartImage();
        DataStatsUtil.runApp(this, requestUtil);
        // Clears the first-open flag after the first launch; later launches read it as false.
        if (PreferenceUtil.getBoolean(this, "STATS_FIRST_OPEN_APP", true)) {
            PreferenceUtil.save(this, "STATS_FIRST_OPEN_APP", false);
        }
    }

    /**
     * onTick does nothing, so only onFinish acts, calling toMain after millis milliseconds.
     */
    private void initTimer(int millis) {
        mCountDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                LogUtis.e("onTick", "--------====---------");
                toMain();
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                mCountDownTimer.start();
            }
        }).run();
    }

    /**
     * Does nothing before initTimer has created a countdown.
     */
    private void stopCountTime() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels both timers so neither can call toMain after the screen is gone.
        stopCountTime();
        if (mTimeoutTimer != null) {
            mTimeoutTimer.cancel();
        }
    }

    private void initView() {
        startImgView = findViewById(R.id.activity_splash_iv);
        skipTextView = findViewById(R.id.activity_splash_skip_tv);

        startImgView.setOnClickListener(this);
        skipTextView.setOnClickListener(this);
        skipTextView.setType(3);
    }

    private void getStartImage() {
        if (!AppUtils.isNetworkConnected(this)) {
            toMain();
            return;
        }
        // 设置超时时间
        mTimeoutTimer = new Timer();
        // Fires 3000 ms after scheduling. It opens the main screen only if no reply has cleared
        // isTimeout by then.
        mTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isTimeout) {
                    toMain();
                }
            }
        }, 3000);
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("notice_ver", 3);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        LogUtis.e("getStartImage", sPost);
        params.put("info", sPost);
        requestUtil.postRequest("https://api.accelerator.example/index.php?m=api&c=user&a=startscreen", params, String.class, GET_START_AD);
    }

    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
        switch (requestId) {
            case GET_START_AD:
                // After the 3-second fallback has opened the main screen, a late reply is ignored.
                if (isFinishing()) {
                    break;
                }
                isTimeout = false;
                mTimeoutTimer.cancel();
                LogUtis.e("GET_START_AD", beanData + "==========================");
                if (isRequestOk) {
                    advertisementData = mGsonTool.parseResultJson((String) beanData, NoticeData.class);
                    if (advertisementData != null) {
                        skipTextView.setVisibility(View.VISIBLE);
                        long times = advertisementData.getShow_time();
                        // Example: a show_time of 3 gives a 3000 ms countdown and sets the skip
                        // button to 4.
                        initTimer((int) times * 1000);
                        skipTextView.setTimes((int) times + 1);
                        AppUtils.displayImage(this, startImgView, advertisementData.getData(), R.mipmap.ic_start_app);

                    } else {
                        // A reply that parses to null waits 1500 ms, and a failed request waits
                        // 500 ms, before the main screen opens.
                        initTimer(1500);
                    }
                } else {
                    initTimer(500);
                }
                break;
            default:
                break;
        }
    }

    private void toMain() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
        // Sets the flag that an ad should be shown, right after opening the main screen.
        AppUtils.setShouldShowAd(this, true);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_splash_iv: // 启动图片
                // Acts only when the ad has a non-empty link. It opens the main screen, stops the
                // countdown so onFinish cannot open it a second time, logs a banner event, and
                // then opens the link in the in-app web page.
                if (advertisementData != null && !TextUtils.isEmpty(advertisementData.getLink_url())) {
                    toMain();
                    // 关闭定时任
                    stopCountTime();
                    // 统计
                    HashMap<String, Object> statMap = new HashMap<>();
                    statMap.put("banner_id", "开屏广告图");
                    StatUtils.addEvent(SplashActivity.this, "banner", statMap);
                    // 跳转
                    Intent intent = new Intent(SplashActivity.this, LoadWebPageInnerActivity.class);
                    intent.putExtra("url", advertisementData.getLink_url());
                    startActivity(intent);
                }
                break;
            case R.id.activity_splash_skip_tv: // 跳过按键
                // Stops the countdown before leaving so toMain runs only once.
                stopCountTime();
                toMain();
                break;
            default:
                break;
        }
    }
}
