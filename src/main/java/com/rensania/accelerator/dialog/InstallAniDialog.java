package com.rensania.accelerator.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensania.accelerator.R;

/**
 * Spinner shown while the system installer installs a downloaded game. It is closed through
 * DiologManager.dismissInstall when the package-added broadcast arrives; Back also closes it, for
 * an install the user cancelled.
 */
public class InstallAniDialog extends BaseDiologFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.dialog_login_ani, container);
        init(view);
        return view;
    }

    private void init(View view) {
        ImageView ivAni = view.findViewById(R.id.iv_ani);
        TextView tvContent = view.findViewById(R.id.tv_content);
        tvContent.setText("游戏安装中，请稍后");

        RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(1500);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setFillAfter(true);
        rotate.setStartOffset(10);
        ivAni.setAnimation(rotate);
    }

    @Override
    protected void setWidth(WindowManager.LayoutParams lp) {
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * The package-added broadcast can come while the activity has saved its state (the installer
     * was in front), and before this dialog was ever shown; neither may throw.
     */
    @Override
    public void dismiss() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
