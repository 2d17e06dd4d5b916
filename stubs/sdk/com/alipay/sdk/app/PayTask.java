// Stand-in for the Alipay SDK's pay entry point (com.alipay.sdk.app.PayTask).
// Billing stand-in: it takes over Alipay order-pay URLs (so the WebView does not load them) and
// always answers unpaid, result "6001" (user cancelled) with no return URL. Never "9000".
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.util.H5PayResultModel;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public boolean payInterceptorWithUrl(String url, boolean isShowPayLoading, final H5PayCallback callback) {
        if (!isAlipayOrderUrl(url)) {
            return false;
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onPayResult(new H5PayResultModel("6001", ""));
                }
            });
        }
        return true;
    }

    // An order-pay URL of Alipay's web cashier: an alipay.com host with the gateway.do or cashier page.
    private static boolean isAlipayOrderUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        if (host == null || path == null) {
            return false;
        }
        host = host.toLowerCase();
        if (!host.equals("alipay.com") && !host.endsWith(".alipay.com")) {
            return false;
        }
        return path.endsWith("/gateway.do") || path.startsWith("/cashier/");
    }
}
