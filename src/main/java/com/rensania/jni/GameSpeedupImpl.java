/*
 * Bridges Java callers to the native speedup library: most interface methods forward their
 * arguments to a matching private native method, and the string-returning ones turn any Exception
 * into null. Listeners are wrapped in CAccEventCbWrapper and registered through AccSetEventHandle.
 * That wrapper parses JSON event strings and fans them out to its listeners, and it also offers
 * socket binding to a network id and socket protection through the VpnService.
 * setVpnProtectContext stores the service in _vpnContext, which the wrapper reads, so it must be
 * called before ProtectSocket can have any effect.
 */
package com.rensania.jni;

import android.content.Context;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.Parcel;
import android.util.Log;

import java.io.FileDescriptor;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSpeedupImpl implements IGameSpeedup,INetworkNetIdChange  {

    /**
     * Set only by setVpnProtectContext. While it is null, ProtectSocket does nothing.
     */
    protected VpnService _vpnContext = null;

    /**
     * Created once by the two-callback accSetEventHandle and then reused, so later calls update
     * the same registered object instead of registering a new one.
     */
    protected CAccEventCbWrapper _event_cb_wrapper = null;
    /**
     * Holds up to three listeners and is the object passed to AccSetEventHandle. The all-in-one
     * listener receives every forwarded event, the auth listener only login-server events, and the
     * acc listener only speedup events.
     */
    class CAccEventCbWrapper {
        protected IAccEventCb _obj_all = null;
        protected IAccEventCallback _obj_acc = null;
        protected IAuthEventCallback _obj_auth = null;

        /**
         * Starts with no listener; the two setters fill them in later.
         */
        public CAccEventCbWrapper() {

        }

        public CAccEventCbWrapper(IAccEventCb obj) {
            _obj_all = obj;
        }

        public CAccEventCbWrapper(IAccEventCallback accCb,IAuthEventCallback authCb) {
            _obj_acc = accCb;
            _obj_auth = authCb;
        }

        public void SetAccEventCb(IAccEventCallback accCb){
            _obj_acc = accCb;
        }

        public void SetAuthEventCb(IAuthEventCallback authCb){
            _obj_auth = authCb;
        }

        /**
         * Returns whether the socket was bound. A nonzero netId is handed to the selector from
         * ProxyCreator, and false comes back if no selector is available. Only netId 0 reaches the
         * Parcel and reflection path below.
         */
        public boolean BindSocketToNetwork(int fd,int netId) {
            if (netId != 0){
                com.rensania.jni.NetworkSelector _networkSelector = com.rensania.jni.ProxyCreator.getNetIdSelector(null);
                if (_networkSelector == null)
                    return false;

                return _networkSelector.BindSocketToNetwork(fd,netId);
            }

            boolean bRet = false;
            try{
                // Build a Network object for the net id through a Parcel
                Parcel parcel_netId = Parcel.obtain();
                parcel_netId.writeInt(netId);
                // Rewinding is needed so createFromParcel reads the int just written instead of
                // starting at the end of the data.
                parcel_netId.setDataPosition(0);
                Network network = Network.CREATOR.createFromParcel(parcel_netId);
                parcel_netId.recycle();

                // Wrap the raw fd in a FileDescriptor via reflection
                FileDescriptor fdFile = new FileDescriptor();
                // getDeclaredField throws NoSuchFieldException rather than returning null when the
                // field is absent. That exception lands in the catch, and the method returns
                // false.
                Field field = FileDescriptor.class.getDeclaredField("descriptor");
                if (field != null) {
                    field.setAccessible(true);
                    field.setInt(fdFile, fd);
                }

                // Network.bindSocket(FileDescriptor) exists from API 23 (M). On older releases
                // this method returns false without binding.
                if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //网络切换后需要绑定到新的网络
                    network.bindSocket(fdFile);
                    // bRet becomes true only after bindSocket returns without throwing. Any
                    // exception on the way is printed and leaves the result false.
                    bRet = true;
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            }

            return bRet;
        }

        /**
         * Keeps the socket's traffic outside the VPN tunnel through VpnService.protect. It depends
         * on setVpnProtectContext having been called first; otherwise nothing happens.
         */
        public void ProtectSocket(int fd) {
            if (_vpnContext != null) {
                _vpnContext.protect(fd);
            }
        }

        /**
         * Expects JSON such as {"func":"onAccSpeedupStep","result":{"nStep":3}} and picks the
         * branch by func. It calls the all-in-one listener first, then the matching specific one,
         * and both fire when both are set. A missing key, a non-object result or malformed text
         * raises JSONException before any listener of that branch is reached; the exception is
         * printed and nothing else happens.
         */
        public void OnEventHappend(String sJson) {
            try {
                JSONObject jObj = new JSONObject(sJson);
                String sFunc = jObj.getString("func");
                JSONObject jRes = jObj.getJSONObject("result");
                if (sFunc.equals("onLoginServerConnected")) {

                    // Login-server events go to the all-in-one and auth listeners, with ip and
                    // port read from result.
                    if (_obj_all!= null)
                        _obj_all.onLoginServerConnected(jRes.getString("ip"),jRes.getInt("port"));
                    if (_obj_auth != null)
                        _obj_auth.onLoginServerConnected(jRes.getString("ip"),jRes.getInt("port"));

                }
                else if (sFunc.equals("onLoginServerDisConnected")) {

                    if (_obj_all != null)
                        _obj_all.onLoginServerDisConnected(jRes.getString("ip"),jRes.getInt("port"));
                    if (_obj_auth != null)
                        _obj_auth.onLoginServerDisConnected(jRes.getString("ip"),jRes.getInt("port"));

                }
                else if (sFunc.equals("onLoginServerNotifyInfo")) {

                    if (_obj_all != null)
                        _obj_all.onLoginServerNotifyInfo(jRes.getString("sJson"));
                    if (_obj_auth != null)
                        _obj_auth.onLoginServerNotifyInfo(jRes.getString("sJson"));

                }
                else if (sFunc.equals("onResultAccDoScan")) {

                    // Known, and handed to no listener.

                }
                else if (sFunc.equals("onResultAccUpdateGameList")) {

                    // Known, and handed to no listener.

                }
                else if (sFunc.equals("onAccSpeedupStep")) {

                    // Speedup events go to the all-in-one and acc listeners, never to the auth
                    // listener.
                    if (_obj_all != null)
                        _obj_all.onAccSpeedupStep(jRes.getInt("nStep"));
                    if (_obj_acc != null)
                        _obj_acc.onAccSpeedupStep(jRes.getInt("nStep"));

                }
                else if (sFunc.equals("onAccProxyDisconnectd")) {

                    if (_obj_all != null)
                        _obj_all.onAccProxyDisconnectd();
                    if (_obj_acc != null)
                        _obj_acc.onAccProxyDisconnectd();

                }
                else if (sFunc.equals("onResultAccDoSpeedupGame")) {

                    if (_obj_all != null)
                        _obj_all.onResultAccDoSpeedupGame(jRes.getString("sJson"));
                    if (_obj_acc != null)
                        _obj_acc.onResultAccDoSpeedupGame(jRes.getString("sJson"));

                }
                else {
                    // Any unrecognised func value is only logged, together with the full JSON.
                    Log.e("CAccEventCbWrapper","unknown json data \n" + sJson);
                }
            }catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    static {
        // Loads the native library when the class is initialised, before any native method below
        // can run. If the library is missing, initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    /**
     * Private native entry points. Each public interface method below passes its arguments to one
     * of these unchanged, except accDoSpeedupGame, which adds fixed values.
     */
    private native int InitLooper();
    private native void DestoryLooper();
    private native int AccDoScan(int gameid,int svrid, int mode);
    private native int AccDoSwitchRadiusServer(String ip,int iPort);
    private native void AccSetRadiusAddrArray(String addrs);
    private native int AccDoSpeedupGame(int gameid,int svrid,int mode,int nodeid,int userid,int area_id, String token,int tranmethod);
    private native void AccSetEventHandle(CAccEventCbWrapper obj);
    private native void AccSetTunFd(int fd);
    private native int AccDoStopGame();
    private native int AccUpdateGameList(String gameListXml);
    private native int AccSetNetworkInfomation(String ISP,String ADDRESS,String CITY_COUNTRY, String IP, String oaid);
    private native String AccGetProxyEchoTime();
    private native String AccGetSpeedInfo();
    private native void AccEnableStatictics(boolean bEnable, String pszUdpStatServerIp, String nDevicetype);
    private native String AccGetLastError();
    private native int AccGetConnectionStatus();
    private native String AccGetCurrentProxyInfo();
    private native String AccGetCurrentCN2Info();
    private native void AccSetConfigContent(String sContent);
    private native String EncOrDecPostData(String szSrcData,boolean bEnc);
    private native void SetUserInfo(int nUserId,int nUserType);

    private native String Base64_enc(String strIn);
    private native String Base64_dec(String strIn);
    private native String Base64_url_enc(String strIn);
    private native String Base64_url_dec(String strIn);

    private native void AccLog(int level, String szContent);

    private native void EnableMultiPathReadWrite(boolean bEnable);

    @Override
    public int initLooper() {
        return InitLooper();
    }

    @Override
    public void destoryLooper() {
        DestoryLooper();
    }

    @Override
    public void accSetEventHandle(IAccEventCb obj) {
        // A fresh wrapper is created and registered on every call, independent of
        // _event_cb_wrapper, so this overload and the two-callback one each register their own
        // object.
        CAccEventCbWrapper objWrapper = new CAccEventCbWrapper(obj);
        AccSetEventHandle(objWrapper);
    }

    @Override
    public void accSetEventHandle(IAccEventCallback accCb,IAuthEventCallback authCb) {
        // The shared wrapper is registered with native code only once, on first use. Later calls
        // change its listeners in place.
        if (_event_cb_wrapper == null){
            _event_cb_wrapper = new CAccEventCbWrapper();
            AccSetEventHandle(_event_cb_wrapper);
        }

        // A null argument keeps the listener already set, so these calls can add or replace a
        // listener but never clear one. For example, calling (accCb, null) and then (null, authCb)
        // leaves both listeners set.
        if (accCb != null)
            _event_cb_wrapper.SetAccEventCb(accCb);

        if (authCb != null)
            _event_cb_wrapper.SetAuthEventCb(authCb);
    }

    @Override
    public int accDoScan(int gameid, int svrid, int mode) {
        return AccDoScan(gameid,svrid,mode);
    }

    @Override
    public int accDoSwitchRadiusServer(String ip, int iPort) {
        return AccDoSwitchRadiusServer(ip,iPort);
    }

    @Override
    public void accSetRadiusAddrArray(String addrs) {
        AccSetRadiusAddrArray(addrs);
    }

    @Override
    public int accDoSpeedupGame(int gameid, int userid,int area_id,String token, int tranmethod) {
        // The caller cannot choose these values: server id and node id are always 0, and mode is
        // always 2.
        int svrid = 0 , mode = 2 , nodeid = 0;
        return AccDoSpeedupGame(gameid,svrid,mode,nodeid,userid,area_id,token,tranmethod);
    }

    @Override
    public void accSetTunFd(int fd) {
        AccSetTunFd(fd);
    }

    @Override
    public int accDoStopGame() {
        return AccDoStopGame();
    }

    @Override
    public int accUpdateGameList(String gameListXml) {
        return AccUpdateGameList(gameListXml);
    }

    @Override
    public int accSetNetworkInfomation(String ISP, String ADDRESS, String CITY_COUNTRY, String IP, String oaid) {
        return AccSetNetworkInfomation(ISP,ADDRESS,CITY_COUNTRY,IP,oaid);
    }

    @Override
    public String accGetProxyEchoTime() {
        // Any Exception from the native call is printed and turned into a null result, the same as
        // a native null. The other string getters and the codec methods below follow the same
        // pattern.
        String result = null;
        try {
            result =  AccGetProxyEchoTime();
        }catch (Exception e){
            e.printStackTrace();
            return  null;
        }

        return  result;
    }

    @Override
    public String accGetSpeedInfo() {
        String result = null;
        try {
            result =  AccGetSpeedInfo();
        }catch (Exception e){
            e.printStackTrace();
            return  null;
        }

        return  result;
    }

    @Override
    public void accEnableStatictics(boolean bEnable, String pszUdpStatServerIp, String nDevicetype) {
        AccEnableStatictics(bEnable,pszUdpStatServerIp,nDevicetype);
    }

    @Override
    public String accGetLastError() {
        String result = null;
        try {
            result =  AccGetLastError();
        }catch (Exception e){
            e.printStackTrace();
            return  null;
        }

        return  result;
    }

    @Override
    public int accGetConnectionStatus() {
        // Unlike the string getters, the int-returning calls have no try/catch, so exceptions from
        // them reach the caller.
        return AccGetConnectionStatus();
    }

    @Override
    public String accGetCurrentProxyInfo() {
        String result = null;
        try {
            result =  AccGetCurrentProxyInfo();
        }catch (Exception e){
            e.printStackTrace();
            return  null;
        }

        return  result;
    }

    @Override
    public String accGetCurrentCN2Info() {

        String result = null;
        try {
            result =  AccGetCurrentCN2Info();
        }catch (Exception e){
            e.printStackTrace();
            return  null;
        }

        return  result;
    }

    @Override
    public void accSetConfigContent(String sContent) {
        AccSetConfigContent(sContent);
    }

    @Override
    public String encOrDecPostData(String szSrcData, boolean bEnc) {
        String result = null;
        try {
            result =  EncOrDecPostData(szSrcData,bEnc);
        }catch (Exception e){
            e.printStackTrace();
            return  null;
        }

        return  result;
    }

    @Override
    public void setVpnProtectContext(Context ctx) {
        // The cast makes any Context that is not a VpnService throw ClassCastException here. Null
        // is accepted and leaves socket protection off.
        _vpnContext = (VpnService) ctx;
    }

    @Override
    public void setUserInfo(int nUserId, int nUserType) {
        SetUserInfo(nUserId,nUserType);
    }

    @Override
    public String base64_enc(String strIn) {
        // Encoding is done by the native library, not by android.util.Base64.
        String result = null;
        try {
            result =  Base64_enc(strIn);
        }catch (Exception e){
            e.printStackTrace();
            return  null;
        }

        return  result;
    }
    @Override
    public String base64_dec(String strIn) {
        String result = null;
        try {
            result =  Base64_dec(strIn);
        }catch (Exception e){
            e.printStackTrace();
            return  null;
        }

        return  result;
    }

    @Override
    public String base64_url_enc(String strIn) {
        String result = null;
        try {
            result =  Base64_url_enc(strIn);
        }catch (Exception e){
            e.printStackTrace();
            return  null;
        }

        return  result;
    }

    @Override
    public String base64_url_dec(String strIn) {
        String result = null;
        try {
            result =  Base64_url_dec(strIn);
        }catch (Exception e){
            e.printStackTrace();
            return  null;
        }

        return  result;
    }

    @Override
    public void  accLog(int level, String szContent) {
        AccLog(level,szContent);
    }

    @Override
    public void enableMultiPathReadWrite(boolean bEnable) {
        EnableMultiPathReadWrite(bEnable);
    }

    @Override
    public void OnCellularNetIdChange(int netid){
        // Network id changes are passed straight to native code, with cellular and Wi-Fi going
        // through separate entry points.
        OnCellularNetIdChanged(netid);
    }
    @Override
    public void OnWifiNetIdChange(final int netid) {
        OnWifiNetIdChanged(netid);
    }

    /**
     * Bound to the library loaded in the static block, like the natives declared above.
     */
    private native void OnCellularNetIdChanged(int netid);
    private native void OnWifiNetIdChanged(int netid);
}
