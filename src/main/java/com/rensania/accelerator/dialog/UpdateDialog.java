/*
 * Shows update notes and a button that downloads the new version on a background thread while
 * showing progress in the dialog. setContent and setCompel must be called before onCreateView,
 * which applies them once. The worker's progress callbacks are posted as messages to a Handler,
 * which updates the bar and button label and dismisses the dialog near completion. isUpdate lets
 * the download start at most once per dialog instance.
 */
package com.rensania.accelerator.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.DownLoad;
import com.rensania.accelerator.util.LogUtis;

public class UpdateDialog extends BaseDiologFragment implements View.OnClickListener {
    private boolean isUpdate;
    private ProgressBar progressBar;
    private TextView tvComfirm;
    private TextView tvContent;
    /**
     * Defaults to true, which disables cancel-on-touch-outside. Back and menu keys are swallowed
     * either way.
     */
    private boolean isCompel = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(!isCompel);

        View view = inflater.inflate(R.layout.dialog_update,container);
        init(view);
        return view;
    }

    private void init(View view) {
        progressBar = view.findViewById(R.id.progress_bar);

        tvContent = view.findViewById(R.id.tv_content);
        tvContent.setText("");

        tvComfirm = view.findViewById(R.id.tv_comfirm);
        // mContent is supplied through setContent and must be set before the view is created.
        tvContent.setText(mContent);
        // 只让它对齐，不改变文字颜色
        tvContent.setGravity(Gravity.LEFT);
        tvComfirm.setText("立即更新");
        tvComfirm.setOnClickListener(this);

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

    public void setContent(String content) {
        mContent = content;
    }

    public void setCompel(boolean isCompel) {
        this.isCompel = isCompel;
    }

    private String mContent;

    @Override
    public void onClick(View v) {
        // Set on the first tap and never cleared, so later taps do nothing.
        if (isUpdate) { //已经发出更新
            return;
        }
        isUpdate = true;
        // Greys out the button to show the tap was taken.
        tvComfirm.setTextColor(mContext.getResources().getColor(R.color.light_gray));
        tvComfirm.setBackgroundResource(R.drawable.shape_oval_stroke_dark);

        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtis.e("tv_comfirm","=================");
                // DownLoad calls onUpdate from the worker thread, so only the percentage is put
                // into arg1 and handed to handler, instead of touching views here.
                new DownLoad(mContext,new DownLoad.IDownLoadProgress(){
                    @Override
                    public void onUpdate(int progress, String szDescribe) {
                        Message message = Message.obtain();
                        message.arg1 = progress;
                        handler.sendMessage(message);
                    }
                }).startDownLoad(AppUtils.getDownloadUrl(mContext),AppUtils.getSDPath());
            }
        }).start();
    }

    /**
     * Created without a Looper argument, so it handles messages on the looper of the thread that
     * constructs the dialog.
     */
    private Handler handler  = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int progress = msg.arg1;
            if (!progressBar.isShown()) {
                progressBar.setVisibility(View.VISIBLE);
            }
            tvComfirm.setText("正在下载"+progress+"%");
            // The bar only moves forward. For example, 40 arriving after 45 changes the label to
            // 40% but keeps the bar at 45.
            if (progress > progressBar.getProgress()) {
                progressBar.setProgress(progress);
            }
            // Dismisses at 99 or above rather than waiting for 100.
            if (progress >= 99) {
                dismiss();
            }
        }
    };
}
