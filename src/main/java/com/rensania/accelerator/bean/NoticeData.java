package com.rensania.accelerator.bean;

import java.io.Serializable;

/**
 * 公告/开屏广告: id is saved and sent back on the next request. type 1 is a text notice, 2 an image
 * notice whose image is data. show_time is the display time in seconds; link_mode 1 opens the pay
 * page, 2 opens link_url. A positive next_interval asks again after that many seconds.
 */
public class NoticeData implements Serializable {
    private long id;
    private int type;
    private String data;
    private int show_time;
    private int link_mode;
    private String link_url;
    private int next_interval;

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public int getShow_time() {
        return show_time;
    }

    public int getLink_mode() {
        return link_mode;
    }

    public String getLink_url() {
        return link_url;
    }

    public int getNext_interval() {
        return next_interval;
    }
}
