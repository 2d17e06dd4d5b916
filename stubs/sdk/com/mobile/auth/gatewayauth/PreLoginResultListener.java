// Stand-in for the operator one-click-login SDK's prefetch callback
// (com.mobile.auth.gatewayauth.PreLoginResultListener).
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String ret);
}
