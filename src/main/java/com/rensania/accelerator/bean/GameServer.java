package com.rensania.accelerator.bean;

import java.io.Serializable;

/**
 * 游戏加速服务器: one entry of GameData.svrlist. id is the value compared with def_acc_id and kept as
 * lastAccId; name is the label shown for it.
 */
public class GameServer implements Serializable {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
