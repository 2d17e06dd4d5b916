/*
 * Single-method callback that receives an MNOResult from the operator login flow.
 */
package com.valmeza.mno;

import com.valmeza.mno.bean.MNOResult;

/**
 * 运营商一键登录/号码认证结果回调
 */
public interface MNOCallback {
    void onResult(MNOResult result);
}
