/*
 * Builds one of several notice layouts from the type and message passed to setType, then wires its
 * two buttons. The confirm and cancel handlers branch on the same type again. The outcome is
 * opening the pay page, clearing the login and routing to sign-in, or recording consent to the
 * terms and notifying the UI. Refusing the terms finishes the hosting activity. The dialog cannot
 * be left by an outside touch, Back or Menu, so the user has to press a button.
 */
package com.rensania.accelerator.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.LoadWebPageInnerActivity;
import com.rensania.accelerator.bean.BaseEntity;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.MsgUtis;
import com.rensania.accelerator.util.PreferenceUtil;

/**
 * One dialog for several notices, chosen by setType (DiologManager keeps a single instance):
 * 0 (never set) the privacy terms, 1 a member's package used up, 2 login invalid, 3 an
 * acceleration error with its message, 5 a free user's time used up. setType must run before the
 * view is created, because init reads the type once.
 */
public class PrivacyDialog extends BaseDiologFragment implements View.OnClickListener {
    /**
     * Type codes; 4 has no constant. Any unlisted value takes the default branch in both init and
     * onClick, so it behaves exactly like the privacy notice, including finishing the activity on
     * refusal.
     */
    private static final int TYPE_PRIVACY = 0;
    private static final int TYPE_VIP_USELESS = 1;
    private static final int TYPE_TOKEN_USELESS = 2;
    private static final int TYPE_ERROR = 3;
    private static final int TYPE_VIP_USELESS1 = 5;

