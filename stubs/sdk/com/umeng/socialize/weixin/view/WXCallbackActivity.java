// Stand-in for the Umeng share SDK's WeChat callback screen
// (com.umeng.socialize.weixin.view.WXCallbackActivity). WeChat never calls back here.
package com.umeng.socialize.weixin.view;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
