/*
 * A serializable user account record whose getters expose the fields, some under different names,
 * and turn integer flags into booleans. Only is_reg and currentTime can be changed after creation.
 */
package com.rensania.accelerator.bean;

import java.io.Serializable;

public class UserData implements Serializable {
    private long total_remain;
    private long vip_remain;
    private String userid;
    private String username;
    private String login_token;
    private String vdays;
    private int isvip;
    private int is_reg;
    private String phone;
    private String nickname;
    private int type;
    private long currentTime;
    private int  isrefresh;

    public int getIs_reg() {
        return is_reg;
    }

    public void setIs_reg(int is_reg) {
        this.is_reg = is_reg;
    }

    public String getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Returns the login_token field.
     */
    public String getToken() {
        return login_token;
    }

    public String getVdays() {
        return vdays;
    }

    /**
     * Only the value 1 counts as VIP; 0, 2 or any other value gives false. isRefresh follows the
     * same rule.
     */
    public boolean isVip() {
        return isvip == 1;
    }
    public boolean isRefresh() {
        return isrefresh == 1;
    }
    /**
     * Returns vip_remain, not total_remain; getTotalRemain returns the latter.
     */
    public long getRemain() {
        return vip_remain;
    }

    public String getPhone() {
        return phone;
    }

    public String getNickname() {
        return nickname;
    }

    public int getType() {
        return type;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public long getTotalRemain() {
        return total_remain;
    }
}
