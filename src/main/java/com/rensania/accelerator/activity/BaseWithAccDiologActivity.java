package com.rensania.accelerator.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.rensania.accelerator.bean.DownloadInfo;
import com.rensania.accelerator.dialog.DiologManager;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.DbUtils;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.MsgUtis;
import com.rensania.accelerator.util.download.DownloadManager;

import java.io.File;

/**
 * Base of the screens that show the acceleration dialogs. It receives MsgUtis.sendMsg2UI1
 * (Constants.BROADCAST_ACTION_ACTIVITY1): key 7 token invalid, 56 time used up, 59 acceleration
 * error, 62 install a downloaded game. Only the activity in front (not paused) shows the dialog.
 * A game installed arrives as key 72 (Constants.MSG_GAME_INSTALLED), which closes the install
 * dialog and calls onInstallCallback.
 */
public class BaseWithAccDiologActivity extends BaseActivity {
    private AccDiologReceiver mAccDiologReceiver;

    /**
     * The one receiver for the system's package-added broadcast, registered on the application
     * the first time one of these activities is created, and kept for the life of the process. It
     * turns each installed package into key 72 (content: the package name), which AuthService
     * and these activities wait for.
     */
    private static GameInstalledReceiver sGameInstalledReceiver;
    private static Context sGameInstalledContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerGameInstalledReceiver(getApplicationContext());
        mAccDiologReceiver = new AccDiologReceiver();
        IntentFilter filter = new IntentFilter(Constants.BROADCAST_ACTION_ACTIVITY1);
        filter.addAction(Constants.BROADCAST_ACTION_ACTIVITY);
        ContextCompat.registerReceiver(this, mAccDiologReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAccDiologReceiver != null) {
            unregisterReceiver(mAccDiologReceiver);
            mAccDiologReceiver = null;
        }
    }

    /**
     * Called after a package has been installed, so the screen can refresh its game buttons.
     */
    protected void onInstallCallback() {
    }

    private static synchronized void registerGameInstalledReceiver(Context appContext) {
        if (sGameInstalledReceiver != null && sGameInstalledContext == appContext) {
            return;
        }
        sGameInstalledReceiver = new GameInstalledReceiver();
        sGameInstalledContext = appContext;
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        // System broadcasts reach a not-exported receiver too.
        ContextCompat.registerReceiver(appContext, sGameInstalledReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private static class GameInstalledReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri data = intent.getData();
            String packageName = data == null ? "" : data.getSchemeSpecificPart();
            LogUtis.e("GameInstalledReceiver", packageName);
            MsgUtis.sendMsg2UI(context, Constants.MSG_GAME_INSTALLED, packageName);
        }
    }

    private class AccDiologReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int key = intent.getIntExtra("key", 0);
            String content = intent.getStringExtra("content");
            if (Constants.BROADCAST_ACTION_ACTIVITY.equals(intent.getAction())) {
                // Every screen refreshes, paused or not: the installer was in front meanwhile.
                if (key == Constants.MSG_GAME_INSTALLED) {
                    DiologManager.getInstance().dismissInstall();
                    onInstallCallback();
                }
                return;
            }
            if (isPause || isFinishing()) {
                return;
            }
            BaseWithAccDiologActivity activity = BaseWithAccDiologActivity.this;
            switch (key) {
                case Constants.MSG_TOKEN_USELESS:
                    DiologManager.getInstance().showTokenUseless(activity);
                    break;
                case Constants.MSG_DIOLOG_TIMEOUT:
                    // Both senders (acceleration stopped with no time left) send no content: a
                    // member's package ran out (type 1), or a free user's time did (type 5).
                    if (AppUtils.isVip(activity)) {
                        DiologManager.getInstance().showVipUseless(activity);
                    } else {
                        DiologManager.getInstance().showVipUseless1(activity);
                    }
                    break;
                case Constants.MSG_ERROR:
                    DiologManager.getInstance().showError(activity, content);
                    break;
                case Constants.MSG_AUTO_INSTALL:
                    installGame(content);
                    break;
            }
        }
    }

    /**
     * Opens the system installer for the downloaded APK of the game whose id is gameId, with the
     * install dialog behind it until key 72 arrives.
     */
    private void installGame(String gameId) {
        if (TextUtils.isEmpty(gameId)) {
            return;
        }
        long id;
        try {
            id = Long.parseLong(gameId);
        } catch (NumberFormatException e) {
            return;
        }
        DownloadInfo info = DownloadManager.getInstance().getDownLoadInfoByGameId(id);
        if (info == null) {
            info = DbUtils.getInstance().findById(id);
        }
        if (info == null || !AppUtils.fileIsExists(info.getFileSavePath())) {
            LogUtis.e("installGame", "no apk for " + gameId);
            return;
        }
        DiologManager.getInstance().showInstallDialog(this);
        try {
            File apkFile = new File(info.getFileSavePath());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(this, "com.rensania.accelerator.fileprovider", apkFile);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            }
            startActivity(intent);
        } catch (Exception e) {
            LogUtis.e("installGame", e.getMessage());
            DiologManager.getInstance().dismissInstall();
        }
    }
}
