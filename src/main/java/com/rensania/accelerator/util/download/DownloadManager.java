/*
 * Keeps the download records loaded from DbUtils at first use and runs at most one xUtils GET per
 * game id, tracked in callbackMap. The GameData form of startDownload creates or reuses a record,
 * resets it when the URL changed, stores it, and passes it to the record form. The record form
 * sets WAITING and starts the task, and its DownloadCallback then moves the record to STARTED,
 * FINISHED, ERROR or STOPPED. Each state change is saved and pushed to every view registered for
 * that game in holderMap. stopDownload and removeDownload cancel the task, and removal also drops
 * the record, its row and its files.
 */
package com.rensania.accelerator.util.download;

import android.content.Context;
import android.text.TextUtils;

import com.rensania.accelerator.bean.DownloadInfo;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.DbUtils;
import com.rensania.accelerator.util.HttpRequestUtil;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.MsgUtis;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 游戏下载管理: one download per game, each kept as a DownloadInfo row (DbUtils) and saved at every
 * state change. The apk goes to getExternalFilesDir(null)/<gameid>.apk, through a ".tmp" file while
 * loading (xUtils, resumed from where it stopped). The views showing a game's download are kept by
 * key (list id or game id + name); all calls to them come on the main thread.
 */
public class DownloadManager {

    /**
     * Created on the first getInstance call, which also loads every stored record.
     */
    private static DownloadManager downloadManager;

    /**
     * The records shared by every lookup. A game is found by a linear scan, and the first match
     * wins.
     */
    private final List<DownloadInfo> downloadInfoList = new ArrayList<>();
    // 正在进行的下载, by game id
    private final Map<Long, DownloadCallback> callbackMap = new HashMap<>();
    /**
     * Maps a game id to a map from key to view holder. attach keeps each holder under one game
     * only.
     */
    private final Map<Long, Map<String, DownloadViewHolder>> holderMap = new HashMap<>();

    private DownloadManager() {
        // A null result from the database is treated as having no records.
        List<DownloadInfo> list = DbUtils.getInstance().findAll();
        if (list != null) {
            downloadInfoList.addAll(list);
        }
    }

    public static DownloadManager getInstance() {
        if (downloadManager == null) {
            synchronized (DownloadManager.class) {
                if (downloadManager == null) {
                    downloadManager = new DownloadManager();
                }
            }
        }
        return downloadManager;
    }

    /**
     * Returns null when the game has no record. Callers use that to tell a new game from a known
     * one.
     */
    public DownloadInfo getDownLoadInfoByGameId(long gameId) {
        for (DownloadInfo info : downloadInfoList) {
            if (info.getGameId() == gameId) {
                return info;
            }
        }
        return null;
    }

    /**
     * Downloads the game's gamedown URL, reusing its record if it has one. The record is stored
     * first: if that fails nothing starts.
     */
    public void startDownload(Context context, GameData gameData, DownloadViewHolder viewHolder, String key) throws DbException {
        long gameId = gameData.getGameid();
        String url = gameData.getGamedown();
        DownloadInfo info = getDownLoadInfoByGameId(gameId);
        boolean isNew = info == null;
        if (isNew) {
            info = new DownloadInfo();
            info.setGameId(gameId);
        }
        // TextUtils.equals counts two nulls as equal. A new record has no URL, so any download URL
        // counts as changed. An unchanged URL keeps the file path and progress, so xUtils can
        // resume from the .tmp file.
        if (!TextUtils.equals(url, info.getUrl())) {
            // 新的下载地址(新版本): 从头下载
            DownloadCallback callback = callbackMap.remove(gameId);
            if (callback != null) {
                callback.cancel();
            }
            deleteFile(info);
            info.setUrl(url);
            // The file is named after the game id, so game 42 saves to 42.apk in the app's
            // external files folder.
            info.setFileSavePath(new File(context.getExternalFilesDir(null), gameId + ".apk").getAbsolutePath());
            info.setProgress(0);
        }
        info.setGameName(gameData.getName());
        info.setPackName(gameData.getPackname());
        DbUtils.getInstance().getDbManager().saveOrUpdate(info);
        if (isNew) {
            downloadInfoList.add(info);
            // The count message is sent only for a new record, because that is the only case where
            // the number of records grows.
            MsgUtis.sendMsg2UI(context, Constants.MSG_DOWNLOAD_COUNT_CHANGE, "");
        }
        startDownload(info, viewHolder, key);
    }

