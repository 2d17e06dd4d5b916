package com.rensania.accelerator.bean;

import java.io.Serializable;

/**
 * Describe: 加速信息
 */
public class AccInfoData implements Serializable {

    private int p_delay;//探测延迟
    private int l_delay;//丢包延迟
    private String p_lost;//探测丢包

    /**
     * 获取加延时
     *
     * @return 延迟
     */
    public int getDelay() {
        // The total delay is the sum of both parts; for example, 30 + 12 gives 42.
        return p_delay + l_delay;
    }

    /**
     * 获取丢包率
     *
     * @return 丢包率
     */
    public String getLost() {
        return p_lost;
    }
}
