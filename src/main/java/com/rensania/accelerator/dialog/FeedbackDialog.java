/*
 * Shows a dialog that collects a game name and the etQQ field and submits both, with the user id
 * and phone, as an apply request. feedback checks the two fields and builds JSON. It passes that
 * through ProxyCreator into the info form field and posts with request id POST_DATA.
 * onResponseObject toasts the outcome and closes the dialog on success. The two methods share
 * canSend, which allows one request in flight. Back and menu keys are consumed, so the user leaves
 * through the close icon or a successful submit.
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

public class FeedbackDialog extends BaseDiologFragment implements View.OnClickListener {

    private EditText etGame;
    private EditText etQQ;
    /**
     * Request id checked in onResponseObject to recognise this dialog's reply.
     */
    private static final int POST_DATA = 0;
    /**
     * Guards against double submission: cleared when a request is posted and set again when its
     * reply arrives.
     */
    private boolean canSend = true;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.dialog_feedback, container);
        init(view);
        return view;
    }

    private void init(View view){
        etGame = view.findViewById(R.id.et_game);
        etQQ = view.findViewById(R.id.et_qq);
        TextView tvComfirm= view.findViewById(R.id.tv_comfirm);
        tvComfirm.setOnClickListener(this);
        view.findViewById(R.id.iv_close).setOnClickListener(this);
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

    private void feedback(){

        if(!canSend){
            return;
        }

        // Unlike the code dialogs, these values are not trimmed, so input made only of spaces
        // passes the emptiness checks and is sent as is.
        String strGame = etGame.getText().toString();
        String strQQ = etQQ.getText().toString();

        // The game name is checked first, so when both fields are empty only the game-name toast
        // appears.
        if(TextUtils.isEmpty(strGame)){
            AppUtils.toast(mContext,"游戏名不能为空");
            return;
        }

        if(TextUtils.isEmpty(strQQ)){
            AppUtils.toast(mContext,"QQ号不能为空");
            return;
        }

        JSONObject jObj = new JSONObject();
        try {
            jObj.put("userid", AppUtils.getUserId(mContext));
            jObj.put("phone", AppUtils.getPhone(mContext));
            jObj.put("gname", strGame);
            jObj.put("qq", strQQ);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON text is transformed by the native proxy with true and sent as the single form
        // field info.
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        LogUtis.e("info",sPost);
        requestUtil.postRequest("https://api.service.example/index.php?m=api&c=appant&a=apply", params, String.class, POST_DATA);
        // Set after posting, so further taps are ignored until the reply.
        canSend = false;
    }

    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
        if(requestId == POST_DATA ){
            // beanData is cast to String before the success check, so the log expects a string
            // body in both outcomes.
            LogUtis.e("POST_DATA",(String) beanData);
            // Re-enabled before branching, so either outcome allows another submit.
            canSend = true;
            if(isRequestOk){
                AppUtils.toast(mContext,"提交成功");
                dismiss();
            } else{
                AppUtils.toast(mContext,(String)beanData);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: confirm submits, and the close icon dismisses.
        switch (v.getId()){
            case  R.id.tv_comfirm:
                feedback();
                break;
            case R.id.iv_close:
                dismiss();
                break;
            default:
                break;
        }
    }
}
