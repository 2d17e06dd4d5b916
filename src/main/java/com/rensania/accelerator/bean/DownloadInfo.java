/*
 * Defines the persisted record of one game download, mapped by xUtils annotations to the
 * DownloadInfo table, with one column per field. The accessors are plain: they neither validate
 * nor convert values, so every rule on them is left to the code that fills and saves the record.
 */
package com.rensania.accelerator.bean;

import com.rensania.accelerator.util.download.DownloadState;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Describe: 游戏下载记录, one row per game (kept by DownloadManager through DbUtils)
 */
@Table(name = "DownloadInfo")
public class DownloadInfo {

    /**
     * isId with autoGen false means the database never assigns this key, so setGameId must run
     * before the record is saved.
     */
    @Column(name = "gameid", isId = true, autoGen = false)
    private long gameId;

    /**
     * A freshly built record starts as STOPPED until a state is set.
     */
    @Column(name = "state")
    private DownloadState state = DownloadState.STOPPED;

    @Column(name = "url")
    private String url;

    @Column(name = "gameName")
    private String gameName;

    @Column(name = "packName")
    private String packName;

    @Column(name = "fileSavePath")
    private String fileSavePath;

    @Column(name = "progress")
    private int progress;//0..100

    public long getGameId() {
        return gameId;
    }

    public void setGameId(long gameId) {
        this.gameId = gameId;
    }

    public DownloadState getState() {
        return state;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Nothing here clamps the value, so keeping it in the 0..100 range is up to the caller.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }
}
