// Stand-in for the operator one-click-login SDK's auth-page click callback
// (com.mobile.auth.gatewayauth.AuthUIControlClickListener). The stand-in shows no auth page.
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String jsonStr);
}
