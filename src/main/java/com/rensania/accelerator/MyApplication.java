package com.rensania.accelerator;

import android.app.Application;

import org.xutils.x;

/**
 * The application: sets up xUtils, whose x.app() and database the app reads everywhere.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
    }
}
