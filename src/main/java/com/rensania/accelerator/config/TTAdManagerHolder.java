package com.rensania.accelerator.config;

import com.bytedance.sdk.openadsdk.TTAdManager;

/**
 * Holds the one ad SDK manager of the app. It is made on first use, so no init step is needed
 * before get().
 */
public class TTAdManagerHolder {
    private static TTAdManager sManager;

    public static synchronized TTAdManager get() {
        if (sManager == null) {
            sManager = new TTAdManager();
        }
        return sManager;
    }
}
