package com.rensania.accelerator.bean;

import java.io.Serializable;

/**
 * 首页轮播图: imageurl is the picture. link_mode 1 opens the pay page, 2 opens link_url, 3 opens the
 * detail of gameid; id is reported back on a click.
 */
public class HomeBannerData implements Serializable {
    private long id;
    private String imageurl;
    private int link_mode;
    private String link_url;
    private long gameid;

    public long getId() {
        return id;
    }

    public String getImageurl() {
        return imageurl;
    }

    public int getLink_mode() {
        return link_mode;
    }

    public String getLink_url() {
        return link_url;
    }

    public long getGameid() {
        return gameid;
    }
}
