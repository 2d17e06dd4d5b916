/*
 * Shows a spinner dialog that the user cannot cancel while the acceleration connection switches,
 * then hands off to the acceleration screen. onCreateView blocks Back, Menu and outside touches,
 * then init starts a rotation and a Timer that polls the native proxy's connection status. Once
 * the status is no longer 2, the poll stops and, on the main thread, stops the spinner, opens the
 * acceleration screen with the stored game data and dismisses the dialog.
 */
package com.rensania.accelerator.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rensania.accelerator.R;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.jni.ProxyCreator;

import java.util.Timer;
import java.util.TimerTask;

public class AccSwichAniDialog extends BaseDiologFragment {
    private GameData gameData;
    private Timer timer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        // Returning true for Back and Menu consumes them so the user cannot close the dialog
        // mid-switch; other keys fall through to default handling.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        View view= inflater.inflate(R.layout.dialog_login_ani, container);
        init(view);
        return view;
    }

    public void setGameData(GameData gameData) {
        this.gameData = gameData;
    }

    private void init(View view) {
        TextView tvContent=view.findViewById(R.id.tv_content);
        tvContent.setText("加速切换中");
        ImageView ivAni=view.findViewById(R.id.iv_ani);
        // A pivot at 0.5 of the view's own width and height spins the icon about its centre.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        rotate.setInterpolator(lin);
        rotate.setDuration(1500);//设置动画持续时间
        // A repeat count of 99 gives 100 turns of 1500 ms, about 150 seconds, before the spin
        // stops on its own if the status never changes.
        rotate.setRepeatCount(99);
        rotate.setFillAfter(true);
        rotate.setStartOffset(10);
        ivAni.setAnimation(rotate);
        // The task runs on the Timer's own thread, not the UI thread, so it posts the UI work to
        // the main thread.
        timer=new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // First check comes after 500 ms, then every 500 ms. The timer is cancelled here
                // once the status leaves 2, or in onDismiss when the dialog goes first.
                // setGameData must be called before showing, because gameData is passed on as is.
                if (ProxyCreator.getProxyInterface().accGetConnectionStatus()!=2){
                    LogUtis.e("AccSwichAniDialog","===============");
                    timer.cancel();
                    ivAni.post(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have been detached between the poll and this post,
                            // so isAdded guards both the activity launch and the dismissal.
                            if (isAdded()) {
                                rotate.cancel();
                                AppUtils.toAccActivity(mContext,gameData);
                                // This runs from a posted callback that may arrive after the state
                                // has been saved, where plain dismiss would throw.
                                dismissAllowingStateLoss();
                            }
                        }
                    });
                }
            }
        },500l,500l);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cancelling again after the poll has already cancelled does no harm, since Timer.cancel
        // may be called more than once.
        timer.cancel();
    }
}
