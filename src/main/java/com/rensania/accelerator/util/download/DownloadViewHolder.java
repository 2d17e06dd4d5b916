package com.rensania.accelerator.util.download;

import android.view.View;

import com.rensania.accelerator.bean.DownloadInfo;

import java.io.File;

import org.xutils.common.Callback;

/**
 * A view that shows one game's download. DownloadManager calls it on the main thread: update at
 * each state change, then the callback of that change; onLoading with the byte counts.
 */
public abstract class DownloadViewHolder {

    protected DownloadInfo downloadInfo;

    public DownloadViewHolder(View view, DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }

    public void setDownloadInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }

    // 状态变化; a holder told about another record than its own is moved onto it
    public void update(DownloadInfo downloadInfo) {
        if (this.downloadInfo != downloadInfo) {
            setDownloadInfo(downloadInfo);
        }
    }

    public abstract void onWaiting();

    public abstract void onStarted();

    public abstract void onLoading(long total, long current, boolean isDownloading);

    public abstract void onSuccess(File result);

    public abstract void onError(Throwable ex, boolean isOnCallback);

    public abstract void onCancelled(Callback.CancelledException cex);
}
