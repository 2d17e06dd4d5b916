package com.rensania.accelerator.bean;

import java.io.Serializable;

/**
 * 消息: title, msg and sendtime are shown. typeid 1 has no detail, 2 opens the detail of gameid, any
 * other type opens url.
 */
public class MessageData implements Serializable {
    private String title;
    private String msg;
    private String sendtime;
    private int typeid;
    private long gameid;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getMsg() {
        return msg;
    }

    public String getSendtime() {
        return sendtime;
    }

    public int getTypeid() {
        return typeid;
    }

    public long getGameid() {
        return gameid;
    }

    public String getUrl() {
        return url;
    }
}
