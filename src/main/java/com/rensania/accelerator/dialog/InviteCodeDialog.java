/*
 * Shows a dialog that takes an invite code and submits it with the user id. submitInviteCode trims
 * and checks the input, builds JSON and passes it through ProxyCreator into the info form field.
 * It then posts with request id UPLOAD_INVITE_CODE. onResponseObject re-enables sending, toasts
 * the result and closes on success. The canSend flag, shared by these two methods, keeps one
 * request in flight. Back and menu keys are consumed, so the close icon or a successful submit
 * ends the dialog from the user's side.
 */
package com.rensania.accelerator.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.jni.ProxyCreator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteCodeDialog extends BaseDiologFragment implements View.OnClickListener {

    private EditText etCode;
    /**
     * Request id compared in onResponseObject to recognise the reply.
     */
    private static final int UPLOAD_INVITE_CODE = 0;
    /**
     * Cleared when the code is posted and restored on the reply, so double taps send once.
     */
    private boolean canSend = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.dialog_invite_code, container);
        init(view);
        return view;
    }

    private void init(View view){
        etCode = view.findViewById(R.id.etCode);
        TextView tvComfirm= view.findViewById(R.id.tv_comfirm);
        tvComfirm.setOnClickListener(this);
        view.findViewById(R.id.ivClose).setOnClickListener(this);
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
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Empties the field so that a reused instance starts blank.
        etCode.setText("");
    }

    private void submitInviteCode(){
        if(!canSend){
            return;
        }
        // Trimmed, so input made only of spaces gives the toast and sends nothing.
        String code = etCode.getText().toString().trim();
        if(TextUtils.isEmpty(code)){
            AppUtils.toast(mContext,"请输入邀请码");
            return;
        }
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("invite_code", code);
            jObj.put("userid", AppUtils.getUserId(mContext));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtis.e("UPLOAD_INVITE_CODE",jObj.toString());
        // The JSON text is transformed by the native proxy with true; the result is the only form
        // field, info.
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(),true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        requestUtil.postRequest("https://api.service.example/index.php?m=api&c=user&a=invitecode", params, String.class, UPLOAD_INVITE_CODE);
        canSend = false;
    }

    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
        if(requestId == UPLOAD_INVITE_CODE){
            // Restored on any reply, so a failed attempt can be retried.
            canSend = true;
            LogUtis.e("UPLOAD_INVITE_CODE",isRequestOk + "//" + beanData);
            if(isRequestOk){
                AppUtils.toast(mContext,"邀请码填写成功");
                dismiss();
            } else{
                // On failure, beanData is cast to String and shown as the message.
                AppUtils.toast(mContext,(String)beanData);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: confirm submits, and the ivClose icon dismisses.
        switch (v.getId()){
            case  R.id.tv_comfirm:
                submitInviteCode();
                break;
            case R.id.ivClose:
                dismiss();
                break;
            default:
                break;
        }
    }
}
