/*
 * Loads the saved config text into an editable field and, on save, stores the trimmed text and
 * closes; back leaves without saving.
 */
package com.rensania.accelerator.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.rensania.accelerator.R;
import com.rensania.accelerator.util.AppUtils;

/**
 * 参数编辑 (admins only, user type 2): the config text, Properties lines such as "multi_path=1",
 * that MyVpnService and AuthService read through AppUtils.getConfigData when acceleration starts.
 */
public class ConfigActivity extends BaseWithAccDiologActivity implements View.OnClickListener {
    private EditText etConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_save).setOnClickListener(this);
        etConfig = findViewById(R.id.et_config);
        etConfig.setText(AppUtils.getConfigData(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_save:
                // Only the ends are trimmed; lines are saved as typed with no check of their
                // format, so a blank field saves an empty string and a mistyped line reaches the
                // readers unchanged.
                AppUtils.setConfigData(this, etConfig.getText().toString().trim());
                toast("保存成功，重新加速后生效");
                finish();
                break;
        }
    }
}
