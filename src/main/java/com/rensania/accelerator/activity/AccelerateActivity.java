/*
 * Runs one acceleration session for the selected game. On creation it either resumes a connection
 * that is already up, rebuilding the elapsed time from a stored start time, or asks for VPN
 * consent and starts MyVpnService. Session state arrives as broadcasts on a private action, and
 * ReceiveMessageHandler uses them to switch the screen between the progress button and the
 * stop/launch panel. Background Timers post numeric codes to mHandler (0 launch result, 1
 * per-second tick, 3 progress step, 5 hide network tip) rather than touching views. Start success
 * and failure are reported to a remote endpoint through sendAccResult.
 */
package com.rensania.accelerator.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.rensania.accelerator.MyVpnService;
import com.rensania.accelerator.R;
import com.rensania.accelerator.bean.AccCallbackData;
import com.rensania.accelerator.bean.AccInfoData;
import com.rensania.accelerator.bean.BaseEntity;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.dialog.DiologManager;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.DataUtil;
import com.rensania.accelerator.util.DbUtils;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.MsgUtis;
import com.rensania.accelerator.util.PreferenceUtil;
import com.rensania.accelerator.util.StatUtils;
import com.rensania.jni.ProxyCreator;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so onClick dispatches by view id for the buttons wired in
 * initView and for the banner views wired later.
 */
