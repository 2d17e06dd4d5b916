/*
 * Describes a failed acceleration attempt: a type, an integer status, a message, and an Info block
 * with the remaining package time, the remaining game time and the user id. Unlike BaseEntity,
 * status here is an int and info is a typed object rather than raw JSON.
 */
package com.rensania.accelerator.bean;

import java.io.Serializable;

/**
 * Describe: 游戏加速错误信息
 */
public class ErrorData implements Serializable {
    private int type;
    private int status;
    private Info info;

    public int getType() {
        return type;
    }

    private String msg;

    public String getMsg() {
        return msg;
    }

    public Info getInfo() {
        return info;
    }

    public int getStatus() {
        return status;
    }

    /**
     * A non-static inner class, so each Info instance is tied to an ErrorData. It offers getters
     * only.
     */
    public class Info {
        private long vip_remain;//套餐剩余
        private String userid;
        private long total_remain;//游戏剩余时间

        public long getVip_remain() {
            return vip_remain;
        }


        public String getUserid() {
            return userid;
        }

        public long getTotal_remain() {
            return total_remain;
        }
    }
}
