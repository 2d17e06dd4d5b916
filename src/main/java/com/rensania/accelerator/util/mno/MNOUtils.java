package com.rensania.accelerator.util.mno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.rensania.accelerator.activity.BaseActivity;
import com.rensania.accelerator.activity.LoginActivity;
import com.rensania.accelerator.bean.ApiUrls;
import com.rensania.accelerator.dialog.DiologManager;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.GsonTool;
import com.rensania.accelerator.util.HttpRequestUtil;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.MsgUtis;
import com.rensania.jni.ProxyCreator;
import com.valmeza.mno.MNOCallback;
import com.valmeza.mno.MNOManager;
import com.valmeza.mno.bean.MNOResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 运营商一键登录
 * mobileLogin asks the operator for a login token; a token goes out as broadcast key 64
 * (MSG_MNO_RESULT, MNOResult JSON), on which MainActivity shows the login animation and calls
 * postMobileLogin, whose reply comes back as request id 21 (MOBILE_LOGIN_REQUEST_ID). Without a
 * token the ordinary login screen opens.
 */
public class MNOUtils {

    /** Operator SDK key of the app (placeholder). */
    private static final String SECRET_KEY = "YOUR_MNO_SECRET_KEY";

    private static MNOUtils instance;

    public static synchronized MNOUtils getInstance() {
        if (instance == null) {
            instance = new MNOUtils();
        }
        return instance;
    }

    public void mobileLogin(final Context context) {
        new MNOManager(context).getPhoneNum(SECRET_KEY, null, new MNOCallback() {
            @Override
            public void onResult(MNOResult result) {
                LogUtis.e("MNOUtils", result.getCode() + " " + result.getMsg());
                if ("0".equals(result.getCode())) {
                    MsgUtis.sendMsg2UI(context, Constants.MSG_MNO_RESULT, new GsonTool().toJson(result));
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * Sends the operator token (result.data) to the backend, which answers with the UserData of
     * the number's account (request id 21 on requestUtil's listener).
     */
    public void postMobileLogin(BaseActivity activity, HttpRequestUtil requestUtil, MNOResult result) {
        if (result == null || TextUtils.isEmpty(result.getData())) {
            DiologManager.getInstance().stopLoginAni();
            return;
        }
        JSONObject jObj;
        try {
            jObj = new JSONObject(result.getData());
            jObj.put("machine_code", AppUtils.getUUID(activity));
            jObj.put("client_key", AppUtils.getRamdon(activity));
        } catch (JSONException e) {
            e.printStackTrace();
            DiologManager.getInstance().stopLoginAni();
            return;
        }
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("info", sPost);
        LogUtis.e("info", sPost);
        requestUtil.postRequest(ApiUrls.GET_MOBILE, params, String.class, Constants.MOBILE_LOGIN_REQUEST_ID);
    }
}
