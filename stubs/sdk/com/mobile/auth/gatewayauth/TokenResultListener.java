// Stand-in for the operator one-click-login SDK's result callback
// (com.mobile.auth.gatewayauth.TokenResultListener). Both methods receive a TokenRet JSON string.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
