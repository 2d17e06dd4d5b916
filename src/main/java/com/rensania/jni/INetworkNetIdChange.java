package com.rensania.jni;

/**
 * Told by NetworkSelector when the cellular or Wi-Fi net id changes.
 */
public interface INetworkNetIdChange {
    public void OnCellularNetIdChange(int netid);
    public void OnWifiNetIdChange(int netid);
}
