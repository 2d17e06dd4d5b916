/*
 * Drives a password-reset screen built on the registration layout: the user enters a phone number,
 * asks for an SMS code, then submits a new password typed twice. Both requests put their fields in
 * a JSON object, pass its text through ProxyCreator's encOrDecPostData with true, and post the
 * result as the single "info" parameter through the inherited requestUtil. Replies arrive in
 * onResponseObject, where the request id given at posting (GET_VERIFY or RESET_PASSWORD) picks the
 * handling. The canSend flag and the last-click timestamp keep both buttons from firing repeated
 * requests.
 */
package com.rensania.accelerator.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.views.TimerButton;
import com.rensania.jni.ProxyCreator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetActivity extends BaseWithAccDiologActivity implements View.OnClickListener {

    /**
     * Minimum gap in milliseconds between two accepted taps on the code button.
     */
    private static final int CLICK_INTERVAL_TIME = 1500;
    /**
     * Request ids passed to postRequest and matched again in onResponseObject, so each must stay
     * distinct.
     */
    private static final int RESET_PASSWORD = 0;
    private static final int GET_VERIFY = 1;
    private EditText etPhone;
    private LinearLayout llContainer;
    private EditText etPassword;
    private ImageView ivVisible,ivVisibleComfirm;
    private EditText etVerificationCode;
    private EditText etPasswordComfirm;
    /**
     * Both visibility flags start false, so the first tap on an eye icon reveals its field.
     */
    private boolean isPswVisible ;
    private boolean isPswVisibleComfirm ;
    private TimerButton mTimerButton;
    private long mlastClickTime;
    /**
     * Stays false from the moment a reset request is posted until its reply arrives, blocking a
     * second submission meanwhile.
     */
    private boolean canSend=true;
    private TextView tvTips1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the registration layout; initWidget hides the agreement row and changes the title
        // and button text so it fits this flow.
        setContentView(R.layout.activity_register);
        initWidget();
    }

    private void initWidget() {
        tvTips1 = findViewById(R.id.tv_tips1);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("找回密码");
        findViewById(R.id.ll_agreement).setVisibility(View.GONE);
        TextView tvComfirm = findViewById(R.id.tv_comfirm);
        tvComfirm.setText("修改");
        llContainer = findViewById(R.id.ll_container);
        etPhone = findViewById(R.id.et_phone);
        etPassword = findViewById(R.id.et_password);
        etPasswordComfirm = findViewById(R.id.et_comfirm_password);
        ivVisible = findViewById(R.id.ivVisible);
        ivVisibleComfirm = findViewById(R.id.ivVisibleComfirm);
        etVerificationCode= findViewById(R.id.et_verify_code);
        mTimerButton = findViewById(R.id.tv_verification_code);
        mTimerButton.setOnClickListener(this);
        llContainer.setOnClickListener(this);
        tvComfirm.setOnClickListener(this);
        tvComfirm.setOnClickListener(this);
        ivVisible.setOnClickListener(this);
        ivVisibleComfirm.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        // Configures the code button before the filters below receive it.
        mTimerButton.setType(2);
        mTimerButton.setTextColor(getResources().getColor(R.color.light_gray));
        // Each field gets an input filter that reports problems in tvTips1; the phone filter also
        // receives the timer button.
        AppUtils.setVerifyFilter(etVerificationCode, tvTips1);
        AppUtils.setUserFilter(this, etPhone, tvTips1, mTimerButton);
        AppUtils.setPswFilter(etPassword, tvTips1);
        AppUtils.setPswFilter(etPasswordComfirm, tvTips1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivVisible :
                setPswVisible(false);
                break;
            case R.id.ivVisibleComfirm :
                setPswVisible(true);
                break;
            case R.id.iv_back :
                finish();
                break;
            case R.id.ll_container :
                llContainer.requestFocus();
                break;
            case R.id.tv_comfirm :
                resetPassword();
                break;
            case R.id.tv_verification_code :
                // On the first tap mlastClickTime is 0, so the gap is large and the tap passes.
                // After an accepted tap at 10000 ms, a tap at 11000 ms (gap 1000) is ignored and
                // one at 11600 ms (gap 1600) sends a request.
                if (System.currentTimeMillis() - mlastClickTime > CLICK_INTERVAL_TIME) {
                    mlastClickTime = System.currentTimeMillis();
                    getVerifyCodeWeb();
                }
                break;
        }
    }

    /**
     * Toggles one of the two password fields, with true selecting the confirm field, by flipping
     * its flag and swapping both the eye icon and the transformation method.
     */
    private void setPswVisible(boolean isComfirm) {
        if(isComfirm){
            isPswVisibleComfirm =!isPswVisibleComfirm;
            if(isPswVisibleComfirm){
                ivVisibleComfirm.setImageResource(R.mipmap.icon_visible);
                etPasswordComfirm.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }else{//密码不可见
                ivVisibleComfirm.setImageResource(R.mipmap.icon_invisible);
                etPasswordComfirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            // Puts the cursor back after the last character once the transformation has changed.
            etPasswordComfirm.setSelection(etPasswordComfirm.getText().toString().length());
        }else{
            isPswVisible =!isPswVisible;
            if(isPswVisible){
                ivVisible.setImageResource(R.mipmap.icon_visible);
                etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }else{//密码不可见
                ivVisible.setImageResource(R.mipmap.icon_invisible);
                etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            etPassword.setSelection(etPassword.getText().toString().length());
        }
    }

    /**
     * Returns quietly on an invalid phone number, leaving any feedback to the phone filter, and
     * shows a toast only when there is no network.
     */
    private void getVerifyCodeWeb() {
        String phoneNum = etPhone.getText().toString();
        if (!AppUtils.isPhoneNumber(phoneNum)) {
            return;
        }
        if (!AppUtils.isNetworkAvailable(this)) {
            toast("网络连接失败");
            return;
        }
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("phone", phoneNum);
            jObj.put("type", "3");
        } catch (JSONException e) {
            // A JSON error is only printed, and the request is still sent with whatever fields
            // were added.
            e.printStackTrace();
        }
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        LogUtis.e("info",sPost);
        requestUtil.postRequest("https://api.speedup.example/index.php?m=api&c=user&a=sendCode", params, String.class, GET_VERIFY);
    }

    private void resetPassword(){
        // Ignores taps while an earlier reset is still waiting for its reply.
        if(!canSend) return;
        if (!AppUtils.isNetworkAvailable(this)) {
            toast("网络连接失败");
            return;
        }
        String strUser = etPhone.getText().toString();
        String strVerificationCode = etVerificationCode.getText().toString();
        String strPsd = etPassword.getText().toString();
        // Checks run in order and stop at the first failure: phone format, non-empty code,
        // password rules, then the two passwords matching.
        if (!AppUtils.isPhoneNumber(strUser)) {
            toast(R.string.error_phone_invalid);
            return;
        }
        if (TextUtils.isEmpty(strVerificationCode)) {
            toast(R.string.error_verify_code_empty);
            return;
        }
        // checkPassword returns an empty text for a valid password and a message otherwise; that
        // same message is shown in the toast.
        if (!TextUtils.isEmpty(AppUtils.checkPassword(strPsd))) {
            toast(AppUtils.checkPassword(strPsd));
            return;
        }
        if (!strPsd.equals(etPasswordComfirm.getText().toString())) {
            toast(R.string.error_password_not_same);
            return;
        }
        JSONObject  jObj = new JSONObject();
        try {
            jObj.put("phone", strUser);
            jObj.put("code", strVerificationCode);
            jObj.put("password", strPsd);
            // check_passwords is filled with the same password, since the two fields were already
            // shown to match.
            jObj.put("check_passwords", strPsd);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        requestUtil.postRequest("https://api.speedup.example/index.php?m=api&c=user&a=forgotpass", params, String.class, RESET_PASSWORD);
        // Set only after the post is made, so failed validation never locks the button.
        canSend=false;
    }
    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
        switch (requestId) {
            case RESET_PASSWORD:
                // beanData is cast to String in every branch, because both requests were posted
                // with String.class.
                LogUtis.e("REGISTER", (String) beanData);
                // Cleared before looking at the result, so a failed reset can be tried again.
                canSend=true;
                if (isRequestOk) {
                    toast("密码重置成功");
                    finish();
                } else {
                    // On failure the reply text itself is shown to the user.
                    toast((String) beanData);
                }
                break;
            case GET_VERIFY:
                LogUtis.e("GET_VERIFY", (String) beanData);
                if (isRequestOk) {
                    // Hands the timer button 60 only after the server accepts the request.
                    mTimerButton.setTimes(60L);
                    toast(R.string.send_sms_code_ok_label);
                } else {
                    toast((String) beanData);
                    // On failure the timer button is stopped so the user can ask for a new code.
                    mTimerButton.stop();
                }
                break;
            default:
                break;
        }
    }
}
