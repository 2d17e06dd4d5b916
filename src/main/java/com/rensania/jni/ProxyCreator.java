/*
 * Lazily creates one shared IGameSpeedup and one NetworkSelector under the class lock. The
 * selector uses that implementation as its net-id listener, so it is returned only after
 * getProxyInterface has run and a non-null context is given.
 */
package com.rensania.jni;

import android.content.Context;

public class ProxyCreator {
    private static IGameSpeedup impl = null;
    private static NetworkSelector _networkSelector = null;

    public synchronized static IGameSpeedup getProxyInterface() {
        if (impl == null) {
            impl = new GameSpeedupImpl();
        }
        return impl;
    }

    public synchronized static void setVpnProtectContext(Context ctx) {
        // Forwards only to an existing implementation and never creates one.
        IGameSpeedup current = impl;
        if (current != null) {
            current.setVpnProtectContext(ctx);
        }
    }

    public synchronized static NetworkSelector getNetIdSelector(Context context)
    {
        if (_networkSelector == null && context != null && impl != null) {
            _networkSelector = new NetworkSelector((INetworkNetIdChange)impl);
        }
        return _networkSelector;
    }
}
