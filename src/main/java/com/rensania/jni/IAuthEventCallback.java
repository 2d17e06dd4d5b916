package com.rensania.jni;

/**
 * Login-server events passed on by GameSpeedupImpl.CAccEventCbWrapper.
 */
public interface IAuthEventCallback {
    public void onLoginServerConnected(String ip, int port);
    public void onLoginServerDisConnected(String ip, int port);
    public void onLoginServerNotifyInfo(String sJson);
}
