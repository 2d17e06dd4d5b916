/*
 * Holds one topic: a burl string, the topic id, the topic name and its games, with plain getters
 * and setters. The list passed to setGamelist is kept as is, so later changes to it also show
 * through getGamelist.
 */
package com.rensania.accelerator.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 专题数据
 */
public class HomeTopicListData implements Serializable {

    private String burl;
    private long ztid;
    private String ztname;
    private List<GameData> gamelist;

    public String getBurl() {
        return burl;
    }

    public void setBurl(String burl) {
        this.burl = burl;
    }

    public long getZtid() {
        return ztid;
    }

    public void setZtid(long ztid) {
        this.ztid = ztid;
    }

    public String getZtname() {
        return ztname;
    }

    public void setZtname(String ztname) {
        this.ztname = ztname;
    }

    public List<GameData> getGamelist() {
        return gamelist;
    }

    public void setGamelist(List<GameData> gamelist) {
        this.gamelist = gamelist;
    }
}
