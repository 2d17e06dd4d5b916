package com.valmeza.mno.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * 业务参数: the operator token with the number it vouches for (only when verifying a given
 * number) and the app's package, as the backend receives them.
 */
public class MNOBizContent {

    private String token;
    private String phone;
    private String packageName;

    public MNOBizContent(String token, String phone, String packageName) {
        this.token = token;
        this.phone = phone;
        this.packageName = packageName;
    }

    /** JSON of the set fields in this order (null fields are left out). */
    public String toJson() {
        JSONObject json = new JSONObject(true);
        json.put("token", token);
        json.put("phone", phone);
        json.put("packageName", packageName);
        return json.toJSONString();
    }
}
