/*
 * Wraps one entry of the home acceleration list: an itemType integer plus slots for reservation,
 * category, ranking, library-ad and topic data. The constructor sets only itemType, and the other
 * slots start null until their setters are called. Nothing here ties a given itemType to the slot
 * that is filled, so code that reads an entry must match the two itself.
 */
package com.rensania.accelerator.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 首页加速界面数据bean
 */
public class HomeListData implements Serializable {
    /**
     * itemType
     */
    private int itemType;
    /**
     * 预约数据
     */
    private HomeReservationListData reservationListData;
    /**
     * 分类数据
     */
    private List<HomeCategoryListData> categoryListData;
    /**
     * 排行榜数据
     */
    private HomeTopListData topListData;
    /**
     * 首页库广告位数据
     */
    private HomeLibraryAdData homeLibraryAdData;
    /**
     * 专题数据
     */
    private HomeTopicListData topicListData;

    public HomeLibraryAdData getHomeLibraryAdData() {
        return homeLibraryAdData;
    }

    public void setHomeLibraryAdData(HomeLibraryAdData homeLibraryAdData) {
        this.homeLibraryAdData = homeLibraryAdData;
    }

    public HomeReservationListData getReservationListData() {
        return reservationListData;
    }

    public void setReservationListData(HomeReservationListData reservationListData) {
        this.reservationListData = reservationListData;
    }

    public List<HomeCategoryListData> getCategoryListData() {
        return categoryListData;
    }

    public void setCategoryListData(List<HomeCategoryListData> categoryListData) {
        this.categoryListData = categoryListData;
    }

    public HomeTopListData getTopListData() {
        return topListData;
    }

    public void setTopListData(HomeTopListData topListData) {
        this.topListData = topListData;
    }

    /**
     * This is the only constructor, so the class has no no-argument constructor and an itemType
     * must always be supplied.
     */
    public HomeListData(int itemType) {
        this.itemType = itemType;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public HomeTopicListData getTopicListData() {
        return topicListData;
    }

    public void setTopicListData(HomeTopicListData topicListData) {
        this.topicListData = topicListData;
    }

}
