package com.rensania.accelerator.bean;

import java.io.Serializable;

/**
 * 分享数据 from the web page: type "qq" shares to QQ, "pyq" to WeChat moments, anything else to a
 * WeChat chat. host is the shared link, shareImg its thumbnail.
 */
public class ShareDate implements Serializable {
    private String type;
    private String shareImg;
    private String host;
    private String title;
    private String description;

    public String getType() {
        return type;
    }

    public String getShareImg() {
        return shareImg;
    }

    public String getHost() {
        return host;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
