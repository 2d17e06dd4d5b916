/*
 * Shows a dialog that takes a redemption code, posts it with the user's id and phone to the
 * server, and on success refreshes the stored VIP time and notifies an optional listener. A click
 * on the confirm view runs exchangeVip. It builds a JSON body, passes it through ProxyCreator's
 * encOrDecPostData into a single info form field, and posts it with request id GET_EXCHANGE_VIP.
 * The reply comes back through onResponseObject. Both methods share the canSend flag, so only one
 * request is in flight at a time. Back and menu keys are swallowed, so inside the dialog the user
 * leaves through the close icon or a successful exchange.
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
import com.rensania.accelerator.bean.UserData;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.jni.ProxyCreator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeVipDialog extends BaseDiologFragment implements View.OnClickListener {

    private EditText etCode;
    /**
     * Request id that onResponseObject compares against to pick out this dialog's reply.
     */
    private static final int GET_EXCHANGE_VIP = 0;
    /**
     * Cleared when a request is posted and set again when its reply arrives; while false, further
     * confirm taps do nothing.
     */
    private boolean canSend = true;
    /**
     * Optional; when null, success is shown only as a toast and dismissal.
     */
    private ExchangeListener exchangeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requested before the view is inflated, because a window feature can no longer be changed
        // once the dialog's content has been set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.dialog_exchange_vip, container);
        init(view);
        return view;
    }

    private void init(View view){
        etCode = view.findViewById(R.id.etCode);
        TextView tvComfirm= view.findViewById(R.id.tv_comfirm);
        tvComfirm.setOnClickListener(this);
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        // Returning true marks the key as handled, so the back key cannot cancel the dialog; every
        // other key falls through to default handling.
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
        // Clears the typed code so that a reused instance opens with an empty field.
        etCode.setText("");
    }

    public void setExchangeListener(ExchangeListener exchangeListener) {
        this.exchangeListener = exchangeListener;
    }

    /**
     * Sends the code. The input is trimmed first, so text made only of spaces counts as empty and
     * gives a toast without any request.
     */
    private void exchangeVip(){
        if(!canSend){
            return;
        }
        String code = etCode.getText().toString().trim();
        if(TextUtils.isEmpty(code)){
            AppUtils.toast(mContext,"请输入兑换码");
            return;
        }
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("cdkey", code);
            jObj.put("userid", AppUtils.getUserId(mContext));
            jObj.put("phone", AppUtils.getPhone(mContext));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtis.e("GET_EXCHANGE_VIP",jObj.toString());
        // The JSON text goes through the native proxy with true. The returned string is the only
        // form field sent, under the key info.
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        requestUtil.postRequest("https://api.service.example/index.php?m=api&c=appant&a=getcode", params, String.class, GET_EXCHANGE_VIP);
        // Set after posting, so repeated taps before the reply cannot start a second request.
        canSend = false;
    }

    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
        if(requestId == GET_EXCHANGE_VIP ){
            // Re-enabled on any reply, success or failure, so the user can retry.
            canSend = true;
            LogUtis.e("GET_EXCHANGE_VIP",isRequestOk + "//" + beanData);
            if(isRequestOk){
                // The body is parsed as UserData. If parsing yields null, the stored VIP time
                // stays unchanged, but the listener, the toast and the dismissal still follow.
                UserData data = mGsonTool.parseResultJson((String) beanData, UserData.class);
                if(data!=null){
                    AppUtils.refreshVipTime(mContext,data.getRemain(),data.getTotalRemain());
                }
                if(exchangeListener!=null){
                    exchangeListener.onSuccess();
                }
                AppUtils.toast(mContext,"兑换成功");
                dismiss();
            } else{
                // On failure, beanData is cast to String and shown as the error text.
                AppUtils.toast(mContext,(String)beanData);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: confirm sends the code, and the close icon dismisses.
        switch (v.getId()){
            case  R.id.tv_comfirm:
                exchangeVip();
                break;
            case R.id.iv_close:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Implemented by the host to react after a successful redemption; set through
     * setExchangeListener.
     */
    public interface ExchangeListener{
        void onSuccess();
    }
}
