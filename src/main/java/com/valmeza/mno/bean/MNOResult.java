package com.valmeza.mno.bean;

/**
 * 一键登录结果: code "0" = success with data (MNOBizContent JSON); "1".."5" = failure kinds, data null.
 */
public class MNOResult {

    private String code;
    private String msg;
    private String data;

    public MNOResult(String code, String msg, String data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }
}
