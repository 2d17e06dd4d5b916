/*
 * A login screen offers three routes: phone number with password, phone number with an SMS code,
 * and WeChat quick login. Each route builds a JSONObject, passes its text through ProxyCreator's
 * encOrDecPostData with flag true, and posts the result as the single form field "info". Replies
 * come back through onResponseObject, which tells them apart by the request id given to
 * postRequest. A successful login saves the user data, starts AppUtils.tlogin, sends a UI message
 * and finishes the activity. The WeChat route runs through UMShareAPI callbacks: optional
 * deauthorization, then a profile fetch, then thirdLogin.
 */
package com.rensania.accelerator.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.bean.UserData;
import com.rensania.accelerator.dialog.DiologManager;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.MsgUtis;
import com.rensania.accelerator.util.PreferenceUtil;
import com.rensania.accelerator.util.StatUtils;
import com.rensania.accelerator.views.TimerButton;
import com.rensania.jni.ProxyCreator;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

/**
 * LoginActivity 登录activity
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private EditText etUsername;
    private EditText etPassword;
    private FrameLayout flPassword;
    private EditText etVerificationCode;
    private TimerButton mTimerButton;
    private RelativeLayout rlContainer;
    private TextView tvForget;
    /**
     * Cleared by login() right after it posts, and set back to true in onResponseObject when a
     * login-type reply arrives, so repeated taps on confirm send only one request while one is
     * pending.
     */
    private boolean canSend = true;
    /**
     * Holds "openid;;unionid" from the latest WeChat profile, for example "a;;b". It is forwarded
     * to RegisterActivity as "wexininfo" when a login reply asks for binding. It stays "" until a
     * profile has been fetched.
     */
    private String mCurrentPlatId = "";

    /**
     * Ids passed to postRequest and echoed back as requestId in onResponseObject. SENDSMSLOGIN
     * shares the login branch there. REGISTER_DONE is instead the request code for
     * startActivityForResult.
     */
    private static final int UPLOGIN = 0;
    private static final int GET_VERIFY = 1;
    private static final int SENDSMSLOGIN = 2;
    private static final int WECHAT_LOGIN = 3;
    private static final int REGISTER_DONE = 4;
    private RadioButton cbByAcount;
    private RadioButton cbBySms;
    private LinearLayout llVerify;
    /**
     * Time of the last accepted tap on the verification-code button. Taps closer than
     * CLICK_INTERVAL_TIME are ignored: accepted at 10000 ms, a tap at 11200 (1200 ms later) is
     * dropped, and one at 11600 (1600 ms later) sends again.
     */
    private long mlastClickTime;
    private static final int CLICK_INTERVAL_TIME = 1500;//点击控件的安全间隔时间
    private ImageView ivVisible;
    public static final String TAG_LOGIN_TYPE = "tag_login_type";
    /**
     * Read from the TAG_LOGIN_TYPE extra. When the extra is missing, getIntExtra returns the
     * default 0 and the normal form is shown.
     */
    private int loginType = 0;//1:进入后直接发起微信快捷登录
    private TextView tvTips1;
    private ReceiveMessageHandler mMsgReceive;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must be read before initWidget, which checks it to decide whether to start WeChat login
        // at once.
        loginType = getIntent().getIntExtra(TAG_LOGIN_TYPE, 0);
        initWidget();
        // The receiver registered here is unregistered in onDestroy; the two calls must stay
        // paired.
        registerReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the login dialog's animation whenever this activity pauses.
        DiologManager.getInstance().stopLoginAni();
    }

    /**
     * 初始化控件
     */
    private void initWidget() {
        rlContainer = findViewById(R.id.rl_container);
        tvTips1 = findViewById(R.id.tv_tips1);
        tvForget = findViewById(R.id.tv_forget);
        etUsername = findViewById(R.id.et_phone);
        etPassword = findViewById(R.id.et_password);
        flPassword = findViewById(R.id.flPassword);
        ivVisible = findViewById(R.id.ivVisible);
        etVerificationCode = findViewById(R.id.et_verify_code);
        mTimerButton = findViewById(R.id.tv_verification_code);
        cbByAcount = findViewById(R.id.cb_by_acount);
        cbBySms = findViewById(R.id.cb_by_sms);
        llVerify = findViewById(R.id.ll_verify);
        mTimerButton.setOnClickListener(this);
        rlContainer.setOnClickListener(this);
        tvForget.setOnClickListener(this);
        ivVisible.setOnClickListener(this);
        RadioGroup rgLogin = findViewById(R.id.rg_login);
        rgLogin.setOnCheckedChangeListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_forget).setOnClickListener(this);
        findViewById(R.id.tv_comfirm).setOnClickListener(this);
        findViewById(R.id.iv_wechat_login).setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);
        mTimerButton.setType(2);
        mTimerButton.setTextColor(getResources().getColor(R.color.light_gray));
        // These AppUtils helpers attach input checks to the code, phone and password fields and
        // write their messages into tvTips1. The phone check also receives the timer button.
        AppUtils.setVerifyFilter(etVerificationCode, tvTips1);
        AppUtils.setUserFilter(this,etUsername, tvTips1,mTimerButton);
        AppUtils.setPswFilter(etPassword, tvTips1);

        // Starting with loginType 1 behaves like a tap on the WeChat icon. It checks first that
        // the WeChat package is installed, and otherwise only shows a toast.
        if (loginType == 1) {
            if (AppUtils.isInstall("com.tencent.mm")) {
                DiologManager.getInstance().showLoginDialog(this, "");
                authloginWebchat();
            } else toast("未安装微信，无法快捷登录");
        }
    }

    /**
     * 三方登录验证服务器
     */
    private void thirdLogin(String openid, String unionid) {
        // Builds the WeChat login body from the profile ids plus the same client_key and
        // machine_code that login() sends. A JSONException is only printed, so the request still
        // goes out with whatever fields were already added.
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("openid", openid);
            jObj.put("unionid", unionid);
            jObj.put("client_key", AppUtils.getRamdon(this));
            jObj.put("machine_code", AppUtils.getUUID(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The same wrapping is used by all three requests here: the JSON text goes through
        // encOrDecPostData(…, true), and only that result is posted as "info".
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("info", sPost);
        LogUtis.e("info",sPost);
        // The reply reaches onResponseObject with WECHAT_LOGIN. If it asks for binding,
        // mCurrentPlatId is forwarded to registration.
        requestUtil.postRequest("https://api.accelerator.example/index.php?m=api&c=user&a=wxlogin", map, String.class, WECHAT_LOGIN);
    }

    /**
     * 获取资料信息
     */
    private void getPlatformInfo() {
        // Asks UMShareAPI for the WeChat profile. Only onComplete continues the flow; onError just
        // logs and onCancel does nothing.
        UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
                LogUtis.e("authlogin", "-------------11-----------");
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map) {
                LogUtis.e("onComplete", map.keySet().toString());
                // Saved before the request is sent so the failure branch of onResponseObject can
                // pass it on. If a key is absent, map.get returns null and the text contains
                // "null".
                mCurrentPlatId = map.get("openid") + ";;" + map.get("unionid");
                thirdLogin(map.get("openid"), map.get("unionid"));
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int action, Throwable throwable) {
                LogUtis.e("onError", "-------------11-----------" + throwable.getMessage());
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int action) {
            }
        });
    }

    private void authloginWebchat() {
        // If WeChat is already authorized, the old authorization is deleted before the profile is
        // fetched. Otherwise the profile is fetched directly.
        boolean isauth = UMShareAPI.get(this).isAuthorize(this, SHARE_MEDIA.WEIXIN);
        if (isauth) {
            LogUtis.e("authlogin", "---------------10---------");
            // An existing WeChat authorization is removed first, and profile info is fetched only
            // in onComplete. If the removal fails or is cancelled, no login request is made; a
            // failure stops the loading dialog and says so.
            UMShareAPI.get(this).deleteOauth(this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {
                }

                @Override
                public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map) {
                    getPlatformInfo();
                }

                @Override
                public void onError(SHARE_MEDIA share_media, int action, Throwable throwable) {
                    DiologManager.getInstance().stopLoginAni();
                    toast("微信授权失败，请重试");
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media, int action) {
                }
            });
        } else {
            getPlatformInfo();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches every click listener set in initWidget by view id. Ids with no case are
        // ignored.
        switch (v.getId()) {
            case R.id.ivVisible:
                setPswVisible();
                break;
            case R.id.iv_back:
                finish();
                break;

            case R.id.iv_wechat_login:
                if (AppUtils.isInstall("com.tencent.mm")) {
                    DiologManager.getInstance().showLoginDialog(this, "");
                    authloginWebchat();
                } else toast("未安装微信，无法快捷登录");
                break;
            case R.id.rl_container:
                // Tapping the background moves focus onto the container, taking it off whichever
                // text field had it.
                rlContainer.requestFocus();
                break;
            case R.id.tv_comfirm:
                login();
                break;

            case R.id.tv_forget://忘记密码
                Intent intent = new Intent(this, ForgetActivity.class);
                ClickUtils.getInstance().startActivity(this,intent);
                break;

            case R.id.tv_register://注册
                Intent intentReg = new Intent(this, RegisterActivity.class);
                // Started for a result so that onActivityResult can close this screen when
                // registration returns RESULT_OK.
                startActivityForResult(intentReg, REGISTER_DONE, null);
                break;
            case R.id.tv_verification_code://获取验证码
                // Debounces the code request using mlastClickTime. The time is updated only when a
                // tap is accepted, so ignored taps do not extend the wait.
                if ((System.currentTimeMillis() - mlastClickTime) > CLICK_INTERVAL_TIME) {
                    mlastClickTime = System.currentTimeMillis();
                    getVerifyCodeWeb();
                }
                break;
        }
    }
    /**
     * Toggled by setPswVisible: each call flips it and swaps both the icon and the password
     * masking.
     */
    private boolean isPswVisible;

    /**
     * 设置密码是否可见
     */
    private void setPswVisible() {
        isPswVisible = !isPswVisible;
        if (isPswVisible) {
            ivVisible.setImageResource(R.mipmap.icon_visible);
            etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            ivVisible.setImageResource(R.mipmap.icon_invisible);
            etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Moves the cursor to the end of the password after the transformation is swapped.
        etPassword.setSelection(etPassword.getText().toString().length());
    }

    /**
     * 通过网络获取验证码
     */
    private void getVerifyCodeWeb() {
        String phoneNum = etUsername.getText().toString();
        // An invalid phone number returns here without sending a request and without showing a
        // toast.
        if (!AppUtils.isPhoneNumber(phoneNum)) {
            return;
        }
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("phone", phoneNum);
            jObj.put("type", "2");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("info", sPost);
        LogUtis.e("info", sPost);
        // The reply arrives as GET_VERIFY. On success the timer button starts a 60 countdown; on
        // failure it is stopped and the server text is shown.
        requestUtil.postRequest("https://api.accelerator.example/index.php?m=api&c=user&a=sendCode", map, String.class, GET_VERIFY);
    }


    /**
     * 手机号登录（短信验证码或密码）
     */
    private void login() {
        // Checks run in order: pending request, network, phone format, then the field of the
        // chosen mode. The first failure returns, showing a toast in every case except the pending
        // one.
        if (!canSend) return;
        if (!AppUtils.isNetworkAvailable(this)) {
            toast("网络连接失败");
            return;
        }
        String strUser = etUsername.getText().toString();
        String strVerificationCode = etVerificationCode.getText().toString();
        String strPsd = etPassword.getText().toString();
        if (!AppUtils.isPhoneNumber(strUser)) {
            toast(R.string.error_phone_invalid);
            return;
        }

        JSONObject jObj = new JSONObject();
        // The mode comes from the SMS radio button. In SMS mode the password field is ignored, and
        // in account mode the code field is ignored.
        if (cbBySms.isChecked()) {//判断是否选择通过短信登录
            if (TextUtils.isEmpty(strVerificationCode)) {
                toast(R.string.error_verify_code_empty);
                return;
            }
            try {
                jObj.put("machine_code", AppUtils.getUUID(this));
                jObj.put("client_key", AppUtils.getRamdon(this));
                jObj.put("phone", strUser);
                jObj.put("code", strVerificationCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // checkPassword is treated as returning an empty text for an acceptable password and a
            // message otherwise; TextUtils.isEmpty also treats null as acceptable. The message is
            // shown as the toast.
            if (!TextUtils.isEmpty(AppUtils.checkPassword(strPsd))) {
                toast(AppUtils.checkPassword(strPsd));
                return;
            }
            try {
                jObj.put("machine_code", AppUtils.getUUID(this));
                jObj.put("client_key", AppUtils.getRamdon(this));
                jObj.put("phone", strUser);
                jObj.put("password", strPsd);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("info", sPost);
        LogUtis.e("info", sPost);
        requestUtil.postRequest("https://api.accelerator.example/index.php?m=api&c=user&a=login", map, String.class, UPLOGIN);

        // Set only after the post has been issued. Validation failures above return first, so they
        // leave canSend true.
        canSend = false;
        DiologManager.getInstance().showLoginDialog(this, "");
    }


    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
        // Handles replies to every request this activity sends, including the tlogin request
        // started after a successful login.
        switch (requestId) {
            case UPLOGIN:
            case WECHAT_LOGIN:
            case SENDSMSLOGIN:
                LogUtis.e("UPLOGIN", (String) beanData);
                // Re-enabled and the dialog stopped before branching, so both success and failure
                // release the confirm button.
                canSend = true;
                DiologManager.getInstance().stopLoginAni();
                if (isRequestOk) {
                    HashMap<String, Object> statMap = new HashMap<>();
                    // The channel is chosen by request id first, then by the SMS radio state at
                    // reply time. For example, a WeChat reply is logged as WeChat login even when
                    // the SMS tab is selected.
                    if (requestId == WECHAT_LOGIN) {
                        mTimerButton.setTimes(60);
                        statMap.put("login_channel", "微信登录");
                    } else if (cbBySms.isChecked()) {
                        statMap.put("login_channel", "短信登录");
                    } else {
                        statMap.put("login_channel", "账号登录");
                    }
                    StatUtils.addEvent(this, "login", statMap);
                    UserData userData = mGsonTool.parseResultJson((String) beanData, UserData.class);
                    // A sign event is added only for an SMS-code login where the server reports
                    // is_reg equal to 1.
                    if (requestId != WECHAT_LOGIN && cbBySms.isChecked() && userData.getIs_reg() == 1) {
                        HashMap<String, Object> signStatMap = new HashMap<>();
                        signStatMap.put("sign_channel", "短信验证注册");
                        StatUtils.addEvent(this, "sign", signStatMap);
                    }
                    // Success order: save the user data, start tlogin through the shared
                    // requestUtil, tell the UI the user data changed, then close this screen.
                    AppUtils.saveUserdata(this, userData);
                    LogUtis.e("UPLOGIN", "token received: " + !TextUtils.isEmpty(userData.getToken()));
                    AppUtils.tlogin(this, requestUtil);
                    MsgUtis.sendMsg2UI(getApplicationContext(), Constants.MSG_DIOLOG_USER_DATA, "");
                    finish();
                } else {
                    // On failure, a reply text containing "绑定注册" opens RegisterActivity with the
                    // stored WeChat ids; any other text is shown as a toast.
                    if (((String) beanData).contains("绑定注册")) {
                        Intent intentReg = new Intent(this, RegisterActivity.class);
                        intentReg.putExtra("wexininfo", mCurrentPlatId);
                        startActivity(intentReg);
                    } else {
                        toast((String) beanData);
                    }
                }
                break;
            case GET_VERIFY:
                LogUtis.e("GET_VERIFY", (String) beanData);
                if (isRequestOk) {
                    mTimerButton.setTimes(60);
                    toast(R.string.send_sms_code_ok_label);
                } else {
                    toast((String) beanData);
                    mTimerButton.stop();
                }
                break;
            case Constants.TLOGIN_REQUEST_ID://AppUtils.tlogin 的返回结果
                LogUtis.e("tlogin", (String) beanData);
                if (isRequestOk) {
                    // A successful tlogin reply body is stored under "sp_coupon_tip", and
                    // MSG_COUPON_TIP is then sent with "0".
                    PreferenceUtil.save(x.app(), "sp_coupon_tip", (String) beanData);
                    MsgUtis.sendMsg2UI(x.app(), Constants.MSG_COUPON_TIP, "0");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtis.e("onActivityResult", resultCode + "");
        // A successful return from registration closes this screen. Every other result is handed
        // to UMShareAPI so its WeChat authorization callbacks are delivered.
        if (requestCode == REGISTER_DONE && resultCode == RESULT_OK) {
            finish();
        } else
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases UMShareAPI here and unregisters the receiver that registerReceiver added in
        // onCreate.
        UMShareAPI.get(this).release();
        unregisterReceiver(mMsgReceive);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Clears any input message on every tab switch.
        tvTips1.setText("");
        // The selected tab gets 16sp white text with the check drawable underneath, and the other
        // gets 14sp gray text with no drawable. Account mode shows the password row and the forget
        // link; SMS mode shows the code row instead.
        if (cbByAcount.isChecked()) {//通过账号密码登录
            llVerify.setVisibility(View.GONE);
            flPassword.setVisibility(View.VISIBLE);
            tvForget.setVisibility(View.VISIBLE);
            cbByAcount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            cbByAcount.setTextColor(getResources().getColor(R.color.white));
            cbBySms.setTextColor(getResources().getColor(R.color.gray_808DA0));
            cbByAcount.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.ic_login_check));
            cbBySms.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            cbBySms.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            llVerify.setVisibility(View.VISIBLE);
            flPassword.setVisibility(View.GONE);
            tvForget.setVisibility(View.GONE);
            cbBySms.setTextColor(getResources().getColor(R.color.white));
            cbByAcount.setTextColor(getResources().getColor(R.color.gray_808DA0));
            cbBySms.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            cbBySms.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.ic_login_check));
            cbByAcount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            cbByAcount.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        }
    }

    /**
     * 注册广播
     */
    private void registerReceiver() {
        mMsgReceive = new ReceiveMessageHandler();
        // Listens only for this action. The extra "key" decides what happens.
        IntentFilter mFilter = new IntentFilter("com.rensania.action.activity");
        registerReceiver(mMsgReceive, mFilter);
    }

    /**
     * 广播接收handler
     */
    private class ReceiveMessageHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "key" defaults to 0. Only MSG_FINISH_LOGIN closes the screen; any other
            // key is ignored.
            int key = intent.getIntExtra("key", 0);
            switch (key) {
                case Constants.MSG_FINISH_LOGIN:
                    finish();
                    break;
            }
        }
    }

}
