/*
 * Shows a two-button confirmation dialog whose text, button labels and actions all depend on a
 * numeric type code. Callers set the type, content and, where needed, the game id and download
 * button before the view is created, because init reads them once to build the message. The
 * message is rendered as HTML so font-color markup shows. onClick branches on the same code,
 * usually posting a message to the UI through MsgUtis, starting an activity or calling AppUtils,
 * and then dismissing. The logout type also sends a request whose reply is only logged.
 */
package com.rensania.accelerator.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.AccelerateActivity;
import com.rensania.accelerator.activity.BaseActivity;
import com.rensania.accelerator.activity.LoadWebPageInnerActivity;
import com.rensania.accelerator.bean.SettingData;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.MsgUtis;
import com.rensania.accelerator.views.DownloadButton;
import com.rensania.jni.ProxyCreator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TipsDialog extends BaseDiologFragment implements View.OnClickListener {
    private String mContent;
    /**
     * Set through setType. It selects the text in init and the action in onClick. Codes without a
     * branch show the content exactly as given.
     */
    private int mType;
    /**
     * Holds the caller's content for types 3 and 4 before init overwrites mContent. Only type 3
     * reads it, as the target passed to AppUtils.toQQ.
     */
    private String qq;
    private DownloadButton downloadButton;
    /**
     * Used only by the type 8 cancel button, narrowed to int for AppUtils.setAccGameId.
     */
    private long gameid;
    /**
     * Request id passed to postRequest and matched again in onResponseObject.
     */
    private static final int LOGOUT = 0;

    private boolean canSend = true;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.dialog_tips,container);
      
        init(view);
        return view;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public void setDownloadButton(DownloadButton downloadButton) {
        this.downloadButton = downloadButton;
    }

    public void setGameid(long gameid) {
        this.gameid = gameid;
    }

    /**
     * Empty or null input is ignored, so any earlier value stays.
     */
    public void setContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            this.mContent = content;
        }
    }

    private void init(View view){
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvContent = view.findViewById(R.id.tv_content);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        TextView tvComfirm = view.findViewById(R.id.tv_comfirm);

        switch (mType) {
            case 1:
                // Type 1 puts a removal question in front of the name supplied through setContent.
                mContent = "是否确认移除"+mContent;
                break;
            case 2:
                mContent = "退出登录将会影响加速服务，是否确认退出？";
                break;
            case 3:
                // The caller's value is kept in qq before the text is replaced by a fixed prompt.
                qq = mContent;
                mContent = "闪电助手”想要打开“QQ”";
                break;
            case 6:
                mContent = "闪电助手”想要打开“QQ”";
                break;
            case 4:
                qq = mContent;
                mContent = "闪电助手”想要打开“QQ”";
                break;
            case 7:
                mContent = "停止加速会使游戏掉线！";
                tvContent.setCompoundDrawablesWithIntrinsicBounds(null,mContext.getResources().getDrawable(R.mipmap.tc_img_warning),null,null);
                break;
            case 8:
                tvCancel.setText("继续加速");
                tvComfirm.setText("立即充值");
                // Worked example: if getEndDate returns 5400, integer division gives 1 and the +1
                // makes the text say less than 2 hours. Any value below 3600 gives 1.
                long surplusTime = AppUtils.getEndDate(mContext) / 3600L + 1L;
                mContent = "会员时长<font color=\"#FFD591\">不足"+surplusTime+"小时</font>，将影响游戏加速体验，建议前往充值！";
                tvContent.setCompoundDrawablesWithIntrinsicBounds(null,mContext.getResources().getDrawable(R.mipmap.ic_vip_normal),null,null);
                break;
            case 9:
                tvTitle.setVisibility(View.VISIBLE);
                tvComfirm.setText("授权");
                tvTitle.setText("授权失败，无法加速");
                mContent = "加速需要您的授权，在点击授权后，在<font color=\"#FFD591\">【网络请求】</font>弹窗里，点击确定。";
                break;
            case 10:
                mContent = "由于系统限制，当前设备不支持此游戏分包安装，请联系设备供应商";
                break;
            case 11:
                mContent = "QQ未安装，无法打开QQ";
                break;
            case 12:
                mContent = "微信未安装，无法打开微信";
                break;
            case 13:
                mContent = "请到开发者选项界面，滑动到最底部关闭MIUI优化。否则将无法安装应用";
                tvCancel.setText("去设置");
                tvComfirm.setText("去下载");
                break;
            default:
                break;
        }
        // Html.fromHtml renders the font-color spans of types 8 and 9. A null mContent, meaning no
        // setContent and a type that sets no text, shows an empty body.
        tvContent.setText(Html.fromHtml(mContent == null ? "" : mContent));
        tvComfirm.setOnClickListener(this);
        view.findViewById(R.id.rl_close).setOnClickListener(this);
        tvCancel.setOnClickListener(this);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK ) {
                    return true;
                }else if (keyCode == KeyEvent.KEYCODE_MENU){
                    return true;
                }
                return false;
            }
        });
    }
    @Override
    public void onClick(View v) {
        // rl_close and tv_cancel share this cancel path, so each type's cancel action also runs
        // for the close icon. The exception is type 8, which checks the view id. Every cancel path
        // dismisses afterwards.
        switch (v.getId()) {
            case R.id.rl_close:
            case R.id.tv_cancel:
                switch (mType) {
                    case 9:
                        MsgUtis.sendMsg2UI(mContext,Constants.MSG_AUTH_CANCEL,"");
                        break;
                    case 1:
                        // "0" reports that the removal was declined; confirm sends "1" on the same
                        // message.
                        MsgUtis.sendMsg2UI(mContext,Constants.MSG_DIOLOG_GAME_DATA,"0");
                        break;
                    case 13:
                        AppUtils.startDevelopmentActivity(mContext);
                        break;
                    case 8:
                        // For type 8 the cancel button is relabelled to continue, so only that
                        // button records the game id and opens AccelerateActivity. The close icon
                        // just dismisses.
                        if (v.getId() == R.id.tv_cancel) {
                            AppUtils.setAccGameId(mContext, (int) gameid);

                            Intent intent = new Intent(mContext,AccelerateActivity.class);
                            ClickUtils.getInstance().startActivity(mContext, intent);
                        }
                        break;
                }
                dismiss();
                break;
            case R.id.tv_comfirm:
                switch (mType) {
                    case 13:
                        // Requires mContext to be a BaseActivity, otherwise the cast throws.
                        // Passes along the button set through setDownloadButton.
                        DiologManager.getInstance().showDownload((BaseActivity) mContext, downloadButton);
                        dismiss();
                        break;
                    case 1:
                        MsgUtis.sendMsg2UI(mContext,Constants.MSG_DIOLOG_GAME_DATA,"1");
                        dismiss();
                        break;
                    case 9:
                        MsgUtis.sendMsg2UI(mContext,Constants.MSG_AUTH_COMFIRM,"");
                        dismiss();
                        break;
                    case 7:
                        AppUtils.stopVService(mContext);
                        dismiss();
                        break;
                    case 2:
                        LogUtis.e("onClick","======================");
                        // Without a network, the method returns early with a toast and the dialog
                        // stays open.
                        if (!AppUtils.isNetworkAvailable(mContext)) {
                            AppUtils.toast(mContext,"网络连接失败");
                            return;
                        }
                        // The steps that follow do not depend on the reply: local user data is
                        // cleared and the service stopped right away, and onResponseObject only
                        // logs the reply.
                        logout(); //发送请求退出
                        AppUtils.toast(mContext,"已经成功退出");
                        AppUtils.clearUserdata(mContext);
                        AppUtils.stopVService(mContext);

                        MsgUtis.sendMsg2UI(mContext,Constants.MSG_DIOLOG_USER_DATA,"");
                        dismiss();
                        break;
                    case 3:
                        AppUtils.toQQ(mContext,qq);
                        dismiss();
                        break;
                    case 4:
                        // Type 4 ignores qq and reads the group key from the stored settings JSON.
                        SettingData data = mGsonTool.parseResultJson(AppUtils.getSettingData(mContext), SettingData.class);
                        AppUtils.joinQQGroup(mContext,data.getQq_qunkey());
                        dismiss();
                        break;
                    case 8:
                        Intent intent = new Intent(mContext, LoadWebPageInnerActivity.class);
                        // Opens the payment page from AppUtils.getPayUrl in the in-app web
                        // activity.
                        intent.putExtra("url",AppUtils.getPayUrl(mContext));
                        ClickUtils.getInstance().startActivity(mContext, intent);
                        dismiss();
                        break;
                    case 12:
                    case 11:
                    case 10:
                        dismiss();
                        break;
                }
                break;

        }
    }
    /**
     * Builds a JSON body with the user id and login token, runs it through the native proxy's
     * encOrDecPostData with true, and posts the result as the single "info" field under request id
     * LOGOUT. If put throws, the exception is printed and whatever was already added is still
     * sent.
     */
    private void logout() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("userid", AppUtils.getUserId(mContext));
            jObj.put("login_token", AppUtils.getToken(mContext));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info",sPost);

        LogUtis.e("info",sPost);
        requestUtil.postRequest("https://api.accel-service.example/index.php?m=api&c=user&a=logout",params,String.class,LOGOUT);
    }

    @Override
    public void onResponseObject(Object beanData,int requestId, boolean isRequestOk) {
       // Only the logout reply is handled, and it is only logged. The cast assumes a String, which
       // matches the class passed to postRequest.
       switch (requestId) {
           case LOGOUT:
               LogUtis.e("LOGOUT",(String)beanData);
               break;
       }
    }
}
