package com.rensania.accelerator.bean;

import java.io.Serializable;

/**
 * 首页库广告位: an ad card with a title, picture and content. link_mode 3 points at the game gameid
 * (with its icon smallImgUrl and its space-separated tags gametab); any other mode opens link_url.
 */
public class HomeLibraryAdData implements Serializable {
    private String title;
    private String imageurl;
    private int link_mode;
    private String smallImgUrl;
    private String gametab;
    private String content;
    private long gameid;
    private String link_url;

    public String getTitle() {
        return title;
    }

    public String getImageurl() {
        return imageurl;
    }

    public int getLink_mode() {
        return link_mode;
    }

    public String getSmallImgUrl() {
        return smallImgUrl;
    }

    public String getGametab() {
        return gametab;
    }

    public String getContent() {
        return content;
    }

    public long getGameid() {
        return gameid;
    }

    public String getLink_url() {
        return link_url;
    }
}
