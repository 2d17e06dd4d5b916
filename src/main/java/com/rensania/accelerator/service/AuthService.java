/*
 * Runs as a background service that, on each start command, sends a batch of HTTP requests and
 * handles every reply in one callback chosen by request code. The requests cover login, settings,
 * the reservation list, the local game list, the channel, the auth server list and the online
 * list. Replies are parsed with the Gson helper and stored in preferences or the game database,
 * and the UI is then told through message broadcasts. The server-list reply drives auth(), which
 * sets up the native proxy's event callback and server addresses and starts a public-IP lookup.
 * Four completion flags record which requests finished, so a network-available broadcast to the
 * inner receiver re-sends only the unfinished ones.
 */
package com.rensania.accelerator.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.rensania.accelerator.bean.AppCheckData;
import com.rensania.accelerator.bean.ErrorData;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.bean.NetworkData;
import com.rensania.accelerator.bean.SendMsgData;
import com.rensania.accelerator.bean.UserData;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.DbUtils;
import com.rensania.accelerator.util.GsonTool;
import com.rensania.accelerator.util.HttpRequestUtil;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.MsgUtis;
import com.rensania.accelerator.util.PreferenceUtil;
import com.rensania.jni.IAuthEventCallback;
import com.rensania.jni.IGameSpeedup;
import com.rensania.jni.ProxyCreator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

/**
 * Implements the response listener, so every reply from requestUtil, including the tlogin reply,
 * arrives in onResponseObject.
 */
public class AuthService extends Service implements HttpRequestUtil.OnGetResponseDataListener {
	/**
	 * Created in onStartCommand; any request method called before that dereferences null.
	 */
	private HttpRequestUtil requestUtil;

