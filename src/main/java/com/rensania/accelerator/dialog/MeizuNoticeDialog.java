/*
 * Shows a notice dialog that reuses the dialog_privacy layout. Its title is blanked, and a fixed
 * left-aligned message says the device cannot install this game's split package. A single
 * acknowledge button closes it. Back and menu keys are consumed, so that button is the user's way
 * out.
 */
package com.rensania.accelerator.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.rensania.accelerator.R;

public class MeizuNoticeDialog extends BaseDiologFragment implements View.OnClickListener {

    private TextView tvContent;
    private TextView tvTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        // Reuses another dialog's layout, so init overwrites its title, text and button label.
        View view = inflater.inflate(R.layout.dialog_privacy, container);
        init(view);
        return view;
    }
    private void init(View view){
        tvContent = view.findViewById(R.id.tv_content);
        tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText("");
        // Sets the message to left alignment in place of whatever the shared layout sets.
        tvContent.setGravity(Gravity.LEFT);
        tvContent.setText("由于系统限制，当前设备不支持此游戏分包安装，请联系设备供应商");
        TextView tvComfirm= view.findViewById(R.id.tv_comfirm);
        tvComfirm.setText("知道了");
        tvComfirm.setOnClickListener(this);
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
    /**
     * Only the confirm view has a listener, so only its id is handled.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case  R.id.tv_comfirm:
                dismiss();
                break;
        }
    }
}
