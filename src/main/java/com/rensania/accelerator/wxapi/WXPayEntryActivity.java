/*
 * Every path ends in finish(): an intent the IWXAPI cannot handle, any request, and any response.
 * onCreate and onNewIntent both pass the intent to api.handleIntent, which calls back onReq or
 * onResp on this activity.
 */
package com.rensania.accelerator.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.rensania.accelerator.activity.LoadWebPageInnerActivity;
import com.rensania.accelerator.util.LogUtis;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The activity WeChat opens with the result of a payment started by LoadWebPageInnerActivity
 * (sendOrderInfoToWeChat). A paid order is announced with the broadcast
 * LoadWebPageInnerActivity.ACTION_WE_CHAT_PAY_CALL_BACK, whose receiver notifies the server and
 * refreshes the VIP time. It shows nothing and finishes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API must exist before handleIntent; onNewIntent reuses this instance.
        api = WXAPIFactory.createWXAPI(this, LoadWebPageInnerActivity.WE_CHAT_APP_ID);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest result when the activity is reused.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    /**
     * Requests from WeChat are not handled; the activity just closes.
     */
    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        LogUtis.e("WXPayEntryActivity", resp.getType() + "==" + resp.errCode + "==" + resp.errStr);
        // Responses of other types are only logged before finishing.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Any errCode other than ERR_OK, a user cancel included, counts as a failure.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(LoadWebPageInnerActivity.ACTION_WE_CHAT_PAY_CALL_BACK);
                // setPackage limits the broadcast to receivers inside this app.
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            } else {
                Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }
}
