package com.rensania.accelerator.activity;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rensania.accelerator.util.ActivityManager;
import com.rensania.accelerator.util.GsonTool;
import com.rensania.accelerator.util.HttpRequestUtil;

/**
 * Base of every screen: a request helper answering through onResponseObject, a Gson helper, the
 * paused flag and toasts. It also keeps util.ActivityManager told which activity is current.
 */
public class BaseActivity extends AppCompatActivity implements HttpRequestUtil.OnGetResponseDataListener {
    /**
     * Ready as soon as super.onCreate returns in a subclass. Its answers come to onResponseObject.
     */
    protected HttpRequestUtil requestUtil;
    protected GsonTool mGsonTool;
    /**
     * True between onPause and the next onResume, so receivers can tell whether this activity is
     * the one in front.
     */
    public boolean isPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestUtil = new HttpRequestUtil(this);
        requestUtil.setOnGetResponseDataListener(this);
        mGsonTool = new GsonTool();
        ActivityManager.getInstance().add(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
        ActivityManager.getInstance().setCurrent(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.getInstance().remove(this);
    }

    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
    }

    /**
     * Callers include JavaScript-bridge threads, so the toast is posted to the main thread.
     */
    public void toast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void toast(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
