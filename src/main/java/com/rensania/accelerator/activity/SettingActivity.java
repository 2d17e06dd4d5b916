/*
 * Runs the settings screen, which stores the multipath switch and the auto-open checkbox in
 * preferences. It links to the about page, the privacy page, the system permission page, logout
 * and, for user type 2, a config screen. onCreate registers a broadcast receiver that closes the
 * screen on one message key, and onDestroy unregisters it, so the two calls stay paired over the
 * activity's life.
 */
package com.rensania.accelerator.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.dialog.DiologManager;
import com.rensania.accelerator.dialog.MultPathDialog;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.PreferenceUtil;

public class SettingActivity extends BaseWithAccDiologActivity implements View.OnClickListener, CheckBox.OnCheckedChangeListener {
    private Context context;
    private CheckBox cbAutoOpenGame;

    private ImageView ivEnableMultPath;
    /**
     * Created in registerReceiver during onCreate. onDestroy passes it to unregisterReceiver,
     * which throws IllegalArgumentException for a receiver that was never registered.
     */
    private ReceiveMessageHandler mMsgReceive = null;
    private TextView tvMultPathTip;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_setting);
        initWidget();
        registerReceiver();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mMsgReceive);
    }

    private void initWidget() {
        ((TextView) findViewById(R.id.tv_title)).setText("系统设置");
        ivEnableMultPath = findViewById(R.id.ivEnableMultPath);
        // The image's selected state mirrors the sp_multipath_enable preference. The click handler
        // keeps both in step.
        ivEnableMultPath.setSelected(PreferenceUtil.getBoolean(this, "sp_multipath_enable"));
        ivEnableMultPath.setOnClickListener(this);
        tvMultPathTip = findViewById(R.id.tvMultPathTip);
        cbAutoOpenGame = findViewById(R.id.cb_auto_open_game);
        cbAutoOpenGame.setChecked(AppUtils.isAutoOpen(this));
        cbAutoOpenGame.setOnCheckedChangeListener(this);
        findViewById(R.id.tv_about_us).setOnClickListener(this);
        findViewById(R.id.tv_logout).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_private).setOnClickListener(this);
        findViewById(R.id.tvPermission).setOnClickListener(this);
        findViewById(R.id.rlMulti).setOnClickListener(this);

        // A logged-out user loses the logout entry. A logged-in user of type 2 gets the param edit
        // entry, and only then is a click listener attached to it.
        if(!AppUtils.isLogin(this)){
            findViewById(R.id.tv_logout).setVisibility(View.GONE);
        }else if(AppUtils.getUserType(this) == 2){
            findViewById(R.id.tv_to_param_edit).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_to_param_edit).setOnClickListener(this);
        }
        String text = "启动后，游戏保持最优网络加速，可大幅改善掉线\n和延迟，点击查看详情";
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FFD591"));
        SpannableString content = new SpannableString(text);
        // Indexes 29 to 33 cover the last four characters, 查看详情, counting the newline as one.
        // These characters get the colour and the underline.
        content.setSpan(colorSpan, 29, 33, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        content.setSpan(new UnderlineSpan(), 29, 33, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tvMultPathTip.setText(content);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_about_us:
                Intent intent = new Intent(this, AboutUsActivity.class);
                ClickUtils.getInstance().startActivity(this, intent);
                break;

            case R.id.rlMulti:
              Intent multPathIntent = new Intent(context, LoadWebPageInnerActivity.class);
              multPathIntent.putExtra("url", "https://www.accelerator.example/moblie/app/article/49.html");
              ClickUtils.getInstance().startActivity(context,multPathIntent);
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.ivEnableMultPath:
                // Turning the switch off saves at once. Turning it on waits for the dialog's
                // onOpen callback, which saves, selects the image and then shows the tip dialog.
                if(ivEnableMultPath.isSelected()){
                    PreferenceUtil.save(this, "sp_multipath_enable", false);
                    ivEnableMultPath.setSelected(false);
                }else{
                    DiologManager.getInstance().showMultPath(this, 1, new MultPathDialog.OpenListener() {
                        @Override
                        public void onOpen() {
                            PreferenceUtil.save(SettingActivity.this, "sp_multipath_enable", true);
                            ivEnableMultPath.setSelected(true);
                            showMultPathTipDialog();

                        }
                    });
                }
                break;
            case R.id.tvPermission:
                // Opens the system app-details page for this package with request code 2.
                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                settingsIntent.setData(uri);
                startActivityForResult(settingsIntent, 2);
                break;
            case R.id.tv_logout:
                DiologManager.getInstance().showLogout(this);
                break;
            case R.id.tv_private:
                Intent privacyIntent = new Intent(this, LoadWebPageInnerActivity.class);
                privacyIntent.putExtra("url", "https://www.accelerator.example/moblie/app/privacy.html");
                ClickUtils.getInstance().startActivity(this,privacyIntent);
                break;
            case R.id.tv_to_param_edit:
                Intent configIntent = new Intent(this, ConfigActivity.class);
                ClickUtils.getInstance().startActivity(this,configIntent);
                break;
            default:
                break;
        }
    }
    private void showMultPathTipDialog(){
        // The dialog cannot be cancelled, so only its confirm button closes it. Its content view
        // is set on the window after show().
        Dialog dialog = new Dialog(this, R.style.Without_Background_Dialog);
        dialog.setCancelable(false);
        dialog.show();
        Window window = dialog.getWindow();
        View v = View.inflate(this, R.layout.dialog_mult_path_tip, null);
        window.setContentView(v);
        v.findViewById(R.id.tvComfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Saved under is_auto_open. The checkbox starts from AppUtils.isAutoOpen in initWidget.
        PreferenceUtil.save(context, "is_auto_open", isChecked);
    }

    private void registerReceiver(){
        mMsgReceive = new ReceiveMessageHandler();
        IntentFilter mFilter = new IntentFilter("com.rensania.action.activity");
        registerReceiver(mMsgReceive, mFilter);
    }

    /**
     * The key defaults to 0 when the extra is missing. Only a value equal to MSG_DIOLOG_USER_DATA
     * closes the screen.
     */
    private class ReceiveMessageHandler extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            int key = intent.getIntExtra("key", 0);
            if(key == Constants.MSG_DIOLOG_USER_DATA){
                finish();
            }

        }
    }

}
