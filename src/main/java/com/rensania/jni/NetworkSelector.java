/*
 * Keeps one Android network per transport, cellular and Wi‑Fi, available to the app and binds
 * native socket descriptors to it. StartUpNetwork picks a path by API level: at LOLLIPOP and below
 * it blocks, using the legacy network-feature call, and hands the result to the caller's callback
 * once; above that it registers a NetworkCallback whose onAvailable and onLost update the matching
 * NetworkInfoSelector. onNetworkNetIdChange reports id changes to the INetworkNetIdChange
 * listener. BindSocketToNetwork later looks up a selector by that id, so a network must have
 * become available before a socket can be bound to it.
 */
package com.rensania.jni;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NetworkSelector {
    /**
     * Receives cellular and Wi‑Fi net-id changes; when null, ids are still tracked but nobody is
     * told.
     */
    private INetworkNetIdChange NetworkNetIdChangeCb = null;
    /**
     * Per-transport state shared by the request callbacks, StopDownNetwork and
     * BindSocketToNetwork.
     */
    NetworkInfoSelector _cellularSel = new NetworkInfoSelector();
    NetworkInfoSelector _wifiSel = new NetworkInfoSelector();

    public NetworkSelector(INetworkNetIdChange cb)
    {
        NetworkNetIdChangeCb = cb;
    }

    /**
     * Each log line goes through ProxyCreator, which creates the proxy implementation on first
     * use.
     */
    private static void AccLog(int level, String sMsg)
    {
        ProxyCreator.getProxyInterface().accLog(level, sMsg);
    }

    /**
     * Finds the Network whose NetworkInfo has the same string form as the given one; returns null
     * if none matches or the device lists no networks.
     */
    private static Network getNetworkFromNetworkInfo(ConnectivityManager cm, NetworkInfo networkInfo)
    {

        Network[] networks = cm.getAllNetworks();

        for (Network network : networks) {
            NetworkInfo myNetworkInfo = cm.getNetworkInfo(network);
            if (myNetworkInfo != null && myNetworkInfo.toString().equals(networkInfo.toString())) {
                return network;
            }
        }
        return null;
    }
    /**
     * Blocking path used at LOLLIPOP and below. Returns a network that is already connected or
     * connecting; otherwise requests HIPRI and polls. Returns null when cm is null, the device has
     * no such network, the request fails, polling times out or the thread is interrupted.
     */
    private static Network forceMobileConnectionDown21(ConnectivityManager cm, Context context) {
        if (null == cm) {

            AccLog(android.util.Log.VERBOSE, "ConnectivityManager is null, cannot try to " +
                    "force a mobile connection");
            return null;
        }


        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
        if (null == networkInfo) {
            return null;
        }

        NetworkInfo.State state = networkInfo.getState();
        AccLog(android.util.Log.VERBOSE, "TYPE_MOBILE_HIPRI network state: " + state);

        // A network that is already up or on its way up is returned without making a request.
        if (state.compareTo(NetworkInfo.State.CONNECTED) == 0 || state.compareTo(NetworkInfo
                .State.CONNECTING) == 0) {
            return getNetworkFromNetworkInfo(cm, networkInfo);
        }


        int resultInt = -1;
        try {
            Class conMgrClass = ConnectivityManager.class;

            // Looked up by reflection, so any lookup or invoke failure leaves resultInt at -1 and
            // takes the failure branch below.
            Method startNetFeature = conMgrClass.getDeclaredMethod("startUsingNetworkFeature", int.class, String.class);
            startNetFeature.setAccessible(true);
            resultInt = (Integer)startNetFeature.invoke(cm,
                    ConnectivityManager.TYPE_MOBILE,
                    "enableHIPRI");

        } catch (Exception e) {
            e.printStackTrace();
        }
        AccLog(android.util.Log.VERBOSE, "startUsingNetworkFeature for enableHIPRI result: "
                + resultInt);

        if (-1 == resultInt) {

            AccLog(android.util.Log.INFO, "Wrong result of startUsingNetworkFeature, maybe " +
                    "problems");
            return null;
        }

        // Zero means no further setup is needed; any other non-negative value falls through to
        // polling.
        if (resultInt == 0) {

            AccLog(android.util.Log.VERBOSE,
                    "No need to perform additional network settings");
            return getNetworkFromNetworkInfo(cm, networkInfo);
        }

        // Polls about once a second for up to 30 tries, roughly 30 seconds, returning as soon as
        // the state reads CONNECTED.
        for (int counter = 0; counter < 30; counter++) {
            try {
                networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
                state = networkInfo.getState();

                if (state.compareTo(NetworkInfo.State.CONNECTED) == 0) {
                    return getNetworkFromNetworkInfo(cm, networkInfo);
                }
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
        }
        return null;
    }
    /**
     * Same flow as the cellular version, but with TYPE_WIFI and the "wifi" feature string; the log
     * text is shared.
     */
    private static Network forceWifiConnectionDown21(ConnectivityManager cm, Context context ) {
        if (null == cm) {
            AccLog(android.util.Log.VERBOSE,"ConnectivityManager is null, cannot try to " +
                    "force a mobile connection");
            return null;
        }


        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (null == networkInfo) {
            return null;
        }

        NetworkInfo.State state = networkInfo.getState();
        AccLog(android.util.Log.VERBOSE,"TYPE_MOBILE_HIPRI network state: " + state);


        if (state.compareTo(NetworkInfo.State.CONNECTED) == 0 || state.compareTo(NetworkInfo
                .State.CONNECTING) == 0) {
            return getNetworkFromNetworkInfo(cm, networkInfo);
        }


        int resultInt = -1;
        try {
            Class conMgrClass = ConnectivityManager.class;

            Method startNetFeature = conMgrClass.getDeclaredMethod("startUsingNetworkFeature", int.class, String.class);
            startNetFeature.setAccessible(true);
            resultInt = (Integer) startNetFeature.invoke(cm,
                    ConnectivityManager.TYPE_WIFI,
                    "wifi");

        } catch (Exception e) {
            e.printStackTrace();
        }
        AccLog(android.util.Log.VERBOSE,"startUsingNetworkFeature for enableHIPRI result: "
                + resultInt);

        if (-1 == resultInt) {

            AccLog(android.util.Log.INFO, "Wrong result of startUsingNetworkFeature, maybe " +
                    "problems");
            return null;
        }

        if (resultInt == 0) {

            AccLog(android.util.Log.VERBOSE,
                    "No need to perform additional network settings");
            return getNetworkFromNetworkInfo(cm, networkInfo);
        }

        for (int counter = 0; counter < 30; counter++) {
            try {
                networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                state = networkInfo.getState();

                if (state.compareTo(NetworkInfo.State.CONNECTED) == 0) {
                    return getNetworkFromNetworkInfo(cm, networkInfo);
                }
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
        }
        return null;

    }


    /**
     * Called with the ConnectivityManager and the chosen network, which is null when the blocking
     * path found nothing.
     */
    public interface NetworkRegisterEvent
    {
        void OnRegisterNetworkCbEnd(ConnectivityManager cm, Network target);
    }

    /**
     * Async path above LOLLIPOP: asks the system for a cellular network with internet capability.
     */
    private void forceMobileConnectionUp21(Context context, final NetworkRegisterEvent cb)
    {
        NetworkRequest request =
                new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
        final ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Removes any earlier request first, so at most one cellular callback is registered by
        // this object.
        if (_cellularSel.cb != null) {
            cm.unregisterNetworkCallback(_cellularSel.cb);
            _cellularSel.cb = null;
        }

        // Cleared without notifying the listener, so the next onAvailable reports the new id even
        // if it equals the last one reported.
        _cellularSel.netid = 0;
        _cellularSel.network = null;
        _cellularSel.cb = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onLost(Network network) {
                // A lost network reports id 0, which BindSocketToNetwork then no longer matches
                // for this network.
                _cellularSel.network = null;
                onNetworkNetIdChange(_cellularSel, 0);
                AccLog(android.util.Log.INFO, "ConnectivityManager.NetworkCallback.onLost" +
                        "(CELLULAR)");
            }
            @Override
            public void onAvailable(Network network) {
                try {
                    _cellularSel.network = network;
                    // The caller's callback runs on every onAvailable, not just the first, and
                    // from the system callback thread.
                    onNetworkNetIdChange(_cellularSel, networkToNetId(network));
                    if (cb != null)
                    {
                        cb.OnRegisterNetworkCbEnd(cm, network);
                    }
                    AccLog(android.util.Log.INFO, "ConnectivityManager.NetworkCallback" +
                            ".onAvailable(CELLULAR) " );
                } catch (IllegalStateException e) {
                    AccLog(android.util.Log.INFO, "ConnectivityManager.NetworkCallback" +
                            ".onAvailable(CELLULAR): " + e);
                }
            }
        };

        cm.requestNetwork(request, _cellularSel.cb);
    }
    private void forceWifiConnectionUp21(Context context, final NetworkRegisterEvent cb)
    {
        NetworkRequest request =
                new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
        final ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Same reset as the cellular path: drop the old request, then clear the stored network and
        // id.
        if (_wifiSel.cb != null) {
            cm.unregisterNetworkCallback(_wifiSel.cb);
            _wifiSel.cb = null;
        }
        _wifiSel.netid = 0;
        _wifiSel.network = null;
        _wifiSel.cb = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onLost(Network network) {
                _wifiSel.network = null;
                onNetworkNetIdChange(_wifiSel, 0);
                AccLog(android.util.Log.INFO, "ConnectivityManager.NetworkCallback.onLost(WIFI)");
            }
            @Override
            public void onAvailable(Network network) {
                try {
                    _wifiSel.network = network;
                    onNetworkNetIdChange(_wifiSel,networkToNetId(network));
                    if (cb != null)
                    {
                        cb.OnRegisterNetworkCbEnd(cm, network);
                    }
                    AccLog(android.util.Log.INFO, "ConnectivityManager.NetworkCallback" +
                            ".onAvailable(WIFI)" );
                } catch (IllegalStateException e) {
                    AccLog(android.util.Log.INFO, "ConnectivityManager.NetworkCallback" +
                            ".onAvailable(WIFI) " + e.toString());
                }
            }
        };

        cm.requestNetwork(request, _wifiSel.cb);
    }


    /**
     * Only unregisters the callback above LOLLIPOP; the stored network and netid are left as they
     * were, and at LOLLIPOP and below it does nothing.
     */
    public void StopDownNetwork(Context context, boolean isCellular)
    {
        final ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
        {
            if (isCellular)
            {
                if (_cellularSel.cb != null) {
                    cm.unregisterNetworkCallback(_cellularSel.cb);
                    _cellularSel.cb = null;
                }
            }else {
                if (_wifiSel.cb != null) {
                    cm.unregisterNetworkCallback(_wifiSel.cb);
                    _wifiSel.cb = null;
                }
            }
        }
    }

    public void StartUpNetwork(Context context, NetworkRegisterEvent cb, boolean isCellular)
    {
        final ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // At LOLLIPOP and below this blocks the calling thread for up to about 30 seconds while
        // polling.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
        {
            Network target = null;
            if (isCellular)
            {
                target = forceMobileConnectionDown21(cm, context);
            }else {
                target = forceWifiConnectionDown21(cm, context);
            }
            if (cb != null)
            {
                cb.OnRegisterNetworkCbEnd(cm, target);
            }
        }else {
            if (isCellular) {
                forceMobileConnectionUp21(context, cb);
            }else {
                forceWifiConnectionUp21(context, cb);
            }
        }
    }


    /**
     * Wraps the raw fd in a FileDescriptor by setting its private field, then binds it if netId
     * matches a selector. Wi‑Fi is checked first, so it wins when both hold the same id. Returns
     * false below Android M, on no match or on any exception.
     */
    public boolean BindSocketToNetwork(int fd, int netId)
    {
        boolean bRet = false;
        try{
            FileDescriptor fdFile = new FileDescriptor();
            Field field = FileDescriptor.class.getDeclaredField("descriptor");
            if (field != null) {
                field.setAccessible(true);
                field.setInt(fdFile, fd);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (_wifiSel.netid == netId ) {
                    _wifiSel.network.bindSocket(fdFile);
                    bRet = true;
                } else if (_cellularSel.netid == netId  )
                {
                    _cellularSel.network.bindSocket(fdFile);
                    bRet = true;
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return bRet;
    }

    private void onNetworkNetIdChange(NetworkInfoSelector sel,int newNetid)
    {
        // Only a real change is reported; e.g. two onAvailable calls for network 105 give one
        // OnWifiNetIdChange(105). The id is stored after the listener runs.
        if (sel != null && NetworkNetIdChangeCb != null && sel.netid != newNetid) {
            if (sel == _cellularSel) {
                NetworkNetIdChangeCb.OnCellularNetIdChange(newNetid);
            }else if (sel == _wifiSel)
            {
                NetworkNetIdChangeCb.OnWifiNetIdChange(newNetid);
            }
            sel.netid = newNetid;
        }
    }

    /**
     * Mutable holder written by callbacks and read by callers, with no locking.
     */
    class NetworkInfoSelector
    {
        public ConnectivityManager.NetworkCallback cb = null;
        public Network network = null;
        public int netid = 0;
    }
    private static int networkToNetId(Network network){
        // Relies on Network.toString() giving the decimal netId, e.g. "105" becomes 105; null maps
        // to -1.
        return network == null ? -1 : Integer.parseInt(network.toString());
    }
}
