/*
 * A serializable server entry with a priority, server string and type, read through getters only;
 * an unset priority reads as 0.
 */
package com.rensania.accelerator.bean;

import java.io.Serializable;

public class ServerData implements Serializable {
    private int priority;
    private String server;
    private String type;

    public int getPriority() {
        return priority;
    }

    public String getServer() {
        return server;
    }

    public String getType() {
        return type;
    }
}
