/*
 * Shows a notice popup from a JSON string stored by setContent, which must be called before the
 * view is created because init parses it there. init fills the text and decides whether the
 * confirm button is shown. It also schedules the timed close on the root view and blocks the back
 * and menu keys, so only the buttons or the timer close the dialog. onDismiss removes the pending
 * timer through that same view, then posts the coupon-tip message to the main screen however the
 * dialog was closed.
 */
package com.rensania.accelerator.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.LoadWebPageInnerActivity;
import com.rensania.accelerator.bean.NoticeData;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.MsgUtis;

/**
 * Text popup built from the notice JSON given to setContent (the type 1 notice; ImgNoticeDialog
 * shows type 2): data is the text. link_mode 1 (pay page) or 2 (link_url) adds a details button,
 * and a positive show_time closes it after that many seconds.
 */
public class TextNoticeDialog extends BaseDiologFragment implements View.OnClickListener {

    /**
     * Raw notice JSON. It stays null until setContent receives a non-empty string, and it is
     * parsed only once, in init.
     */
    private String mContent;
    /**
     * Parsed notice, or null when parsing fails. In that case init hides the confirm button, so
     * the confirm branch of onClick is not reached with a null value.
     */
    private NoticeData noticeData;
    /**
     * Root view that the auto-dismiss callback is posted on, kept so onDismiss can remove the same
     * Runnable from it.
     */
    private View mView;
    private final Runnable mAutoDismiss = new Runnable() {
        @Override
        public void run() {
            // The delayed close can fire after the fragment has been detached, so it only
            // dismisses while the fragment is added. The state-loss variant still allows closing
            // after the state has been saved.
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside touches do not close the notice. Together with the key listener in init, this
        // leaves the two buttons and the timer as the ways to close it.
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.dialog_text_notice, container);
        init(view);
        return view;
    }

    public void setContent(String content) {
        // Null or empty content is ignored and the previous value is kept.
        if (!TextUtils.isEmpty(content)) {
            mContent = content;
        }
    }

    private void init(View view) {
        mView = view;
        TextView tvContent = view.findViewById(R.id.tv_content);
        TextView tvComfirm = view.findViewById(R.id.tv_comfirm);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        tvComfirm.setOnClickListener(this);

        // When this yields null, the text is emptied and the method returns early, so neither the
        // timer nor the key listener below is installed.
        noticeData = mGsonTool.parseResultJson(mContent, NoticeData.class);
        if (noticeData == null) {
            tvContent.setText("");
            tvComfirm.setVisibility(View.GONE);
            return;
        }
        tvContent.setText(noticeData.getData() == null ? "" : noticeData.getData());
        int mode = noticeData.getLink_mode();
        // Only link modes 1 and 2 have a target in onClick, so any other mode hides the confirm
        // button. For example, mode 0 leaves only the cancel button.
        tvComfirm.setVisibility(mode == 1 || mode == 2 ? View.VISIBLE : View.GONE);

        int time = noticeData.getShow_time();
        if (time > 0) {
            // Seconds are converted to milliseconds in long arithmetic, so a large show_time does
            // not overflow int. For example, show_time 5 posts the close 5000 ms later.
            view.postDelayed(mAutoDismiss, time * 1000L);
        }

        // Back and menu presses are consumed, so the notice stays up until a button or the timer
        // closes it. All other keys fall through unhandled.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // mView is still null if the dialog is dismissed before onCreateView runs. Otherwise the
        // pending close is removed so it cannot fire on a dismissed dialog.
        if (mView != null) {
            mView.removeCallbacks(mAutoDismiss);
        }
        //主界面标示 (as ImgNoticeDialog: the coupon tip may follow the notice)
        MsgUtis.sendMsg2UI(mContext, Constants.MSG_COUPON_TIP, "1");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_comfirm:
                // Both modes open the in-app web page with the target in the url extra. Mode 1
                // takes the pay page address from the saved settings, and mode 2 takes the
                // notice's link_url. The dialog is then closed for every mode.
                switch (noticeData.getLink_mode()) {
                    case 1:
                        Intent intent = new Intent(mContext, LoadWebPageInnerActivity.class);
                        intent.putExtra("url", AppUtils.getPayUrl(mContext));
                        ClickUtils.getInstance().startActivity(mContext, intent);
                        break;
                    case 2:
                        Intent linkIntent = new Intent(mContext, LoadWebPageInnerActivity.class);
                        linkIntent.putExtra("url", noticeData.getLink_url());
                        ClickUtils.getInstance().startActivity(mContext, linkIntent);
                        break;
                }
                dismiss();
                break;
        }
    }
}
