/*
 * Defines the Java-side contract of the speedup engine: looper lifecycle, event listener
 * registration, scan, speedup and stop commands, configuration setters, status getters and string
 * codec helpers. GameSpeedupImpl implements the methods mostly by calling native functions.
 */
package com.rensania.jni;

import android.content.Context;

public interface IGameSpeedup {
    public int initLooper();
    public void destoryLooper();
    public void accSetEventHandle(IAccEventCb obj);
    /**
     * In GameSpeedupImpl this overload keeps one shared registration, and a null argument leaves
     * the earlier listener in place.
     */
    public void    accSetEventHandle(IAccEventCallback acc_cb,IAuthEventCallback auth_cb);
    public int     accDoScan(int gameid,int svrid, int mode);
    public int     accDoSwitchRadiusServer(String ip, int iPort);
    public void    accSetRadiusAddrArray(String addrs);
    public int     accDoSpeedupGame(int gameid,int userid, int area_id, String token, int tranmethod);
    public void    accSetTunFd(int fd);
    public int     accDoStopGame();
    public int     accUpdateGameList(String gameListXml);
    public int     accSetNetworkInfomation(String ISP,String ADDRESS,String CITY_COUNTRY, String IP, String oaid);
    public String  accGetProxyEchoTime();
    public String  accGetSpeedInfo();
    public void    accEnableStatictics(boolean bEnable, String pszUdpStatServerIp, String nDevicetype);
    public String  accGetLastError();
    public int     accGetConnectionStatus();
    public String  accGetCurrentProxyInfo();
    public String  accGetCurrentCN2Info();
    public void    accSetConfigContent(String sContent);
    public String  encOrDecPostData(String szSrcData,boolean bEnc);
    /**
     * In GameSpeedupImpl the context must be a VpnService, because it is cast to one and later
     * used to protect sockets.
     */
    public void    setVpnProtectContext(Context ctx);
    public void    setUserInfo(int nUserId,int nUserType);

    public String  base64_enc(String strIn);
    public String  base64_dec(String strIn);
    public String  base64_url_enc(String strIn);
    public String  base64_url_dec(String strIn);

    public void    accLog(int level, String szContent);

    public void    enableMultiPathReadWrite(boolean bEnable);
}
