/*
 * Holds the result of a game acceleration request: a type, a title and its link, the game packages
 * it covers, and two remaining-time values. There are only getters, so the values come from
 * deserialization and are read-only afterwards.
 */
package com.rensania.accelerator.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Describe: 加速结果返回数据
 */
public class AccCallbackData implements Serializable {

    private int type;
    private String title;//标题
    private String title_url;//标题连接地址
    private List<AllowPack> game_info;//游戏包名列表
    private long total_remain;//游戏今日总时点
    private long vip_remain;//游戏套餐内剩余时点

    /**
     * Returns the game_info field itself rather than a copy, so it is null until that field has
     * been filled.
     */
    public List<AllowPack> getAllowList() {
        return game_info;
    }

    public long getVip_remain() {
        return vip_remain;
    }

    public String getTitle() {
        return title;
    }

    public String getTitle_url() {
        return title_url;
    }

    public int getType() {
        return type;
    }

    public long getTotalRemain() {
        return total_remain;
    }

    public static class AllowPack implements Serializable {
        private String packname;
        private String activity;

        public String getPackname() {
            return packname;
        }
    }
}