    /**
     * Starts (or resumes) the download; one already running only gets the view attached.
     */
    public void startDownload(DownloadInfo downloadInfo, DownloadViewHolder viewHolder, String key) {
        // The listed record with the same game id is used in place of the caller's object, so
        // every change lands on the shared record. An unknown record is taken into the list, with
        // no count message.
        DownloadInfo info = getDownLoadInfoByGameId(downloadInfo.getGameId());
        if (info == null) {
            info = downloadInfo;
            downloadInfoList.add(info);
        }
        attach(info.getGameId(), viewHolder, key);
        DownloadCallback callback = callbackMap.get(info.getGameId());
        // A callback that is in the map and not cancelled means a task is running, so the view
        // only gets the current state. A stopped task still sits in the map until onFinished and
        // counts as cancelled, so it is replaced here.
        if (callback != null && !callback.isCancelled()) {
            if (viewHolder != null) {
                viewHolder.update(info);
            }
            return;
        }
        info.setState(DownloadState.WAITING);
        DbUtils.getInstance().save(info);
        callback = new DownloadCallback(info);
        // Putting the new callback in the map makes any older task for this game stale.
        callbackMap.put(info.getGameId(), callback);
        update(info);

        // The download URL goes through the same server override as HttpRequestUtil requests.
        RequestParams params = new RequestParams(HttpRequestUtil.toServerUrl(info.getUrl()));
        params.setSaveFilePath(info.getFileSavePath());
        // Auto-resume keeps partial data between attempts. Auto-rename off keeps the file at the
        // chosen path.
        params.setAutoResume(true);
        params.setAutoRename(false);
        params.setCancelFast(true);
        // cancel() and isCancelled() can only reach the task once this assignment has run.
        callback.cancelable = x.http().get(params, callback);
    }

    /**
     * Attaches a view to the game's download (running or not), under key.
     */
    public void setCallback(long gameId, DownloadViewHolder viewHolder, String key) {
        attach(gameId, viewHolder, key);
    }

    public void stopDownload(DownloadInfo downloadInfo) {
        DownloadInfo info = getDownLoadInfoByGameId(downloadInfo.getGameId());
        if (info == null) {
            info = downloadInfo;
        }
        // STOPPED is set before the cancel. onCancelled only rewrites WAITING or STARTED, so this
        // state stays.
        info.setState(DownloadState.STOPPED);
        DbUtils.getInstance().save(info);
        DownloadCallback callback = callbackMap.get(info.getGameId());
        if (callback != null) {
            callback.cancel();
        }
        update(info);
    }

    /**
     * Cancels the download and deletes its record and files.
     */
    public void removeDownload(DownloadInfo downloadInfo) {
        long gameId = downloadInfo.getGameId();
        DownloadInfo info = getDownLoadInfoByGameId(gameId);
        if (info == null) {
            info = downloadInfo;
        }
        // The task leaves the map before it is cancelled, so its final callbacks do not save the
        // record that is being deleted.
        DownloadCallback callback = callbackMap.remove(gameId);
        if (callback != null) {
            callback.cancel();
        }
        downloadInfoList.remove(info);
        DbUtils.getInstance().delete(info);
        deleteFile(info);
        // Only holders still showing this record, whether the listed object or the caller's, are
        // cleared, compared by identity. They stay registered in holderMap.
        for (DownloadViewHolder holder : holders(gameId)) {
            if (holder.downloadInfo == info || holder.downloadInfo == downloadInfo) {
                holder.setDownloadInfo(null);
            }
        }
    }

    private void deleteFile(DownloadInfo info) {
        if (!TextUtils.isEmpty(info.getFileSavePath())) {
            // Both the finished apk and the partial .tmp file are deleted. A file that does not
            // exist is skipped without error.
            new File(info.getFileSavePath()).delete();
            new File(info.getFileSavePath() + ".tmp").delete();
        }
    }