public class AccelerateActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private ImageView ivClose;
    private TextView tvAccelerate;
    private RotateAnimation mRotateAnimation;
    private LinearLayout llStop;
    private TextView tvNetTips;
    private TextView tvStop;
    private TextView tvToGame;
    /**
     * Per-second tick timer. It is created on start success and cancelled on stop, failure and
     * destroy.
     */
    private Timer mTimer;
    /**
     * Holds the single pending recheck of remaining membership time scheduled by
     * handleTimeNotEnough.
     */
    private Timer mTimeNotEnoughTimer;
    /**
     * Ticker that animates simulated progress between progress broadcasts.
     */
    private Timer mProgressTimer;
    /**
     * Seconds elapsed in the session. The tick handler displays it and then post-increments it.
     */
    private int accTime;
    /**
     * Seconds shown on the launch button while a launch is pending. Both openApp and the
     * launch-result message reset it to 1.
     */
    private int openAppTime = 1;
    private ReceiveMessageHandler mMsgReceive;
    private FrameLayout flGame;
    private ImageView ivGame;
    private TextView tvGame;
    private TextView tvServer;
    private TextView tvDelay;
    private TextView tvAdvance;
    private TextView tvLost;
    private TextView tvAccTime;
    private ImageView ivLoading;
    private GameData mGameData;
    private Random random;
    /**
     * Assigned only when the banner is first shown, by handleTimeNotEnough or the title update;
     * null before that.
     */
    private RelativeLayout rlAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_accelerate);
        random = new Random();
        context = this;
        initView();
        // The receiver is registered before startVpn runs, so state and progress broadcasts sent
        // once the session begins can be handled.
        registerReceiver();
        // 2: already connected, resume the running session
        if (ProxyCreator.getProxyInterface().accGetConnectionStatus() == 2) {
            shouldAutoOpen = false;
            // Elapsed seconds are rebuilt from the saved start time. For example, a start_time
            // 90,500 ms before now gives accTime 90, so the clock continues rather than restarting
            // at zero.
            accTime = (int) ((System.currentTimeMillis() - PreferenceUtil.getLong(this, "start_time", 0L)) / 1000);
            // shouldAutoOpen is already false here, so the start-success handling rebuilds the
            // running UI but skips the result report and the automatic game launch.
            MsgUtis.sendMsg2UI(AccelerateActivity.this, Constants.MSG_STATE_START_SUCCESS, "");
        } else {
            tvAccelerate.setText("正在加速....");
            startVpn();
        }
    }

    /**
     * Simulated progress value, starting at 1 and advanced by message 3. Only the start-success
     * case shows 100.
     */
    private int mProgress = 1;

    /**
     * Hides the navigation bar and reapplies a fixed visibility flag set whenever the system UI
     * visibility changes. Any exception is swallowed, so failure leaves the window unchanged.
     */
    private void setImmersiveScreenAttrs(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }
        try {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    activity.getWindow().getDecorView().setSystemUiVisibility(5895);
                    activity.getWindow().getDecorView().requestFocus();
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate. The timer cancels that follow stop TimerTasks
        // from posting to mHandler after the activity is gone.
        AccelerateActivity.this.unregisterReceiver(mMsgReceive);
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
        if (mTimeNotEnoughTimer != null) {
            mTimeNotEnoughTimer.cancel();
        }
        if (mRotateAnimation != null) {
            mRotateAnimation.cancel();
        }
        LogUtis.e("onDestroy", "============================================");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the consent request in startVpn. Only an accepted dialog starts
        // the service; any other outcome shows tip dialog 9 and the session does not begin.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Intent serviceIntent = new Intent(AccelerateActivity.this, MyVpnService.class);
            AccelerateActivity.this.startService(serviceIntent);
            LogUtis.e("onActivityResult", "================0============");
        } else {
            LogUtis.e("MSG_AUTH_CANCEL", "====================");
            DiologManager.getInstance().showTips(AccelerateActivity.this, 9);
            LogUtis.e("onActivityResult", "================1============");
        }
    }

    private void initView() {
        ivClose = findViewById(R.id.iv_close);
        tvAccelerate = findViewById(R.id.tv_accelerate);
        llStop = findViewById(R.id.ll_stop);
        tvNetTips = findViewById(R.id.tv_net_tips);
        tvStop = findViewById(R.id.tv_stop);
        tvToGame = findViewById(R.id.tv_to_game);
        tvGame = findViewById(R.id.tv_game);
        tvServer = findViewById(R.id.tv_server);
        tvDelay = findViewById(R.id.tv_delay);
        tvAdvance = findViewById(R.id.tv_advance);
        tvLost = findViewById(R.id.tv_lost);
        tvAccTime = findViewById(R.id.tv_acc_time);
        flGame = findViewById(R.id.fl_game);
        ivGame = findViewById(R.id.iv_game);
        ivLoading = findViewById(R.id.iv_loading);

        tvAccelerate.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        tvStop.setOnClickListener(this);
        tvToGame.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);

        // initRotate needs ivLoading to be bound first, so it comes after the findViewById calls.
        initRotate();
        LogUtis.e("initView", "" + AppUtils.getAccGameId(this));

        // mGameData must be loaded before the next lines read its image, name and servers.
        initGameData();
        Glide.with(this).load(mGameData.getBigImgUrl()).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(ivGame);
        tvGame.setText(mGameData.getName());
        // A game with more than one server shows the last server it was accelerated on; with zero
        // or one server, or a null list, the game title is shown instead.
        if (mGameData.getServerList() != null && mGameData.getServerList().size() > 1) {
            tvServer.setText(mGameData.getLastAccServer());
        } else {
            tvServer.setText(mGameData.getTitle());
        }
    }

    private void initRotate() {
        // 1. 创建 RotateAnimation 对象
        LogUtis.e("initRotate", "==================");
        // Rotates a full turn around the image centre, one turn per 1500 ms, with a linear
        // interpolator so the spin speed stays even. The repeat count is set to Integer.MAX_VALUE.
        mRotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // 2. 创建 LinearInterpolator
        LinearInterpolator lin = new LinearInterpolator();
        // 3. 设置 interpolator, duration, repeatCount, filAfter
        mRotateAnimation.setInterpolator(lin);
        mRotateAnimation.setDuration(1500);
        mRotateAnimation.setRepeatCount(Integer.MAX_VALUE);
        mRotateAnimation.setFillAfter(true);
        ivLoading.setAnimation(mRotateAnimation);
    }

    private void initGameData() {
        mGameData = DbUtils.getInstance().findGameById(AppUtils.getAccGameId(this));
    }

    private void startVpn() {
        // VpnService.prepare returns a consent Intent when the user has not yet approved this
        // app's VPN, and null once approval exists. In the null case the service can start
        // directly.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, 0);
            LogUtis.e("startVpn", "==============0=======");
        } else {
            LogUtis.e("startVpn", "==============1=======");
            Intent serviceIntent = new Intent(AccelerateActivity.this, MyVpnService.class);
            AccelerateActivity.this.startService(serviceIntent);
        }
        // The stats event is recorded on both branches, including when consent is still pending.
        StatUtils.addEvent(this, "speed");
    }

    private boolean stopOpen = true;
    private boolean shouldAutoOpen = true;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // Back only leaves the page while the connection status is 2; during connection
                // the tap does nothing. onBackPressed follows the same rule and does not call
                // super.
                if (ProxyCreator.getProxyInterface().accGetConnectionStatus() == 2) {
                    finish();
                    MsgUtis.sendMsg2UI(context, Constants.MSG_ACC_PAGE_FINISH, "");
                }
                break;
            case R.id.tv_ad:
                Intent intent = new Intent(this, LoadWebPageInnerActivity.class);
                intent.putExtra("url", mGameData.getJcurl());
                ClickUtils.getInstance().startActivity(this, intent);
                break;
            case R.id.iv_close:
                rlAd.setVisibility(View.GONE);
                break;
            case R.id.tv_accelerate:
                // The displayed metrics are zeroed before a retry so stale figures do not show
                // while reconnecting.
                tvDelay.setText("0");
                tvAdvance.setText("0");
                tvLost.setText("0");
                startVpn();
                break;
            case R.id.tv_to_game:
                // Type 0 games open their jcurl in the in-app web page; any other type is launched
                // as an installed app through openApp.
                if (mGameData.getType() != 0) {
                    openApp();
                } else {
                    Intent webIntent = new Intent(this, LoadWebPageInnerActivity.class);
                    webIntent.putExtra("url", mGameData.getJcurl());
                    ClickUtils.getInstance().startActivity(this, webIntent);
                }
                break;
            case R.id.tv_stop:
                DiologManager.getInstance().showTips(this, 7, "");
                break;
        }
    }

    private void openApp() {
        // stopOpen is set to false so the per-second tick shows a seconds counter on the launch
        // button until message 0 arrives.
        openAppTime = 1;
        stopOpen = false;
        Timer timer = new Timer();
        // The check runs on the Timer thread after 1 s. arg1 carries 1 when the package exists and
        // was started, and 0 otherwise; mHandler reads it in case 0.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = Message.obtain();
                message.what = 0;
                if (mGameData != null && AppUtils.checkExist(AccelerateActivity.this, mGameData.getPackname())) {
                    AppUtils.startApp(AccelerateActivity.this, mGameData.getPackname());
                    message.arg1 = 1;
                } else {
                    message.arg1 = 0;
                }
                mHandler.sendMessage(message);
            }
        }, 1000);
    }

    private void registerReceiver() {
        mMsgReceive = new ReceiveMessageHandler();
        // One receiver handles both the private session action and the system connectivity change;
        // onReceive tells them apart by action.
        IntentFilter mFilter = new IntentFilter("com.rensania.action.activity");
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // From Android 13 the export flag can be passed. A not-exported receiver still gets system
        // broadcasts such as the connectivity change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AccelerateActivity.this.registerReceiver(mMsgReceive, mFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            AccelerateActivity.this.registerReceiver(mMsgReceive, mFilter);
        }
    }

    @Override
    public void onBackPressed() {
        if (ProxyCreator.getProxyInterface().accGetConnectionStatus() == 2) {
            finish();
            MsgUtis.sendMsg2UI(context, Constants.MSG_ACC_PAGE_FINISH, "");
        }
    }

    private class ReceiveMessageHandler extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Any other action is treated as the connectivity broadcast and handled in the else
            // branch.
            if (intent.getAction().equals("com.rensania.action.activity")) {
                // A missing key reads as 0.
                int key = intent.getIntExtra("key", 0);
                switch (key) {
                    case Constants.MSG_AUTH_CANCEL:
                    case Constants.MSG_FINISH_ACC_ACTIVITY:
                        finish();
                        MsgUtis.sendMsg2UI(context, Constants.MSG_ACC_PAGE_FINISH, "");
                        break;
                    case Constants.MSG_AUTH_COMFIRM:
                        startVpn();
                        break;
                    // acceleration started
                    case Constants.MSG_STATE_START_SUCCESS:
                        // The result is reported before the UI changes, with 1 for success and 0
                        // for failure (see case 32); a resumed session replaying 31 has no new one.
                        if (shouldAutoOpen) {
                            sendAccResult(1);
                        }
                        // The game can be reloaded here if it was not loaded at creation, since it
                        // is about to be written back.
                        if (mGameData == null) {
                            initGameData();
                        }
                        // Stores the last-use time so the saved record reflects this session.
                        mGameData.setLastUseTime(System.currentTimeMillis());
                        DbUtils.getInstance().saveGame(mGameData);
                        AppUtils.handleTimeout();
                        tvAccelerate.setText("加速游戏100%");
                        llStop.setVisibility(View.VISIBLE);
                        tvAccelerate.setVisibility(View.GONE);
                        mTimer = new Timer();
                        // The first tick comes 500 ms after success, and then one comes every 1000
                        // ms, each posting message 1.
                        mTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                mHandler.sendEmptyMessage(1);
                            }
                        }, 500, 1000);
                        // Slides the game frame up by 40 dp over 500 ms. For example, if dp2px
                        // returns 80, translationY goes from 1 to -79.
                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(flGame, "translationY", 1, 1 - AppUtils.dp2px(AccelerateActivity.this, 40));
                        objectAnimator.setDuration(500);
                        objectAnimator.start();
                        handleTimeNotEnough();
                        // Auto-launch needs the user setting on and a fresh session rather than a
                        // resumed one. Web-type games (type 0) are not auto-opened.
                        if (AppUtils.isAutoOpen(AccelerateActivity.this) && shouldAutoOpen) {
                            LogUtis.e("MSG_STATE_START_SUCCESS", shouldAutoOpen + "===========");
                            shouldAutoOpen = true;
                            if (mGameData.getType() != 0) {
                                openApp();
                            }
                        }
                        break;
                    // acceleration failed to start
                    case Constants.MSG_STATE_START_FAILURE:
                        // Reports 0 to the server before the UI is reset.
                        sendAccResult(0);
                        if (mRotateAnimation != null) {
                            mRotateAnimation.cancel();
                        }
                        tvAccelerate.setText("加速游戏");
                        tvAccTime.setVisibility(View.GONE);
                        llStop.setVisibility(View.GONE);
                        tvAccelerate.setVisibility(View.VISIBLE);
                        if (mTimer != null) {
                            mTimer.cancel();
                        }
                        // The error message is sent 500 ms later from a Timer thread, after finish
                        // has already run, and carries the service's content text as its payload.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                MsgUtis.sendMsg2UI1(AccelerateActivity.this, Constants.MSG_ERROR, intent.getStringExtra("content"));
                            }
                        }, 500);
                        finish();
                        break;
                    // acceleration stopped
                    case Constants.MSG_STATE_STOP_SUCCESS:
                        String content = intent.getStringExtra("content");
                        // A stop that comes with content gets no generic toast.
                        if (TextUtils.isEmpty(content)) {
                            toast("加速中止");
                        }
                        tvAccelerate.setText("加速游戏");
                        mRotateAnimation.cancel();
                        tvAccTime.setVisibility(View.GONE);
                        llStop.setVisibility(View.GONE);
                        tvAccelerate.setVisibility(View.VISIBLE);
                        if (mTimer != null) {
                            mTimer.cancel();
                        }
                        finish();
                        // Paid games only: a logged-in user whose end date value is 0 or less gets
                        // message 56 posted 500 ms after the page closes.
                        if (mGameData != null && !mGameData.isfree()) {
                            LogUtis.e("MSG_STATE_STOP_SUCCESS", AppUtils.getEndDate(context) + "=");
                            if (AppUtils.isLogin(AccelerateActivity.this) && AppUtils.getEndDate(context) <= 0) {
                                Timer timer1 = new Timer();
                                timer1.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        MsgUtis.sendMsg2UI1(context, 56, "");
                                    }
                                }, 500);
                            }
                        }
                        MsgUtis.sendMsg2UI(context, Constants.MSG_ACC_PAGE_FINISH, "");
                        break;
                    // progress update
                    case Constants.MSG_CREATE_TUNNEL_PROGRESS:
                        // A new progress broadcast replaces the running ticker.
                        if (mProgressTimer != null) {
                            mProgressTimer.cancel();
                        }
                        final Timer progressTimer = new Timer();
                        mProgressTimer = progressTimer;
                        // The ticker posts message 3 every 150 ms, after 10 ms, until mProgress
                        // reaches 100, then cancels itself.
                        progressTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                if (mProgress >= 100) {
                                    progressTimer.cancel();
                                } else {
                                    mHandler.sendEmptyMessage(3);
                                }
                            }
                        }, 10, 150);
                        // The content must be a decimal integer string; parseInt throws on
                        // anything else.
                        int progress = Integer.parseInt(intent.getStringExtra("content"));
                        // The reported value is shown only when it is ahead of the simulated one.
                        // A report of 100 or more parks both the text and mProgress at 99, leaving
                        // 100% to the start-success case.
                        if (progress > mProgress) {
                            tvAccelerate.setText("加速游戏" + progress + "%");
                            if (progress >= 100) {
                                mProgress = 99;
                                tvAccelerate.setText("加速游戏" + mProgress + "%");
                            }
                        }
                        break;
                    // title update
                    case Constants.MSG_UPDATE_TITLE:
                        LogUtis.e("MSG_UPDATE_TITLE", intent.getStringExtra("content"));
                        // The content is parsed twice: first as a BaseEntity envelope, then its
                        // raw data as AccCallbackData.
                        BaseEntity baseEntity = mGsonTool.parseResultJson(intent.getStringExtra("content"), BaseEntity.class);
                        AccCallbackData accCallbackData = mGsonTool.parseResultJson(baseEntity.getRawData().toString(), AccCallbackData.class);
                        // With a non-empty title, the link, title and type are copied into the
                        // in-memory game, which tv_ad clicks and tv_to_game then use. They are not
                        // saved to the database here.
                        if (!TextUtils.isEmpty(accCallbackData.getTitle())) {
                            mGameData.setJcurl(accCallbackData.getTitle_url());
                            mGameData.setJctitle(accCallbackData.getTitle());
                            mGameData.setType(accCallbackData.getType());
                            rlAd = findViewById(R.id.rl_ad);
                            rlAd.setVisibility(View.VISIBLE);
                            TextView tvAd = findViewById(R.id.tv_ad);
                            tvAd.setText(accCallbackData.getTitle());
                            tvAd.setOnClickListener(AccelerateActivity.this);
                            findViewById(R.id.iv_close).setOnClickListener(AccelerateActivity.this);
                        }
                        break;
                }
            } else {
                // Any connectivity change hides the banner first; handleTimeNotEnough may show it
                // again after the success tip clears.
                if (rlAd != null) {
                    rlAd.setVisibility(View.GONE);
                }
                LogUtis.e("BROADCAST_ACTION_ACTIVITY", AppUtils.isNetworkConnected(AccelerateActivity.this) + "");
                if (AppUtils.isNetworkConnected(AccelerateActivity.this)) {
                    tvNetTips.setTextColor(Color.parseColor("#FFD591"));
                    tvNetTips.setText("加速成功");
                    tvNetTips.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    // The success tip stays for 2 s; message 5 then hides it and rechecks
                    // membership time, provided the network is still up.
                    Timer tipTimer = new Timer();
                    tipTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mHandler.sendEmptyMessage(5);
                        }
                    }, 2000);

                } else {
                    // While offline, the tip stays visible with a warning icon until a later
                    // connectivity change.
                    tvNetTips.setVisibility(View.VISIBLE);
                    tvNetTips.setTextColor(getResources().getColor(R.color.orange));
                    tvNetTips.setText("等待可用网络");
                    tvNetTips.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_tips), null, null, null);
                }
            }
        }
    }


    private void handleTimeNotEnough() {
        LogUtis.e("handleTimeNotEnough", AppUtils.getEndDate(this) + "");

        // The end date value is treated as seconds of membership left. At 3600 or less the
        // recharge banner shows at once; otherwise a recheck is timed for the moment it reaches
        // 3600.
        if (AppUtils.getEndDate(this) <= 3600) {
            rlAd = findViewById(R.id.rl_ad);
            rlAd.setVisibility(View.VISIBLE);
            // This local holds tv_ad, shadowing the field of the same name.
            TextView tvNetTips = findViewById(R.id.tv_ad);

            String text = "会员不足一小时将影响游戏加速，点击前往充值";
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FFD591"));
            SpannableString spannableString = new SpannableString(text);
            ClickableSpan clickableSpan = (new ClickableSpan() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(AccelerateActivity.this, LoadWebPageInnerActivity.class);
                    intent.putExtra("url", AppUtils.getPayUrl(AccelerateActivity.this));
                    ClickUtils.getInstance().startActivity(AccelerateActivity.this, intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }

            });
            // Indices 15 to 21 cover the final six characters of the text, the call to action.
            // Only that range is tappable, coloured and underlined.
            spannableString.setSpan(clickableSpan, 15, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(colorSpan, 15, 21, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new UnderlineSpan(), 15, 21, 0);
            tvNetTips.setText(spannableString);
            // LinkMovementMethod is what routes taps to the ClickableSpan; without it the span
            // would not respond.
            tvNetTips.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Only the latest check stays scheduled.
            if (mTimeNotEnoughTimer != null) {
                mTimeNotEnoughTimer.cancel();
            }
            mTimeNotEnoughTimer = new Timer();
            mTimeNotEnoughTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The Timer thread hands back to the UI thread because handleTimeNotEnough
                    // changes views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleTimeNotEnough();
                        }
                    });
                }
            }, (AppUtils.getEndDate(AccelerateActivity.this) - 3600) * 1000);
        }
    }

    /**
     * Previous delay and advance figures. The next sample's advance is derived from them, so the
     * shown value moves gradually.
     */
    private int mLastDelay = 0;
    private int mLastAdvance = 0;
    /**
     * Created during activity construction, so it runs on the main thread. Every Timer path
     * funnels its view updates through here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == 1) {
                if (tvAccTime.getVisibility() == View.GONE) {
                    tvAccTime.setVisibility(View.VISIBLE);
                }
                // The current count is shown and then incremented. The echo data is parsed on
                // every tick, but the metrics below use it only on some ticks.
                tvAccTime.setText(DataUtil.getTimeStrBySecond(accTime++));
                AccInfoData accInfoData = mGsonTool.parseResultJson(ProxyCreator.getProxyInterface().accGetProxyEchoTime(), AccInfoData.class);
                // Counted after the increment: when accTime starts at 0, the first tick makes it 1
                // and (1 + 2) % 3 == 0, so metrics refresh on the first tick and every third tick
                // after it.
                if ((accTime + 2) % 3 == 0) {
                    if (AppUtils.isNetworkConnected(AccelerateActivity.this)) {
                        tvLost.setText(accInfoData.getLost());
                        int tempDelay = accInfoData.getDelay();
                        // The candidate advance is random, from 80 to 109.
                        int tempAdvance = random.nextInt(30) + 80;
                        int resultAdvance;
                        // mLastDelay of 0 means no sample yet. The first nonzero delay therefore
                        // takes the rising branch: max(tempAdvance, 0) plus 0..9, capped at 120.
                        if (tempDelay > mLastDelay && mLastDelay != 0) {
                            // Delay rose: the smaller of the candidate and the last advance, minus
                            // 0 to 9, floored at 80. For example, last 95, candidate 100 and a
                            // draw of 4 give 91.
                            resultAdvance = Math.min(tempAdvance, mLastAdvance) - random.nextInt(10);
                            if (resultAdvance < 80) {
                                resultAdvance = 80;
                            }
                        } else if (tempDelay == mLastDelay) {
                            // An unchanged delay keeps the last advance. A first sample with delay
                            // 0 lands here too and shows 0.
                            resultAdvance = mLastAdvance;
                        } else {
                            // Delay fell, or first nonzero sample: the larger of the candidate and
                            // the last advance, plus 0 to 9, capped at 120. For example, last 95,
                            // candidate 88 and a draw of 7 give 102.
                            resultAdvance = Math.max(tempAdvance, mLastAdvance) + random.nextInt(10);
                            if (resultAdvance > 120) {
                                resultAdvance = 120;
                            }
                        }
                        tvDelay.setText("" + tempDelay);
                        tvAdvance.setText("" + resultAdvance);
                        mLastDelay = tempDelay;
                        mLastAdvance = resultAdvance;
                    } else {
                        // Offline ticks show zeros but keep mLastDelay and mLastAdvance, so the
                        // next online sample is compared with the last real one.
                        tvLost.setText("0");
                        tvAdvance.setText("0");
                        tvDelay.setText("0");
                    }
                }

                if (!stopOpen) {
                    tvToGame.setText("启动游戏" + openAppTime + "s");
                    openAppTime++;
                }
            } else if (msg.what == 3) {
                LogUtis.e("handleMessage", mProgress + "");
                // mProgress can reach 100 before the timer sees it and cancels, so the text stays
                // at 99%.
                if (mProgress >= 100) {
                    tvAccelerate.setText("加速游戏99%");
                } else {
                    tvAccelerate.setText("加速游戏" + mProgress + "%");
                }
                // Incremented after display, so the first message 3 shows 1% when mProgress starts
                // at 1.
                mProgress++;
            } else if (msg.what == 5) {
                if (AppUtils.isNetworkConnected(AccelerateActivity.this)) {
                    tvNetTips.setVisibility(View.GONE);
                    handleTimeNotEnough();
                }

            } else if (msg.what == 0) {
                if (msg.arg1 == 0) {
                    // The install check is repeated on the UI thread before the dialog is shown
                    // for a failed launch.
                    if (!AppUtils.checkExist(AccelerateActivity.this, mGameData.getPackname())) {
                        DiologManager.getInstance().showTextOnly(AccelerateActivity.this, "");
                    }
                }
                // Whether the launch succeeded or failed, the button returns to its plain label
                // and the tick handler stops counting.
                openAppTime = 1;
                tvToGame.setText("启动游戏");
                stopOpen = true;
            }
        }
    };

    private void sendAccResult(int result) {
        JSONObject jObj = new JSONObject();
        // A JSONException is only logged, so any fields already put are still sent.
        try {
            jObj.put("userid", AppUtils.getUserId(context));
            jObj.put("gameid", AppUtils.getAccGameId(context));
            jObj.put("machine_code", AppUtils.getUUID(context));
            jObj.put("phone", AppUtils.getPhone(context));
            jObj.put("user_ip", AppUtils.getIp(context));
            jObj.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON text passes through the native encOrDecPostData with true, and the returned
        // string is sent as the single info parameter.
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("info", sPost);
        LogUtis.e("info", sPost);
        requestUtil.postRequest("https://api.speedapp.example/index.php?m=api&c=tjan&a=speedup", params, String.class, 1);
    }
}
