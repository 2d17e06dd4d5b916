package com.rensania.accelerator.bean;

import java.io.Serializable;

/**
 * 排行榜分类: id selects the ranking, name is its tab title.
 */
public class RankTypeData implements Serializable {
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
