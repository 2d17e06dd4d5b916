/*
 * Shows the app version from AppUtils.getAppVersion with a "V" prefix, and wires three taps: back
 * closes the screen, and the two text links each open LoadWebPageInnerActivity with a "url" extra
 * holding Constants.H5_PROTOCOL or Constants.H5_PRIVACY.
 */
package com.rensania.accelerator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.Constants;

/**
 * 关于我们: app name, version, and the user agreement and privacy pages.
 */
public class AboutUsActivity extends BaseWithAccDiologActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_protocol).setOnClickListener(this);
        findViewById(R.id.tv_privacy).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_version)).setText("V" + AppUtils.getAppVersion(this));
    }

    @Override
    public void onClick(View v) {
        // Both page links start the same web activity and differ only in the url extra; the launch
        // goes through ClickUtils rather than startActivity, so a new page added here should
        // follow the same path.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_protocol:
                Intent protocolIntent = new Intent(this, LoadWebPageInnerActivity.class);
                protocolIntent.putExtra("url", Constants.H5_PROTOCOL);
                ClickUtils.getInstance().startActivity(this, protocolIntent);
                break;
            case R.id.tv_privacy:
                Intent privacyIntent = new Intent(this, LoadWebPageInnerActivity.class);
                privacyIntent.putExtra("url", Constants.H5_PRIVACY);
                ClickUtils.getInstance().startActivity(this, privacyIntent);
                break;
        }
    }
}
