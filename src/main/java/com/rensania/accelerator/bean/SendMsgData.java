/*
 * A serializable game id and check code pair, exposed through getters only, with no setters.
 */
package com.rensania.accelerator.bean;

import java.io.Serializable;

public class SendMsgData implements Serializable{

    private String gameid;
    private String checkcode;

    public String getCheckcode() {
        return checkcode;
    }

    public String getGameid() {
        return gameid;
    }

}
