package com.rensania.jni;

/**
 * Receives every event dispatched by GameSpeedupImpl.CAccEventCbWrapper: the login-server events
 * of IAuthEventCallback and the speedup events of IAccEventCallback.
 */
public interface IAccEventCb {
    public void onLoginServerConnected(String ip, int port);
    public void onLoginServerDisConnected(String ip, int port);
    public void onLoginServerNotifyInfo(String sJson);
    public void onAccSpeedupStep(int nStep);
    public void onAccProxyDisconnectd();
    public void onResultAccDoSpeedupGame(String sJson);
}
