// Stand-in for the Alipay SDK's web-pay result (com.alipay.sdk.util.H5PayResultModel).
// resultCode "9000" would mean paid; the stand-in PayTask never produces it.
package com.alipay.sdk.util;

public class H5PayResultModel {
    private final String resultCode;
    private final String returnUrl;

    public H5PayResultModel(String resultCode, String returnUrl) {
        this.resultCode = resultCode;
        this.returnUrl = returnUrl;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getReturnUrl() {
        return returnUrl;
    }
}
