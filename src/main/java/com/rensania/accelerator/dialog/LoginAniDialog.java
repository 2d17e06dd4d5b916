/*
 * Shows a progress dialog with a message and a spinning image; an outside touch does not cancel
 * it. The text comes from setContent and falls back to a fixed default when it is null or empty.
 * onDismiss clears the text, so a reused instance shows the default unless setContent is called
 * again before showing.
 */
package com.rensania.accelerator.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensania.accelerator.R;

public class LoginAniDialog extends BaseDiologFragment {
    /**
     * Read once by init, so it must be set before the view is created.
     */
    private String mContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.dialog_login_ani, container);
        init(view);
        return view;
    }

    public void setContent(String content){
        mContent = content;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        mContent = "";
    }

    private void init(View view){
        ImageView ivAni = view.findViewById(R.id.iv_ani);
        TextView tvContent = view.findViewById(R.id.tv_content);
        tvContent.setText(TextUtils.isEmpty(mContent) ? "登录中，请稍后" : mContent);

        // Turns a full 360 degrees about the image's own centre, at 0.5 of its width and height.
        RotateAnimation rotate  = new RotateAnimation(0f,360f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        rotate.setInterpolator(lin);
        // Each turn takes 1500 ms at constant speed. With 99 repeats there are 100 turns, about
        // 150 seconds, after which fillAfter holds the final angle.
        rotate.setDuration(1500);
        rotate.setRepeatCount(99);
        rotate.setFillAfter(true);
        rotate.setStartOffset(10);
        ivAni.setAnimation(rotate);
    }
}
