// Stand-in for the operator one-click-login SDK's auth-page settings (com.mobile.auth.gatewayauth.AuthUIConfig).
// The app only receives one and reads whether the privacy box starts checked.
package com.mobile.auth.gatewayauth;

public class AuthUIConfig {
    private boolean privacyState;

    public boolean isPrivacyState() {
        return privacyState;
    }
}
