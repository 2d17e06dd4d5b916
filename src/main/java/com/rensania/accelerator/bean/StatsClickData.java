package com.rensania.accelerator.bean;

import java.io.Serializable;

/**
 * 点击统计: one queued click (kept as JSON in pref sp_stats_click until it is reported). type is the
 * place clicked, tid the id of what was clicked, userid the user ("" when logged out), addtime the
 * click time in seconds.
 */
public class StatsClickData implements Serializable {
    private int type;
    private long tid;
    private String userid;
    private long addtime;

    public StatsClickData(int type, long tid, String userid, long addtime) {
        this.type = type;
        this.tid = tid;
        this.userid = userid;
        this.addtime = addtime;
    }

    public int getType() {
        return type;
    }

    public long getTid() {
        return tid;
    }

    public String getUserid() {
        return userid;
    }

    public long getAddtime() {
        return addtime;
    }
}
