package com.rensania.accelerator.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import com.rensania.accelerator.R;
import com.rensania.accelerator.util.ActivityManager;
import com.rensania.accelerator.util.GsonTool;
import com.rensania.accelerator.util.HttpRequestUtil;

import org.xutils.x;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base of every dialog. DiologManager shows them with Activity.getFragmentManager(), so this is a
 * framework DialogFragment. mContext, requestUtil and mGsonTool are ready at construction, because
 * some setters run before show; mContext becomes the attaching activity in onAttach.
 */
public abstract class BaseDiologFragment extends DialogFragment implements HttpRequestUtil.OnGetResponseDataListener {
    protected Context mContext;
    protected HttpRequestUtil requestUtil;
    protected GsonTool mGsonTool;
    /** The timer of dismissAfter; onDismiss cancels it. */
    private Timer dismissTimer;

    public BaseDiologFragment() {
        Activity activity = ActivityManager.getInstance().getLastActivity();
        mContext = activity != null ? activity : x.app();
        requestUtil = new HttpRequestUtil(mContext);
        requestUtil.setOnGetResponseDataListener(this);
        mGsonTool = new GsonTool();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Without_Background_Dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = window.getAttributes();
        setWidth(lp);
        window.setAttributes(lp);
    }

    /**
     * Sizes the dialog window; the default is 80% of the screen width.
     */
    protected void setWidth(WindowManager.LayoutParams lp) {
        lp.width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.8f);
    }

    /**
     * Closes the dialog after delayMillis ms. The timer's thread posts the dismiss to the main
     * thread, which may come after the activity has saved its state; a dialog already gone stays
     * gone.
     */
    protected void dismissAfter(long delayMillis) {
        dismissTimer = new Timer();
        dismissTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            dismissAllowingStateLoss();
                        }
                    }
                });
            }
        }, delayMillis);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissTimer != null) {
            dismissTimer.cancel();
        }
    }

    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
    }
}
