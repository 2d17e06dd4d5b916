/*
 * Wraps the PhoneNumberAuthHelper SDK for one-tap login, local number verification and an
 * environment report. Each flow fetches the helper again with a new TokenResultListener, sets the
 * secret key and starts an environment check. The check result comes back through that same
 * listener, which then asks for a login or verify token. The final token or error is turned into
 * an MNOResult with a string status and passed to the MNOCallback. The static checkBoxIsChecked
 * holds the privacy checkbox state, set from the UI config and from click events.
 */
package com.valmeza.mno;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valmeza.mno.bean.MNOBizContent;
import com.valmeza.mno.bean.MNOResult;
import com.valmeza.mno.utils.CommUtil;
import com.valmeza.mno.utils.MyLog;
import com.valmeza.mno.utils.StringUtil;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

import java.util.HashMap;

/**
 * 运营商-一键登录管理类
 */
public class MNOManager {

    private Context mContext;
    /**
     * Reassigned by getPhoneNum and verifyPhoneNum. The anonymous listeners read this field, so
     * they act on whichever helper was assigned last.
     */
    PhoneNumberAuthHelper phoneNumberAuthHelper;

    /**
     * 复选框状态
     */
    public static boolean checkBoxIsChecked = false;

    public MNOManager(Context context) {
        mContext = context;
        // The constructor's listener ignores every result, so the helper returned by
        // getPhoneNumberAuthHelper only reports results once a flow installs its own listener.
        phoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(mContext, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String ret) {
            }

            @Override
            public void onTokenFailed(String ret) {
            }
        });
    }

    /**
     * 获取sdk对象
     * @return phoneNumberAuthHelper
     */
    public PhoneNumberAuthHelper getPhoneNumberAuthHelper(){
        return phoneNumberAuthHelper;
    }

    /**
     * 一键登录，获取本机号码
     * @param secretKey
     * @param authUIConfig
     * @param mnoCallback
     */
    public void getPhoneNum(String secretKey, AuthUIConfig authUIConfig, final MNOCallback mnoCallback){
        MyLog.info("一键登录");
        // Reset at the start of each login so a state recorded on an earlier page does not carry
        // over.
        checkBoxIsChecked = false;
        phoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(mContext, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String ret) {
                MyLog.info("一键登录回调：" + ret);
                TokenRet tokenRet = JSON.parseObject(ret, TokenRet.class);
                // The first success event is the environment check. On 600024, which the log
                // treats as "supported", the code preloads the page, applies the UI config and
                // requests the login token with a 5000 ms timeout. The token result then re-enters
                // this same method with another code.
                if ("600024".equals(tokenRet.getCode())) {
                    MyLog.info("当前环境支持一键登录");
                    phoneNumberAuthHelper.accelerateLoginPage(3 * 1000, new PreLoginResultListener() {
                        @Override
                        public void onTokenSuccess(String vendor) {
                            MyLog.debug(">>>>>>>" + vendor);
                        }

                        @Override
                        public void onTokenFailed(String vendor, String ret) {
                        }
                    });
                    if (authUIConfig != null) {
                        phoneNumberAuthHelper.setAuthUIConfig(authUIConfig);
                        // Seeds the checkbox state from the config's initial privacy state; click
                        // events later overwrite it.
                        checkBoxIsChecked = authUIConfig.isPrivacyState();
                    }

                    phoneNumberAuthHelper.getLoginToken(mContext, 5 * 1000);
                } else if ("600001".equals(tokenRet.getCode())) {
                    // Only logged; no callback is made here, so the caller hears nothing until the
                    // token arrives.
                    MyLog.info("授权页唤起成功");
                } else {
                    // Any other success code is treated as the token result. The result has status
                    // "0" and a body built from the token with no phone number. The page is closed
                    // after the callback runs.
                    MNOBizContent bizContent = CommUtil.getData(mContext, tokenRet.getToken(), null);
                    MNOResult mnoResult = new MNOResult("0", tokenRet.getMsg(), bizContent.toJson());
                    // 回调
                    mnoCallback.onResult(mnoResult);
                    phoneNumberAuthHelper.hideLoginLoading();
                    phoneNumberAuthHelper.quitLoginPage();
                }
            }

            @Override
            public void onTokenFailed(String ret) {
                MyLog.error("一键登录回调：" + ret);
                TokenRet tokenRet = JSON.parseObject(ret, TokenRet.class);
                // Failures map to status codes: 700000 gives "2", 700001 gives "3", 600017 gives
                // "1" with a fixed key-error message, and 600008, 600007, 600004, 600009 and
                // 600021 give "5". For example, a failure with code 600008 yields "5" with the SDK
                // message and leaves the page open.
                MNOResult mnoResult;
                if ("700000".equals(tokenRet.getCode())) {
                    mnoResult = new MNOResult("2", tokenRet.getMsg(), null);

                } else if ("700001".equals(tokenRet.getCode())) {
                    mnoResult = new MNOResult("3",tokenRet.getMsg(), null);
                } else if ("600017".equals(tokenRet.getCode())) {
                    mnoResult = new MNOResult("1", "SDK密钥异常，请联系示例公司获取正确的密钥", null);
                } else if ("600017".equals(tokenRet.getCode())) {
                    mnoResult = new MNOResult("4", tokenRet.getMsg(), null);
                } else if ("600008".equals(tokenRet.getCode()) || "600007".equals(tokenRet.getCode())
                        || "600004".equals(tokenRet.getCode()) || "600009".equals(tokenRet.getCode())
                        || "600021".equals(tokenRet.getCode())) {
                    mnoResult = new MNOResult("5", tokenRet.getMsg(), null);
                } else {
                    // 获取本机号码信息失败
                    phoneNumberAuthHelper.hideLoginLoading();
                    // Only the fallback branch closes the login page; the mapped codes above leave
                    // it as it is.
                    phoneNumberAuthHelper.quitLoginPage();
                    mnoResult = new MNOResult("1", tokenRet.getMsg(), null);
                }
                // 回调
                mnoCallback.onResult(mnoResult);
            }
        });
        // The key is set before the environment check starts, because that check is what triggers
        // the listener above.
        phoneNumberAuthHelper.setAuthSDKInfo(secretKey);
        // 一键登录环境检查
        phoneNumberAuthHelper.checkEnvAvailable(2);
        // Event 700003 carries the checkbox's new state in an "isChecked" JSON field. A blank
        // payload leaves the previous state unchanged.
        phoneNumberAuthHelper.setUIClickListener(new AuthUIControlClickListener() {
            @Override
            public void onClick(String code, Context context, String jsonStr) {

                // 记录复选框的勾选状态
                if (code.compareToIgnoreCase("700003") == 0) {
                    if (!StringUtil.isBlank(jsonStr)) {
                        checkBoxIsChecked = (Boolean) JSONObject.parseObject(jsonStr).get("isChecked");
                    }
                }
            }
        });
    }

    /**
     * 本机号码校验
     * @param phoneNumber
     * @param secretKey
     * @param mnoCallback
     */
    public void verifyPhoneNum(final String phoneNumber, String secretKey, final MNOCallback mnoCallback){
        MyLog.info("本地号码认证");
        phoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(mContext, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String ret) {
                MyLog.info("号码认证回调：" + ret);
                TokenRet tokenRet = JSON.parseObject(ret, TokenRet.class);
                if ("600024".equals(tokenRet.getCode())) {
                    MyLog.info("当前环境支持号码认证");
                    // After a supported check, this preloads verification and then requests the
                    // verify token with a 5000 ms timeout.
                    phoneNumberAuthHelper.accelerateVerify(3 * 1000, null);

                    phoneNumberAuthHelper.getVerifyToken(5 * 1000); // 获取verifyToken
                } else {
                    // Unlike login, the body includes the caller's phoneNumber. There is no page
                    // to close here.
                    MNOBizContent bizContent = CommUtil.getData(mContext, tokenRet.getToken(), phoneNumber);
                    MNOResult mnoResult = new MNOResult("0", tokenRet.getMsg(), bizContent.toJson());
                    // 回调
                    mnoCallback.onResult(mnoResult);
                }
            }

            @Override
            public void onTokenFailed(String ret) {
                MyLog.error("号码认证回调：" + ret);
                TokenRet tokenRet = JSON.parseObject(ret, TokenRet.class);
                // Same mapping as the login failures, minus the 7000xx codes; anything unlisted
                // gives "1".
                MNOResult mnoResult;
                if ("600017".equals(tokenRet.getCode())) {
                    mnoResult = new MNOResult("1", "SDK密钥异常，请联系示例公司获取正确的密钥", null);
                } else if ("600017".equals(tokenRet.getCode())) {
                    mnoResult = new MNOResult("4", tokenRet.getMsg(), null);
                } else if ("600008".equals(tokenRet.getCode()) || "600007".equals(tokenRet.getCode())
                        || "600004".equals(tokenRet.getCode()) || "600009".equals(tokenRet.getCode())
                        || "600021".equals(tokenRet.getCode())) {
                    mnoResult = new MNOResult("5", tokenRet.getMsg(), null);
                } else {
                    mnoResult = new MNOResult("1", tokenRet.getMsg(), null);
                }
                // 回调
                mnoCallback.onResult(mnoResult);
            }
        });
        // As in getPhoneNum, the key is set before checkEnvAvailable starts the flow.
        phoneNumberAuthHelper.setAuthSDKInfo(secretKey);
        // 效验
        phoneNumberAuthHelper.checkEnvAvailable(1);
    }

    /**
     * 运行环境检查
     * @return
     */
    public  HashMap<String,String> checkEnv(){
        HashMap<String,String> params = new HashMap<>();

        // A local helper fetched with a null listener; it shadows the field, and only its carrier
        // name is read.
        PhoneNumberAuthHelper phoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(mContext, null);
        // The "Version" entry is a fixed string, not queried from the SDK.
        params.put("Version","2.11.1");

        params.put("CellularData","2.11.1");
        String carrierName = phoneNumberAuthHelper.getCurrentCarrierName();
        // Only CMCC, CTCC and CUCC map to a carrier name. Any other value leaves "CarrierName" out
        // of the map.
        switch (carrierName) {
            case "CMCC":
                params.put("CarrierName","中国移动");
                break;
            case "CTCC":
                params.put("CarrierName","中国电信");
                break;
            case "CUCC":
                params.put("CarrierName","中国联通");
                break;
        }
        return params;
    }

}
