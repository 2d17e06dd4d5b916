// Stand-in for the ByteDance (Pangle) ad SDK's manager (com.bytedance.sdk.openadsdk.TTAdManager).
// Created with its public no-arg constructor (the real SDK hands one out after its init).
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    public TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
