package com.rensania.jni;

/**
 * Speedup events passed on by GameSpeedupImpl.CAccEventCbWrapper.
 */
public interface IAccEventCallback {
    public void onAccSpeedupStep(int nStep);
    public void onAccProxyDisconnectd();
    public void onResultAccDoSpeedupGame(String sJson);
}
