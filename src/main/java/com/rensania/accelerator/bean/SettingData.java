/*
 * A serializable record of string settings, read-only except for the invite code. The game-pay
 * flag is stored as a string and turned into a boolean when read.
 */
package com.rensania.accelerator.bean;

import java.io.Serializable;

public class SettingData implements Serializable {

    private String qq_qun;
    private String qq_qunkey;
    private String qq;
    private String login_tovip;
    private String login_viptext;
    private String isgamepay;
    private String paymenturl;
    private String invite_code;//邀请码

    public String getInvite_code() {
        return invite_code;
    }

    public void setInvite_code(String invite_code) {
        this.invite_code = invite_code;
    }

    public String getPaymenturl() {
        return paymenturl;
    }

    public String getLogin_tovip() {
        return login_tovip;
    }

    public String getQq_qun() {
        return qq_qun;
    }

    public String getQq_qunkey() {
        return qq_qunkey;
    }

    public String getQq() {
        return qq;
    }

    public String getLogin_viptext() {
        return login_viptext;
    }

    public boolean isGamePayOpen(){
        // Comparing from the literal side makes a null flag give false instead of throwing; only
        // exactly "1" counts as open, so "true" or " 1" read as closed.
        return "1".equals(isgamepay);
    }
}
