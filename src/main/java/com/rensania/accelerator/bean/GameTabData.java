package com.rensania.accelerator.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 标签游戏列表: one page of games for a game tab (GameTabActivity).
 */
public class GameTabData implements Serializable {
    private List<GameData> gamelist;

    public List<GameData> getGamelist() {
        return gamelist;
    }
}
