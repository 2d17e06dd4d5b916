/*
 * Shows a one-message dialog with a close button, used for either a fixed default notice or an
 * error message taken from a JSON payload. setContent must run before onCreateView, because init
 * reads mContent once while building the view. Closing after an error message also asks the UI to
 * finish the acceleration screen.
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
import android.widget.TextView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.bean.ErrorData;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.MsgUtis;

public class TextOnlyDialog extends BaseDiologFragment implements View.OnClickListener {
    private TextView tvContent;
    private String mContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.dialog_tips_only_content,container);
        init(view);
        return view;
    }

    /**
     * Only non-empty input containing the substring "msg" is parsed, as ErrorData JSON through
     * mGsonTool, and its msg becomes the text. Any other input leaves mContent as it was.
     */
    public void setContent(String content) {
        LogUtis.e("setContent",content);
        if (!TextUtils.isEmpty(content)) {
            if (content.contains("msg")) {
                ErrorData errorData = mGsonTool.parseResultJson(content, ErrorData.class);
                mContent = errorData.getMsg();
            }
        }
    }

    private void init(View view){
        tvContent = view.findViewById(R.id.tv_content);
        // The default text is set first and is replaced only when setContent supplied a non-empty
        // message.
        tvContent.setText("未检测到该游戏，请先下载安装后重新启动或手动启动。");
        if (!TextUtils.isEmpty(mContent)) {
            tvContent.setText(mContent);
        }

        view.findViewById(R.id.iv_close).setOnClickListener(this);

        // Returning true for back and menu consumes those keys, so they neither dismiss the dialog
        // nor reach the activity, and the close button is the only way out.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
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
        switch (v.getId()) {
            case R.id.iv_close:
                // A non-empty mContent means an error message was shown, and only then is the
                // acceleration activity told to finish before dismissing.
                if (!TextUtils.isEmpty(mContent)) {
                    MsgUtis.sendMsg2UI(mContext,Constants.MSG_FINISH_ACC_ACTIVITY,"");
                }
                dismiss();
                break;
        }
    }
}
