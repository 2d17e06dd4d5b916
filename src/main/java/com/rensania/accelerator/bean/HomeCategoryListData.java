package com.rensania.accelerator.bean;

import java.io.Serializable;

/**
 * 游戏分类/标签: typeid and typename identify it, img is its picture. select is local only: it marks
 * the chosen category in a type list.
 */
public class HomeCategoryListData implements Serializable {
    private long typeid;
    private String typename;
    private String img;
    private boolean select;

    public long getTypeid() {
        return typeid;
    }

    public String getTypename() {
        return typename;
    }

    public String getImg() {
        return img;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