	/**
	 * Request codes are sent with each request and handed back to onResponseObject to pick the
	 * handler; they share one switch with Constants.TLOGIN_REQUEST_ID, so all the values must
	 * differ.
	 */
	private static final int GET_SERVER = 0;
	private static final int GET_LIST = 1;
	private static final int GET_ONLINE_LIST = 2;
	private static final int GET_CHANNEL = 3;
	private static final int GET_BOOKLIST = 4;
	private static final int GET_SETTING = 5;
	private static final int UPLOGIN = 6;
	private static final int OTHER_CONFIG = 7;
	private GsonTool mGsonTool = new GsonTool();
	/**
	 * Created and registered at most once by registerReceiver, and unregistered in onDestroy.
	 */
	private ReceiveMessageHandler mMsgReceive;
	/**
	 * These flags are set true only by a successful reply and never reset, so once set the
	 * network-available broadcast stops re-sending that request.
	 */
	private boolean isGetSettingOver = false;
	private boolean isOtherConfigOver = false;
	private boolean isGetBooklistOver = false;
	private boolean isGetListOver = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Joins lines without newline separators, so a multi-line JSON body arrives as one line; any
	 * exception returns the empty string.
	 */
	private String streamToStr(InputStream inputStream,String charset) {
		// 用于保存读到的每一行内容
    	StringBuilder content = new StringBuilder();
        //字节流中读取的每一行内容
        String line;
        try {
        	BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, charset));
        	while ((line = br.readLine()) != null) {
                content.append(line);
            }
        	br.close();
        	return content.toString();
        } catch (Exception e) {
        	e.printStackTrace();
		}
        return "";
	}
	//获取公网ip及地区、运营商信息
	private void getUrlConnect(){
		 // The lookup runs on its own thread because Android rejects network I/O on the main
		 // thread.
		 new Thread(new Runnable() {
		        @Override
		        public void run() {
		            try {
		                //创建url对象
		                URL url = new URL("http://ip-api.com/json/?lang=zh-CN");
		                //通过URL对象打开一个HttpURLConnection连接，强制转换为HttpURLConnection
		                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		                //设置请求方式
		                conn.setRequestMethod("GET");
		                //设置连接超时时间
		                conn.setConnectTimeout(10000);
		                //获取服务器返回的过来的状态码
		                int responseCode = conn.getResponseCode();
		                //处理返回值
		                if (responseCode == HttpURLConnection.HTTP_OK) {
		                    //通过conn获取到读取的数据的输入流
		                    InputStream is = conn.getInputStream();
		                    //将输入流转成字符串并解析
		    			    NetworkData networkData = mGsonTool.parseResultJson(streamToStr(is , "utf-8"), NetworkData.class);
		    			    // The query field holds the public IP, which is stored and then passed
		    			    // with region, city, ISP and the client random key to the native
		    			    // proxy.
		    			    AppUtils.setIp(getApplication(), networkData.getQuery());//公网ip
		    			    ProxyCreator.getProxyInterface().accSetNetworkInfomation(networkData.getQuery(), networkData.getRegionName(), 
		    			    		networkData.getCity(), networkData.getIsp(), AppUtils.getRamdon(getApplication()));
		                    LogUtis.e("accSetNetworkInfomation", "=============================");
		                    is.close();
		                }else{
		                	// On a non-200 reply this thread sleeps 5 s and calls getUrlConnect
		                	// again, which starts a fresh thread; the retries have no limit until
		                	// a 200 reply or an exception.
		                	Thread.sleep(5000);//稍后重试
		                	getUrlConnect();
		                }
		            } catch (Exception e) {
		            	 // Any exception, including a null parse result failing at getQuery, ends
		            	 // the retries and reports empty network fields with the client key, so
		            	 // the proxy still gets one call.
		            	 ProxyCreator.getProxyInterface().accSetNetworkInfomation("", "", 
			    			    		"", "", AppUtils.getRamdon(getApplication()));
		                e.printStackTrace();
		            }
		        }
		    }).start();
	}
	
	//授权
		private void auth(String serverStrs) {
			// Receives the raw server-list reply; an empty string skips all setup. Otherwise the
			// order is: proxy looper, the parallel IP lookup, the event callback, and last the
			// server addresses.
			if (TextUtils.isEmpty(serverStrs)) return;
			
		    IGameSpeedup proxy = ProxyCreator.getProxyInterface();
		    proxy.initLooper();
		    //获取公网ip信息
		    getUrlConnect();
		    // Only notify-info events are handled; the connect and disconnect callbacks do
		    // nothing.
		    proxy.accSetEventHandle(null, new IAuthEventCallback(){

				@Override
				public void onLoginServerConnected(String loginServerIP, int port) {
					
				}

				@Override
				public void onLoginServerDisConnected(String loginServerIP, int port) {
					
				}

				@Override
				public void onLoginServerNotifyInfo(String jsonExtsInfo) {
                    LogUtis.e("onLoginServerNotifyInfo", jsonExtsInfo);

                    // Notifications are JSON; a parse that returns null ends the handling with no
                    // UI message.
                    ErrorData errorData = mGsonTool.parseResultJson(jsonExtsInfo, ErrorData.class);
					if (errorData != null) {
						// Type 1002 clears the stored user data, calls stopVService, and after
						// 1500 ms sends the token-useless message to the UI.
						if (errorData.getType() == 1002) {// 登录失效，清除用户数据
							AppUtils.clearUserdata(getApplicationContext());
							AppUtils.stopVService(getApplicationContext());
                            final Timer timer = new Timer();
                            // 1.5s后执行task
							timer.schedule(new TimerTask() {

                                @Override
                                public void run() {
                                    MsgUtis.sendMsg2UI1(getApplicationContext(), Constants.MSG_TOKEN_USELESS, "");
                                    // Cancelling inside run ends the Timer thread after its one
                                    // task.
                                    timer.cancel();
                                }
                            }, 1500);

						} else if (errorData.getType() == 1001) {// 刷新时间
							// Type 1001 refreshes the VIP and total remaining time only when the
							// notice's user id matches the stored one, so notices for another
							// account change nothing.
							ErrorData.Info errorInfo = errorData.getInfo();
							if (errorInfo != null) {
								if (errorInfo.getUserid().equals(AppUtils.getUserId(getApplicationContext()))) {
									AppUtils.refreshVipTime(getApplicationContext(), errorInfo.getVip_remain(), errorInfo.getTotal_remain());
									LogUtis.e("onLoginServerNotifyInfo", errorInfo.getVip_remain()+ "");
									AppUtils.handleTimeout1();
								}
							}
						}
						// Sent for every parsed notification, whatever its type.
						MsgUtis.sendMsg2UI(getApplicationContext(), Constants.MSG_DIOLOG_USER_DATA, "");
					}
				}
		    	
		    });
		    LogUtis.e("mServerList", serverStrs);
		    proxy.accSetRadiusAddrArray(serverStrs);
		    
		}

		private void getSetting() {
			// When the connection status is 2 both config requests are skipped; the same check in
			// onStartCommand gates login.
			if (ProxyCreator.getProxyInterface().accGetConnectionStatus() == 2) return;
			requestUtil.getRequest("https://api.accelerator.example/index.php?m=api&c=appant&a=config", String.class, GET_SETTING);
			requestUtil.getRequest("https://api.accelerator.example/index.php?m=api&c=appant&a=downconfig", String.class, OTHER_CONFIG);

		}

		/**
		 * The password field is the MD5 of the machine code followed by the phone. The JSON is
		 * passed through encOrDecPostData with true and posted as the single "info" parameter.
		 * getServer, getOnlineList, getList and getChannel wrap their bodies the same way.
		 */
		private void login() {
			LogUtis.e("UPLOGIN", "======================");
			if (!AppUtils.isLogin(this)) return;
			String machineCode = AppUtils.getUUID(this);

			//post方式参数
			JSONObject jObj = new JSONObject();
			try {
				jObj.put("machine_code", machineCode);
				jObj.put("phone", AppUtils.getPhone(this));
				jObj.put("auto_login", 1);
				jObj.put("client_key", AppUtils.getRamdon(this));
				jObj.put("password", AppUtils.stringToMD5(machineCode + AppUtils.getPhone(this)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
			Map<String, Object> params = new HashMap<>();
			params.put("info", sPost);
			requestUtil.postRequest("https://api.accelerator.example/index.php?m=api&c=user&a=login", params, String.class, UPLOGIN);

		}

		private void getServer() {

			//post方式参数
			JSONObject jObj = new JSONObject();
			try {
				// Asks for the server list with authsvr_ver 2; a successful reply goes to auth().
				jObj.put("authsvr_ver", 2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
			Map<String, Object> params = new HashMap<>();
			params.put("info", sPost);
			requestUtil.postRequest("https://api.accelerator.example/index.php?m=api&c=common&a=newconnect", params, String.class, GET_SERVER);

		}

		private void getBookList() {
			if (!AppUtils.isLogin(this)) return;
			// Only logged-in users; AppUtils.getExtraParams extends the URL before it is sent.
			requestUtil.getRequest(AppUtils.getExtraParams(this, "https://api.accelerator.example/index.php?m=api&c=appant&a=bookids"), String.class, GET_BOOKLIST);

		}

		private void getOnlineList() {
			if (!AppUtils.isLogin(this)) return;
			// Reserved ids are cached under the user id key as "(id1)(id2)" by the GET_BOOKLIST
			// handler. The replace calls turn "(12)(34)" into "12;34;".
			String data = PreferenceUtil.getString(x.app(), AppUtils.getUserId(x.app()));
			LogUtis.e("GET_ONLINE_LIST", data + "=======");
			// With no cached ids nothing is sent.
			if (TextUtils.isEmpty(data)) return;
			data = data.replace("(", "").replace(")", ";");

			JSONObject jObj = new JSONObject();
			try {
				jObj.put("gameid", data);
				jObj.put("userid", AppUtils.getUserId(this));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
			Map<String, Object> params = new HashMap<>();
			params.put("info", sPost);
			LogUtis.e("GET_ONLINE_LIST", sPost);
			requestUtil.postRequest("https://api.accelerator.example/index.php?m=api&c=appant&a=mybooks", params, String.class, GET_ONLINE_LIST);

		}

		/**
		 * Sends the installed package list and the app version info; the reply fills the local
		 * game table through the GET_LIST case.
		 */
		private synchronized void getList() {

			JSONObject jObj = new JSONObject();
			try {
				jObj.put("packname", AppUtils.getAppList(this));
				jObj.put("version", AppUtils.getAppVersion(this));
				jObj.put("versioncode", AppUtils.getAppVersionCodeAll(this));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
			Map<String, Object> params = new HashMap<>();
			params.put("info", sPost);
			requestUtil.postRequest("https://api.accelerator.example/index.php?m=api&c=appant&a=localgame", params, String.class, GET_LIST);

		}

		private void getChannel() {

			JSONObject jObj = new JSONObject();
			try {
				jObj.put("uniqueid", AppUtils.getUniqueId(this));
				jObj.put("channel", AppUtils.getChannel(this));
				// The Android ID is MD5-hashed and sent under the key "imei".
				String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				jObj.put("imei", AppUtils.stringToMD5(androidId));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
			Map<String, Object> params = new HashMap<>();
			params.put("info", sPost);
			requestUtil.postRequest("https://api.accelerator.example/index.php?m=api&c=appant&a=appupdate", params, String.class, GET_CHANNEL);

		}

		@Override
		public void onResponseObject(Object object, int requestCode, boolean isOk) {
			// On failure most cases just skip, leaving their flags false so the network receiver
			// can re-send.
			switch (requestCode) {
			case GET_SERVER:
				LogUtis.e("GET_SERVER1", (String)object);
				if (isOk && object != null) { //获取服务器列表成功，调用授权
					auth((String) object);
				} else {
					// A failed server-list request is retried after 5 s on the main looper, again
					// and again until one succeeds.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							getServer();
						}
					}, 5000);//稍后重试
					AppUtils.toast(this, (String)object);
				}
				break;
			case GET_LIST: //本地列表保存到数据库
				LogUtis.e("GET_LIST225626", (String)object);
				// isGetListOver becomes true on any non-null successful reply, even an empty list;
				// the UI is told only when at least one game was saved.
				if (isOk) {
					if (object != null) {
						List<GameData> gameList = mGsonTool.parseResultJsonArray((String) object,new TypeToken<List<GameData>>() {}.getType());
						if (gameList != null && gameList.size() > 0) {
							LogUtis.e("GET_LIST225626", "=======4========");
							for (GameData gameData : gameList) {
								DbUtils.getInstance().saveGame(gameData);

							}
							MsgUtis.sendMsg2UI(getApplicationContext(), Constants.MSG_TO_ACC_PAGE, "");
						}
						isGetListOver = true;
					}
				}
				break;
			case GET_ONLINE_LIST: //预约列表保存到数据库
				LogUtis.e("GET_ONLINE_LIST", (String)object);
				if (isOk) { //获取预约列表成功
					if (object != null) {
						List<GameData> onlineGameList = mGsonTool.parseResultJsonArray((String) object,new TypeToken<List<GameData>>() {}.getType());
						if (onlineGameList != null && onlineGameList.size() > 0) {
							LogUtis.e("GET_ONLINE_LIST", "" + AppUtils.getUserId(this));
							// Each reserved game is marked online, tagged with the current user id
							// and stamped with the current time before it is saved.
							for (GameData gameData : onlineGameList) {
								gameData.setOnline(true);
								gameData.setBookUid(AppUtils.getUserId(this));
								gameData.setLastUseTime(System.currentTimeMillis());
								DbUtils.getInstance().saveGame(gameData);
							}
							
							MsgUtis.sendMsg2UI(getApplicationContext(), Constants.MSG_ONLINEDATA_CHANGE, "");
						}
					}
				}
				break;
			case GET_CHANNEL: //渠道信息
				LogUtis.e("GET_CHANNEL", (String)object);
				if (isOk) {
					if (object != null) {
						AppCheckData results = mGsonTool.parseResultJson((String) object, AppCheckData.class);
						if (results == null) break;
						// The channel is saved only when non-empty, so an empty reply keeps the
						// earlier value.
						if (!TextUtils.isEmpty(results.getChannel())) {
							PreferenceUtil.save(this, "channel_", results.getChannel());
						}
						LogUtis.e("GET_CHANNEL",results.getChannel()+"========");
					} 
				}
				break;
				
			case GET_BOOKLIST: //已预约游戏列表
				LogUtis.e("GET_BOOKLIST", object + "==========");
				if (isOk) {
					if (object != null) {
						SendMsgData sendMsgData = mGsonTool.parseResultJson((String) object, SendMsgData.class);
						if (sendMsgData != null) {
							// Turns the comma list into the parenthesised cache form: "3,7"
							// becomes "(3)(7)", "5" becomes "(5)", and empty stays empty.
							// getOnlineList reads this form back.
							String gameid = sendMsgData.getGameid();
							//通过,号分隔
							if (gameid.contains(",")) {
								String[] gameids = gameid.split(",");
								gameid = "";
								for (int i = 0; i < gameids.length; i++) {
									gameid = gameid + "(" + gameids[i] + ")";
								}
							} else {
								if (!TextUtils.isEmpty(gameid)) {
									gameid = "(" + gameid + ")";
								}
							}
							//按用户缓存已预约游戏id
							PreferenceUtil.save(this, AppUtils.getUserId(this), gameid);
						}

						// Set even when parsing gave null, because it sits outside that check.
						isGetBooklistOver = true;

					}
				}
				break;
			case GET_SETTING:
				LogUtis.e("GET_SETTING", (String)object);
				if (isOk) {
					AppCheckData data = mGsonTool.parseResultJson((String) object, AppCheckData.class);
					// has_limit is saved only when parsing succeeds, while the raw reply is stored
					// by setSettingData either way.
					if (data != null) PreferenceUtil.save(this, "has_limit", data.hasLimit());

					AppUtils.setSettingData(this, (String) object);

					isGetSettingOver = true;
				}
				break;
			case UPLOGIN: //登录平台
				LogUtis.e("UPLOGIN", (String)object);
				if (isOk) {
					UserData userData = mGsonTool.parseResultJson((String) object, UserData.class);
					// On success the user data is stored and tlogin runs on the same requestUtil,
					// so its reply returns under Constants.TLOGIN_REQUEST_ID; on failure the
					// stored user data is cleared.
					AppUtils.saveUserdata(this, userData);
					AppUtils.tlogin(this, requestUtil);
				} else {
					AppUtils.clearUserdata(this);
				}
				break;
			case OTHER_CONFIG: //高级配置

				LogUtis.e("OTHER_CONFIG", (String)object);
				if (isOk) {
					AppUtils.setOtherConfig(this, (String) object);
					isOtherConfigOver = true;
				}
				break;
			// The coupon tip is saved as the raw reply string.
			case Constants.TLOGIN_REQUEST_ID:
				LogUtis.e("tlogin", (String)object);
				if (isOk) {
					PreferenceUtil.save(x.app(), "sp_coupon_tip", (String)object);
				}
			}
		}


		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// Each start command builds a new HttpRequestUtil, while the guard in registerReceiver
			// keeps a single receiver.
			requestUtil = new HttpRequestUtil(this);
			requestUtil.setOnGetResponseDataListener(this);
			ProxyCreator.getProxyInterface().initLooper();
			registerReceiver();
			// For user type 2 the cached config goes into the proxy before any request is sent.
			if (AppUtils.getUserType(getApplicationContext()) == 2) {
				ProxyCreator.getProxyInterface().accSetConfigContent(AppUtils.getConfigData(getApplicationContext()));//设置配置缓存
			}
			// Login is skipped when the connection status is 2.
			if (ProxyCreator.getProxyInterface().accGetConnectionStatus() != 2) login();  //登录
			
			getSetting();  //获取配置
			getBookList(); //预约列表
			
			getList(); //获取本地游戏列表
			getChannel();
			getServer();
			
			getOnlineList(); //获取预约游戏列表
			// START_STICKY has the system recreate the service after it is killed; the intent
			// argument is not read, so a null redelivery runs the same steps.
			return START_STICKY;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Guarded because registration happens only in onStartCommand, which may never have
			// run.
			if (mMsgReceive != null) unregisterReceiver(mMsgReceive);
			LogUtis.e("onDestroy", "=========AuthService============");
		}

		@Override
		public IBinder onBind(Intent intent) {
			// Returns null, so the service can only be started, never bound.
			return null;
		}
		
		private void registerReceiver() {
			// A repeated start command keeps the existing receiver.
			if (mMsgReceive != null) return;
			mMsgReceive = new ReceiveMessageHandler();
			IntentFilter filter = new IntentFilter("com.rensania.action.activity");
			registerReceiver(mMsgReceive, filter);
		}

		private class ReceiveMessageHandler extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The int extra "key" selects the action; 0 is used when it is absent.
				int key = intent.getIntExtra("key", 0);
				switch (key) {
				case Constants.MSG_DIOLOG_USER_DATA: //更新预约列表
					LogUtis.e("onReceive", "=========getBookList========");
					getBookList();
					break;
				case Constants.MSG_NETWORK_AVAILABLE: //补取未完成的请求
					// Settings and other-config both come from getSetting, so if either is
					// unfinished both requests are sent again.
					if(!isGetSettingOver || !isOtherConfigOver){
						getSetting();
					}
					if(!isGetBooklistOver){
						getBookList();
					}
					if(!isGetListOver){
						getList();
					}
					break;
				// A newly installed game reloads the local game list.
				case Constants.MSG_GAME_INSTALLED:
					getList();
				}
			}
		}

}
