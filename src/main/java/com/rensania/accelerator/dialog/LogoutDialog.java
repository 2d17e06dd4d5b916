/*
 * Shows a confirmation dialog for logging out. init shows the text from setContent, or a fixed
 * default, rendered as HTML. Confirm checks the network and starts the logout POST. It then at
 * once clears stored user data, calls AppUtils.stopVService, sends MSG_DIOLOG_USER_DATA to the UI
 * and closes. onResponseObject only logs the reply, so the local logout does not wait on it.
 * setWidth fixes the dialog at 275 dp.
 */
package com.rensania.accelerator.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.MsgUtis;
import com.rensania.jni.ProxyCreator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutDialog extends BaseDiologFragment implements View.OnClickListener {

    /**
     * Stays null until setContent supplies non-empty text; init fills in the default while it is
     * still null.
     */
    private String mContent;
    /**
     * Request id of the logout call, checked in onResponseObject.
     */
    private static final int LOGOUT = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.dialog_logout, container);
        init(view);
        return view;
    }

    public void setContent(String content){
        if(!TextUtils.isEmpty(content)){
            mContent = content;
        }
    }

    private void init(View view){
        TextView tvContent = view.findViewById(R.id.tv_content);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        TextView tvComfirm= view.findViewById(R.id.tv_comfirm);
        // The fixed text is shown unless setContent gave one.
        if (mContent == null) {
            mContent = "退出登录会影响加速效果是否确认退出？";
        }
        // The text is parsed as HTML, so markup given through setContent is rendered rather than
        // shown.
        tvContent.setText(Html.fromHtml(mContent == null ? "" : mContent));
        tvComfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        // Returning true for back and menu blocks the back key from cancelling, so the dialog
        // closes only through its buttons.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // back and menu keys are consumed
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else if(keyCode == KeyEvent.KEYCODE_MENU){
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void setWidth(WindowManager.LayoutParams lp) {
        // Replaces the base width with 275 dp, converted to pixels for the device density.
        lp.width = AppUtils.dp2px(mContext,275);
    }

    private void logout(){
        // Sends the user id and login token, transformed into the info field like the other
        // requests.
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("userid", AppUtils.getUserId(mContext));
            jObj.put("login_token", AppUtils.getToken(mContext));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        LogUtis.e("info",sPost);
        requestUtil.postRequest("https://api.service.example/index.php?m=api&c=user&a=logout", params, String.class, LOGOUT);
    }

    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
        if(requestId == LOGOUT ){
            LogUtis.e("LOGOUT",(String) beanData);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case  R.id.tv_comfirm:
                LogUtis.e("onClick", "======================");
                // Without a network, logout is refused and no local state is touched.
                if(!AppUtils.isNetworkAvailable(mContext)){
                    AppUtils.toast(mContext,"网络连接失败");
                    return;
                }
                // Local state is cleared right after the request starts, before any reply arrives.
                logout();
                AppUtils.toast(mContext,"已经成功退出");
                AppUtils.clearUserdata(mContext);
                AppUtils.stopVService(mContext);
                MsgUtis.sendMsg2UI( mContext,Constants.MSG_DIOLOG_USER_DATA,"");
                dismiss();
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }
}