    // A view shows one game: it leaves the game it showed before.
    private void attach(long gameId, DownloadViewHolder viewHolder, String key) {
        if (viewHolder == null) {
            return;
        }
        for (Map<String, DownloadViewHolder> holders : holderMap.values()) {
            // Removes every key under which this holder is registered, in every game. For example,
            // a list row reused from game 1 for game 2 stops getting game 1's updates.
            holders.values().removeAll(Collections.singleton(viewHolder));
        }
        Map<String, DownloadViewHolder> holders = holderMap.get(gameId);
        if (holders == null) {
            holders = new HashMap<>();
            holderMap.put(gameId, holders);
        }
        // Registering a holder under a key that is already in use replaces the holder registered
        // there.
        holders.put(key, viewHolder);
    }

    private List<DownloadViewHolder> holders(long gameId) {
        Map<String, DownloadViewHolder> holders = holderMap.get(gameId);
        // A copy is returned, so holders can attach or detach during a notification loop without
        // breaking it.
        return holders == null ? new ArrayList<DownloadViewHolder>() : new ArrayList<>(holders.values());
    }

    private void update(DownloadInfo info) {
        for (DownloadViewHolder holder : holders(info.getGameId())) {
            holder.update(info);
        }
    }

    /**
     * xUtils calls it on the main thread. Only the game's current task changes the record: an
     * older one (cancelled, restarted) is ignored.
     */
    private class DownloadCallback implements Callback.ProgressCallback<File> {

        private final DownloadInfo info;
        private Callback.Cancelable cancelable;

        DownloadCallback(DownloadInfo info) {
            this.info = info;
        }

        /**
         * Identity check against the map. A restart replaces the entry and a removal deletes it,
         * and either one makes this task stale.
         */
        private boolean isCurrent() {
            return callbackMap.get(info.getGameId()) == this;
        }

        boolean isCancelled() {
            return cancelable != null && cancelable.isCancelled();
        }

        void cancel() {
            if (cancelable != null) {
                cancelable.cancel();
            }
        }

        private void setState(DownloadState state) {
            info.setState(state);
            DbUtils.getInstance().save(info);
            update(info);
        }

        @Override
        public void onWaiting() {
            // The stored state is not changed here, because startDownload has already set it to
            // WAITING.
            if (!isCurrent()) return;
            for (DownloadViewHolder holder : holders(info.getGameId())) {
                holder.onWaiting();
            }
        }

        @Override
        public void onStarted() {
            if (!isCurrent()) return;
            setState(DownloadState.STARTED);
            for (DownloadViewHolder holder : holders(info.getGameId())) {
                holder.onStarted();
            }
        }

        @Override
        public void onLoading(long total, long current, boolean isDownloading) {
            // total is unknown (0 or less) when the server sends no length
            if (!isCurrent() || info.getState() != DownloadState.STARTED || !isDownloading || total <= 0) return;
            info.setProgress((int) Math.min(100, current * 100 / total));
            for (DownloadViewHolder holder : holders(info.getGameId())) {
                holder.onLoading(total, current, isDownloading);
            }
        }

        @Override
        public void onSuccess(File result) {
            if (!isCurrent()) return;
            // The record takes the path of the file that xUtils actually delivered.
            info.setFileSavePath(result.getAbsolutePath());
            info.setProgress(100);
            setState(DownloadState.FINISHED);
            for (DownloadViewHolder holder : holders(info.getGameId())) {
                holder.onSuccess(result);
            }
            // 自动安装 (BaseWithAccDiologActivity opens the installer)
            MsgUtis.sendMsg2UI1(x.app(), Constants.MSG_AUTO_INSTALL, "" + info.getGameId());
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            if (!isCurrent()) return;
            LogUtis.e("DownloadManager", info.getGameId() + " " + ex);
            // ERROR is saved, and the task stays in the map until onFinished.
            setState(DownloadState.ERROR);
            for (DownloadViewHolder holder : holders(info.getGameId())) {
                holder.onError(ex, isOnCallback);
            }
        }

        @Override
        public void onCancelled(CancelledException cex) {
            if (!isCurrent()) return;
            // A state that is already STOPPED, for example from stopDownload, is left as it is.
            if (info.getState() == DownloadState.WAITING || info.getState() == DownloadState.STARTED) {
                setState(DownloadState.STOPPED);
            }
            for (DownloadViewHolder holder : holders(info.getGameId())) {
                holder.onCancelled(cex);
            }
        }

        @Override
        public void onFinished() {
            if (isCurrent()) {
                // Called after success, error or cancel. Only the current task removes its entry,
                // so a newer task for the same game stays registered.
                callbackMap.remove(info.getGameId());
            }
        }
    }
}
