package com.rensania.accelerator.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 新游预约专题: ztid and ztname identify it; gamelist groups its games by release time.
 */
public class HomeReservationListData implements Serializable {
    private long ztid;
    private String ztname;
    private List<GamelistBean> gamelist;

    public long getZtid() {
        return ztid;
    }

    public String getZtname() {
        return ztname;
    }

    public List<GamelistBean> getGamelist() {
        return gamelist;
    }

    /**
     * The games of one release time.
     */
    public static class GamelistBean implements Serializable {
        private String time;
        private List<GameData> games;

        public String getTime() {
            return time;
        }

        public List<GameData> getGames() {
            return games;
        }
    }
}
