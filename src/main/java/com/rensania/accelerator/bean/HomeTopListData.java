/*
 * Holds one ranking list: its id, its name and its games, with plain getters and setters. The game
 * list is stored and returned as the same object, without copying.
 */
package com.rensania.accelerator.bean;

import java.io.Serializable;
import java.util.List;

public class HomeTopListData implements Serializable {
    private List<GameData> gamelist;
    private long tid;
    private String topname;

    public long getTid() {
        return tid;
    }

    public void setTid(long tid) {
        this.tid = tid;
    }

    public String getTopname() {
        return topname;
    }

    public void setTopname(String topname) {
        this.topname = topname;
    }

    public List<GameData> getGamelist() {
        return gamelist;
    }

    public void setGamelist(List<GameData> gamelist) {
        this.gamelist = gamelist;
    }
}
