package com.rensania.accelerator.bean;

import java.io.Serializable;

/**
 * 打开QQ: type 1 opens a chat with the QQ number num; any other type joins the group num.
 */
public class OpenQQData implements Serializable {
    private int type;
    private String num;

    public int getType() {
        return type;
    }

    public String getNum() {
        return num;
    }
}
