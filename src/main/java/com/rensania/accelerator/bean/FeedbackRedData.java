/*
 * Holds two long time values, one for notices and one for activity notices, plus a news integer,
 * each with a plain getter and setter. The class has no logic, so what each value means is set by
 * whoever fills it.
 */
package com.rensania.accelerator.bean;

import java.io.Serializable;

public class FeedbackRedData implements Serializable {
    private long noticetime;//公告时间
    private long hdredtime;//活动公告
    private int news;

    public long getNoticetime() {
        return noticetime;
    }

    public void setNoticetime(long noticetime) {
        this.noticetime = noticetime;
    }

    public long getHdredtime() {
        return hdredtime;
    }

    public void setHdredtime(long hdredtime) {
        this.hdredtime = hdredtime;
    }

    public int getNews() {
        return news;
    }

    public void setNews(int news) {
        this.news = news;
    }
}
