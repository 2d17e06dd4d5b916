/*
 * Registers a new account, or binds one when the screen is opened with a "wexininfo" extra, using
 * a phone number, an SMS code and a password. The extra decides the mode throughout: an empty one
 * means registration, while a non-empty one changes the title and button text, sends type "4"
 * instead of "1" when asking for a code, adds openid and unionid to the register body and tags the
 * stat event differently. Both requests build a JSON body, pass it through the proxy interface's
 * encOrDecPostData and post it under the "info" form field. Replies come back by request id to
 * onResponseObject, which also handles the tlogin call made after a successful registration.
 */
package com.rensania.accelerator.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.bean.UserData;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.MsgUtis;
import com.rensania.accelerator.util.PreferenceUtil;
import com.rensania.accelerator.util.StatUtils;
import com.rensania.accelerator.views.TimerButton;
import com.rensania.jni.ProxyCreator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request ids for the two posts; the tlogin reply arrives with Constants.TLOGIN_REQUEST_ID
     * instead.
     */
    private static final int REGISTER = 0;
    private static final int GET_VERIFY = 1;

    /**
     * Minimum gap in milliseconds between two accepted taps on the code button.
     */
    private static final int CLICK_INTERVAL_TIME = 1500;

    private LinearLayout llContainer;
    private EditText etPhone, etPassword, etPasswordComfirm, etVerificationCode;
    private TimerButton mTimerButton;
    private TextView tvTips1;
    private Context context;
    private boolean isPswVisible, isPswVisibleComfirm;
    private ImageView ivVisible, ivVisibleComfirm;
    /**
     * Time of the last accepted code-button tap; its starting value of 0 lets the first tap
     * through.
     */
    private long mlastClickTime;
    private CheckBox cbRegister;
    private String wexinInfo;
    /**
     * Cleared when a register post goes out and set again when its reply arrives, so taps on
     * confirm in between send nothing more.
     */
    private boolean canSend = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // A null or empty value means plain registration; otherwise the value holds the ids used
        // for binding.
        wexinInfo = getIntent().getStringExtra("wexininfo");

        setContentView(R.layout.activity_register);

        initWidget();
    }

    private void initWidget() {
        TextView tvComfirm = findViewById(R.id.tv_comfirm);

        if (TextUtils.isEmpty(wexinInfo)) {
            ((TextView) findViewById(R.id.tv_title)).setText("账号注册");
        } else {
            ((TextView) findViewById(R.id.tv_title)).setText("账号绑定");

            tvComfirm.setText("绑定");
        }

        tvTips1 = findViewById(R.id.tv_tips1);
        etPhone = findViewById(R.id.et_phone);
        llContainer = findViewById(R.id.ll_container);

        etPassword = findViewById(R.id.et_password);
        etPasswordComfirm = findViewById(R.id.et_comfirm_password);
        ivVisible = findViewById(R.id.ivVisible);
        ivVisibleComfirm = findViewById(R.id.ivVisibleComfirm);
        etVerificationCode = findViewById(R.id.et_verify_code);
        mTimerButton = findViewById(R.id.tv_verification_code);
        cbRegister = findViewById(R.id.cb_register);

        TextView tvToAgreement = findViewById(R.id.tv_to_agreement);

        tvToAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        llContainer.setOnClickListener(this);
        mTimerButton.setOnClickListener(this);
        tvToAgreement.setOnClickListener(this);
        ivVisible.setOnClickListener(this);
        ivVisibleComfirm.setOnClickListener(this);
        findViewById(R.id.tv_to_agreement).setOnClickListener(this);
        tvComfirm.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);

        mTimerButton.setType(2);
        mTimerButton.setTextColor(getResources().getColor(R.color.light_gray));

        AppUtils.setVerifyFilter(etVerificationCode, tvTips1);
        AppUtils.setUserFilter(this, etPhone, tvTips1, mTimerButton);
        AppUtils.setPswFilter(etPassword, tvTips1);
        AppUtils.setPswFilter(etPasswordComfirm, tvTips1);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ll_container: {
                // Tapping outside the fields moves focus to the container, taking it away from
                // whichever field held it.
                llContainer.requestFocus();
                break;
            }
            case R.id.iv_back: {
                finish();
                break;
            }
            case R.id.ivVisible: {
                setPswVisible(false);
                break;
            }
            case R.id.ivVisibleComfirm: {
                setPswVisible(true);
                break;
            }
            case R.id.tv_comfirm: {
                register();
                break;
            }
            case R.id.tv_verification_code: {
                // A tap counts only if more than 1500 ms have passed since the last accepted tap.
                // For example, after an accepted tap, a tap 1000 ms later is ignored and one 1600
                // ms later sends a request.
                if (System.currentTimeMillis() - mlastClickTime > CLICK_INTERVAL_TIME) {
                    mlastClickTime = System.currentTimeMillis();

                    getVerifyCodeWeb();
                }
                break;
            }
            case R.id.tv_to_agreement: {
                Intent intent = new Intent(this, LoadWebPageInnerActivity.class);

                intent.putExtra("url", "https://www.service.example/moblie/app/protocol.html");

                ClickUtils.getInstance().startActivity(this, intent);

                break;
            }
        }
    }

    /**
     * Toggles one of the two password fields between plain and masked text; true picks the
     * confirmation field. Each field keeps its own flag, and its icon is swapped to match the new
     * state.
     */
    private void setPswVisible(boolean isComfirm) {

        if (isComfirm) {
            isPswVisibleComfirm = !isPswVisibleComfirm;

            if (isPswVisibleComfirm) {
                ivVisibleComfirm.setImageResource(R.mipmap.icon_visible);

                etPasswordComfirm.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                ivVisibleComfirm.setImageResource(R.mipmap.icon_invisible);

                etPasswordComfirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            // Changing the transformation method can move the cursor, so it is put back at the end
            // of the text.
            etPasswordComfirm.setSelection(etPasswordComfirm.getText().toString().length());
        } else {
            isPswVisible = !isPswVisible;

            if (isPswVisible) {
                ivVisible.setImageResource(R.mipmap.icon_visible);

                etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                ivVisible.setImageResource(R.mipmap.icon_invisible);

                etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            etPassword.setSelection(etPassword.getText().toString().length());
        }
    }

    private void getVerifyCodeWeb() {
        String phoneNum = etPhone.getText().toString();

        // An invalid number returns without a message here; register shows the error toast for the
        // same check.
        if (!AppUtils.isPhoneNumber(phoneNum)) {
            return;
        }

        if (!AppUtils.isNetworkAvailable(context)) {
            toast("网络连接失败");

            return;
        }

        JSONObject jObj = new JSONObject();

        try {
            jObj.put("phone", phoneNum);
            // "1" asks for a registration code and "4" for a binding code, based on the same
            // wexinInfo test that picks the title.
            jObj.put("type", TextUtils.isEmpty(wexinInfo) ? "1" : "4");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();

        params.put("info", sPost);

        LogUtis.e("info", sPost);


        requestUtil.postRequest("https://api.service.example/index.php?m=api&c=user&a=sendCode", params, String.class, GET_VERIFY);
    }

    private void register() {

        // Stops a second post while the previous one is still waiting for its reply.
        if (!canSend)
            return;

        // Checks run in this order, and the first failure shows a toast and returns: agreement
        // box, network, phone number, non-empty code, password rules, matching confirmation.
        if (!cbRegister.isChecked()) {
            toast("请阅读并同意《用户协议》");

            return;
        }

        if (!AppUtils.isNetworkAvailable(context)) {
            toast("网络连接失败");

            return;
        }
        String strUser = etPhone.getText().toString();
        String strVerificationCode = etVerificationCode.getText().toString();
        String strPsd = etPassword.getText().toString();

        if (!AppUtils.isPhoneNumber(strUser)) {
            toast(R.string.error_phone_invalid);

            return;
        }

        if (TextUtils.isEmpty(strVerificationCode)) {
            toast(R.string.error_verify_code_empty);

            return;
        }

        // checkPassword returns an empty value for an acceptable password and a message otherwise;
        // that message becomes the toast.
        if (!TextUtils.isEmpty(AppUtils.checkPassword(strPsd))) {
            toast(AppUtils.checkPassword(strPsd));

            return;
        }

        if (!strPsd.equals(etPasswordComfirm.getText().toString())) {
            toast(R.string.error_password_not_same);

            return;
        }

        JSONObject jObj = new JSONObject();

        try {
            jObj.put("phone", strUser);
            jObj.put("machine_code", AppUtils.getUUID(this));
            jObj.put("client_key", AppUtils.getRamdon(this));
            jObj.put("code", strVerificationCode);
            jObj.put("password", strPsd);
            // check_passwords carries the same value as password, because the confirmation field
            // has already been checked to match.
            jObj.put("check_passwords", strPsd);

            if (!TextUtils.isEmpty(wexinInfo)) {
                // The extra must hold two parts separated by ";;", e.g. "a;;b" gives openid "a"
                // and unionid "b". Only JSONException is caught around this block.
                String[] info = wexinInfo.split(";;");
                jObj.put("openid", info[0]);
                jObj.put("unionid", info[1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();

        params.put("info", sPost);

        requestUtil.postRequest("https://api.service.example/index.php?m=api&c=user&a=reg", params, String.class, REGISTER);

        // Cleared only after the request is handed off, so any early return above leaves canSend
        // true.
        canSend = false;
    }

    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
        switch (requestId) {
            case REGISTER: {
                LogUtis.e("REGISTER", (String) beanData);

                // Reset on success and failure alike, so the user can try again after an error.
                canSend = true;

                if (isRequestOk) {
                    HashMap<String, Object> statMap = new HashMap<>();

                    if (TextUtils.isEmpty(wexinInfo)) {
                        toast("注册成功");
                        statMap.put("sign_channel", "账号注册");
                    } else {
                        toast("绑定成功");
                        statMap.put("sign_channel", "微信绑定注册");
                    }

                    StatUtils.addEvent(context, "sign", statMap);

                    // On success the reply body is parsed as user data and stored before tlogin
                    // runs; then the two UI messages go out and the screen closes.
                    UserData userData = mGsonTool.parseResultJson((String) beanData, UserData.class);

                    AppUtils.saveUserdata(context, userData);

                    AppUtils.tlogin(this, requestUtil, 1);

                    MsgUtis.sendMsg2UI(this, Constants.MSG_FINISH_LOGIN, "");
                    MsgUtis.sendMsg2UI(getApplicationContext(), Constants.MSG_DIOLOG_USER_DATA, "");
                    finish();
                } else {
                    // On failure the body holds the error text, which is shown as is.
                    toast((String) beanData);
                }

                break;
            }
            case GET_VERIFY: {
                LogUtis.e("GET_VERIFY", (String) beanData);

                if (isRequestOk) {
                    // The countdown starts only after the server accepts the code request; a
                    // rejected request shows the server's text and stops the button instead.
                    mTimerButton.setTimes(60);
                    toast(R.string.send_sms_code_ok_label);
                } else {
                    toast((String) beanData);
                    mTimerButton.stop();
                }
                break;
            }

            // Reply to the AppUtils.tlogin call made after a successful registration; a successful
            // body is kept in preferences for the coupon tip.
            case Constants.TLOGIN_REQUEST_ID: {

                LogUtis.e("tlogin", (String) beanData);

                if (isRequestOk) {
                    PreferenceUtil.save(x.app(), "sp_coupon_tip", (String) beanData);
                    MsgUtis.sendMsg2UI(x.app(), Constants.MSG_COUPON_TIP, "0");
                }

                break;
            }
        }
    }
}
