/*
 * Shows a dialog with one promotional image, described by a JSON string given through setContent.
 * init parses that string into NoticeData and loads the image. It wires the close and image clicks
 * and, when show_time is positive, schedules automatic dismissal. Tapping the image may open an
 * in-app web page chosen by link_mode, then logs a banner statistic event and closes. Each
 * dismissal sends MSG_COUPON_TIP with "1" to the UI. Unlike the input dialogs, a touch outside
 * cancels it.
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
import android.widget.ImageView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.LoadWebPageInnerActivity;
import com.rensania.accelerator.bean.NoticeData;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.MsgUtis;
import com.rensania.accelerator.util.StatUtils;

import java.util.HashMap;

public class ImgNoticeDialog extends BaseDiologFragment  implements View.OnClickListener{

    /**
     * Raw JSON for the notice. It must be set through setContent before the view is created, since
     * init reads it there.
     */
    private String mContent;
    /**
     * Parsed form of mContent, read again in onClick for the link mode and link url.
     */
    private NoticeData noticeData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        View view = inflater.inflate(R.layout.dialog_conpon, container);
        init(view);
        return view;
    }


    /**
     * Null or empty input is ignored, so any earlier content is kept.
     */
    public void setContent(String content){
        if(!TextUtils.isEmpty(content)){
            mContent = content;
        }
    }
    private void init(View view){
        // If parsing yields null, init returns at once: no image is loaded and no click, timer or
        // key handlers are set.
        noticeData = mGsonTool.parseResultJson(mContent, NoticeData.class);
        if(noticeData == null){
            return;
        }
        ImageView ivConpon = view.findViewById(R.id.iv_conpon);
        AppUtils.displayImage(mContext,ivConpon, noticeData.getData(), R.mipmap.game_icon_bg_defult);
        ivConpon.setOnClickListener(this);
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        int time = noticeData.getShow_time();
        // dismiss automatically after show_time seconds
        if(time > 0){
            // Seconds are turned into milliseconds as a long; for example, 5 becomes 5000L. A time
            // of zero or less schedules nothing.
            dismissAfter(time* 1000L);
        }


        // Returning true for back and menu stops the back key from cancelling; an outside touch or
        // the close icon still closes the dialog.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else if(keyCode == KeyEvent.KEYCODE_MENU){
                    return true;
                }
                return false;
            }
        });
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        //主界面标示
        MsgUtis.sendMsg2UI(mContext,Constants.MSG_COUPON_TIP,"1");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.iv_conpon:
                // Mode 1 opens the pay page from AppUtils.getPayUrl, and mode 2 opens the notice's
                // own link_url. Any other value opens nothing, but the event is still logged and
                // the dialog dismissed.
                int mode = noticeData.getLink_mode();
                switch (mode){
                    case 1:
                        Intent intent = new Intent(mContext,LoadWebPageInnerActivity.class);
                        intent.putExtra("url",AppUtils.getPayUrl(mContext));
                        ClickUtils.getInstance().startActivity(mContext,intent);
                        break;
                    case 2:
                        Intent linkIntent = new Intent(mContext,LoadWebPageInnerActivity.class);
                        linkIntent.putExtra("url",noticeData.getLink_url());
                        ClickUtils.getInstance().startActivity(mContext,linkIntent);
                        break;
                }
                // A banner event is recorded on every image tap, whatever the link mode.
                HashMap<String,Object> map = new HashMap<>();
                map.put("banner_id","弹窗宣传图");
                StatUtils.addEvent(mContext,"banner",map);
                dismiss();
                break;
        }
    }
}