    private int mType = TYPE_PRIVACY;
    /**
     * Read only by the TYPE_ERROR branch; the other types ignore it.
     */
    private String mMsg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Together with the key listener installed in init, this leaves the two buttons as the
        // only way out.
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.dialog_privacy_notice, container);
        init(view);
        return view;
    }

    public void setType(int type, String msg) {
        mType = type;
        mMsg = msg;
    }

    private void init(View view) {
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvContent = view.findViewById(R.id.tv_content);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        TextView tvComfirm = view.findViewById(R.id.tv_comfirm);

        switch (mType) {
            case TYPE_VIP_USELESS:
                tvTitle.setText("会员已到期");
                tvContent.setText("您的会员时长已用完，加速已停止。充值后即可继续加速。");
                tvCancel.setText("取消");
                tvComfirm.setText("去充值");
                break;
            case TYPE_VIP_USELESS1:
                tvTitle.setText("加速时长已用完");
                tvContent.setText("您的免费加速时长已用完，加速已停止。开通会员即可继续加速。");
                tvCancel.setText("取消");
                tvComfirm.setText("开通会员");
                break;
            case TYPE_TOKEN_USELESS:
                tvTitle.setText("登录失效");
                tvContent.setText("您的登录已失效，请重新登录。");
                tvCancel.setText("取消");
                tvComfirm.setText("重新登录");
                break;
            case TYPE_ERROR:
                tvTitle.setText("加速失败");
                tvContent.setText(errorText(mMsg));
                // The error notice has a single button; with cancel hidden, the cancel branch of
                // onClick is never reached for this type.
                tvCancel.setVisibility(View.GONE);
                tvComfirm.setText("知道了");
                break;
            default:
                tvTitle.setText("用户协议和隐私政策");
                tvContent.setText(privacyText());
                // Without LinkMovementMethod, the ClickableSpans added in privacyText would draw
                // but never receive taps.
                tvContent.setMovementMethod(LinkMovementMethod.getInstance());
                tvCancel.setText("不同意");
                tvComfirm.setText("同意");
                break;
        }
        tvCancel.setOnClickListener(this);
        tvComfirm.setOnClickListener(this);

        // Back and menu are consumed: one of the buttons has to be chosen.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the event, so the dialog's default Back-to-cancel
                // handling never runs.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The error content is the speedup result {status, msg, info} passed on with key 59; its msg
     * is shown. Plain text is shown as it is.
     */
    private String errorText(String msg) {
        // Null or empty input gets the generic failure text.
        if (TextUtils.isEmpty(msg)) {
            return "加速失败，请稍后重试";
        }
        // Example: '{"status":1,"msg":"busy"}' yields "busy", and plain text such as "timeout"
        // that parses to nothing falls through to be shown unchanged.
        BaseEntity entity = mGsonTool.parseResultJson(msg, BaseEntity.class);
        if (entity != null && !TextUtils.isEmpty(entity.getMsg())) {
            return entity.getMsg();
        }
        // Example: '{"status":1}' parses but has no msg; because it starts with a brace, the
        // generic text is shown instead of raw JSON.
        if (msg.trim().startsWith("{")) {
            return "加速失败，请稍后重试";
        }
        return msg;
    }

    private CharSequence privacyText() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("欢迎使用本应用！我们非常重视您的个人信息和隐私保护。在使用我们的服务前，请您仔细阅读");
        appendLink(builder, "《用户协议》", Constants.H5_PROTOCOL);
        builder.append("和");
        appendLink(builder, "《隐私政策》", Constants.H5_PRIVACY);
        builder.append("。点击“同意”即表示您已阅读并同意上述协议；如不同意，将无法使用本应用。");
        return builder;
    }

    private void appendLink(SpannableStringBuilder builder, String text, final String url) {
        // The offset is taken before the append, so the span covers exactly the link text and
        // nothing before it.
        int start = builder.length();
        builder.append(text);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the text appended after the link, such as "和", outside
        // the clickable range.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mContext, LoadWebPageInnerActivity.class);
                intent.putExtra("url", url);
                ClickUtils.getInstance().startActivity(mContext, intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Drawn in a fixed highlight color with no underline, to tell the links apart from
                // the surrounding text.
                ds.setColor(Color.parseColor("#FFD591"));
                ds.setUnderlineText(false);
            }
        }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_comfirm:
                // The dialog is closed first in every branch, so whatever the branch starts opens
                // over an activity that no longer shows it.
                dismiss();
                switch (mType) {
                    case TYPE_VIP_USELESS:
                    case TYPE_VIP_USELESS1:
                        Intent intent = new Intent(mContext, LoadWebPageInnerActivity.class);
                        // The pay address comes from AppUtils.getPayUrl; both time-exhausted types
                        // lead to the same page.
                        intent.putExtra("url", AppUtils.getPayUrl(mContext));
                        ClickUtils.getInstance().startActivity(mContext, intent);
                        break;
                    case TYPE_TOKEN_USELESS:
                        // Stored user data is cleared first, then the UI is told through
                        // MSG_DIOLOG_USER_DATA, and only then does the login screen open.
                        AppUtils.clearUserdata(mContext);
                        MsgUtis.sendMsg2UI(mContext, Constants.MSG_DIOLOG_USER_DATA, "");
                        AppUtils.toLogin(mContext);
                        break;
                    case TYPE_ERROR:
                        break;
                    default:
                        // MainActivity waits for key 60 to go on with its start flow.
                        PreferenceUtil.save(mContext, "is_show_privacy", true);
                        MsgUtis.sendMsg2UI(mContext, Constants.MSG_PRIVACY_DISMISS, "");
                        break;
                }
                break;
            case R.id.tv_cancel:
                dismiss();
                switch (mType) {
                    case TYPE_VIP_USELESS:
                    case TYPE_VIP_USELESS1:
                    case TYPE_TOKEN_USELESS:
                    case TYPE_ERROR:
                        // For these types, cancel only closes the dialog.
                        break;
                    // If mContext is not an Activity, for example the application context from the
                    // constructor, refusing only closes the dialog and nothing is finished.
                    default:
                        // Refusing the terms leaves the app.
                        if (mContext instanceof Activity) {
                            ((Activity) mContext).finish();
                        }
                        break;
                }
                break;
        }
    }
}
