/*
 * Subclasses the Umeng WeChat callback activity without adding any behavior.
 */
package com.rensania.accelerator.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
