/*
 * Shows one game's next action as the text of a status label, with a progress bar and a
 * server-list arrow, and turns taps on the view into booking, downloading, pausing, installing,
 * opening or accelerating. setdata binds a GameData, prefers the locally stored copy, and either
 * shows the booking labels or finds the DownloadInfo (memory first, then database) and registers
 * the inner DownloadRequestCallBack under a key. That callback's refresh() derives the label from
 * the download state and the files on disk, then hands off to setFinishStatus or
 * setNoNeedUpadateStatus once the package is installed. handleClick picks its action by matching
 * the label text against fixed strings, so the text written by refresh and the status methods is
 * the state the click logic reads. A setdata overload or asNomalButton must run before any tap,
 * because mContext and mGameInfo are only set there.
 */
package com.rensania.accelerator.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.BaseActivity;
import com.rensania.accelerator.activity.LoadWebPageInnerActivity;
import com.rensania.accelerator.adapter.AccelerateGameAdapter;
import com.rensania.accelerator.bean.DownloadInfo;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.bean.GameServer;
import com.rensania.accelerator.dialog.DiologManager;
import com.rensania.accelerator.dialog.UpdateChooseDialog;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.DataStatsUtil;
import com.rensania.accelerator.util.DbUtils;
import com.rensania.accelerator.util.GsonTool;
import com.rensania.accelerator.util.HttpRequestUtil;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.MsgUtis;
import com.rensania.accelerator.util.PreferenceUtil;
import com.rensania.accelerator.util.download.DownloadManager;
import com.rensania.accelerator.util.download.DownloadState;
import com.rensania.accelerator.util.download.DownloadViewHolder;
import com.rensania.jni.ProxyCreator;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.DbException;

/**
 * 游戏状态按钮和下载进度条
 */

public class DownloadButton extends LinearLayout implements View.OnClickListener {

    // 预约
    private static final int BOOK = 1;

    /**
     * Set only by setdata or asNomalButton, never by the constructor. It is cast to BaseActivity
     * for dialogs, booking and downloads, so those casts fail if the bound context is not one.
     */
    private Context mContext;
    /**
     * May hold the database copy rather than the object passed to setdata; see setdata for which
     * fields are taken from the fresh object.
     */
    private GameData mGameInfo;
    private TextView tvStatus;//状态和百分比
    private ImageView ivShowServerlist;
    private ProgressBar mProgressBar;//显示进度
    private DownloadManager mDownloadManager;
    private HttpRequestUtil requestUtil;
    /**
     * Shared by the outer view and the inner callback. The callback's constructor and
     * setDownloadInfo overwrite it, and handleClick and onWaiting/onStarted load it from the
     * database by game id when it is null.
     */
    private DownloadInfo mDownloadInfo = null;
    private DownloadRequestCallBack mDownloadRequestCallBack;
    /**
     * Blocks a second booking request while one is pending. It is set back to true only when the
     * response listener runs, and that happens whether or not the request succeeded.
     */
    private boolean canClick = true;
    /**
     * Set by asNomalButton and never cleared in this class, so every later "打开" tap opens the web
     * page instead of launching the app.
     */
    private boolean asNormalButton;
    /**
     * Set only through the three-argument setdata overload and kept across later setdata calls. It
     * changes where onLoading sends progress and how refresh draws the STARTED state.
     */
    private boolean isFromMyGamelist;
    private AccelerateGameAdapter.DownloadRequestListener downloadRequestListener;
    /**
     * Set only through its setdata overload; while true it suppresses the booking state in
     * setdata.
     */
    private boolean isFromGameDetail;
    private OnStateChangeListener onStateChangeListener;
    /**
     * Key passed to the download manager. When it is empty, the game id concatenated with the name
     * is used instead: id 12 and name "Foo" give "12Foo".
     */
    private String key="";

    /**
     * The view is inflated here, but its labels are meaningless until a setdata overload binds a
     * game.
     */
    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    /**
     * Inflates the children into this LinearLayout. The label, arrow and bar all report to this
     * view's onClick, and the label and bar run the same action.
     */
    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_download, this);
        tvStatus = findViewById(R.id.tv_status);
        ivShowServerlist = findViewById(R.id.iv_show_serverlist);
        mProgressBar = findViewById(R.id.pb_download);
        tvStatus.setOnClickListener(this);
        ivShowServerlist.setOnClickListener(this);
        mProgressBar.setOnClickListener(this);
        mDownloadManager = DownloadManager.getInstance();
    }


    public GameData getGameInfo() {
        return mGameInfo;
    }

    /**
     * 预约
     */
    private void book() {
        // Once canClick is false, taps return here until the response listener runs.
        if (!canClick) return;
        canClick = false;
        // The HTTP helper and its listener are built on the first booking and reused for every
        // later one from this view.
        if (requestUtil == null) {
            requestUtil = new HttpRequestUtil(mContext);
            requestUtil.setOnGetResponseDataListener(new HttpRequestUtil.OnGetResponseDataListener() {
                @Override
                public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
                    // Reset before the success check, so a failed request allows the user to try
                    // again.
                    canClick = true;
                    LogUtis.e("onResponseObject", (String) beanData);
                    if (isRequestOk) {
                        // The response is parsed only to read the new online count and the game
                        // id.
                        GameData gameData = new GsonTool().parseResultJson((String) beanData, GameData.class);
                        mGameInfo.setOnlinenum(gameData.getOnlinenum());
                        //保存本地并提示
                        tvStatus.setText("已预约");
                        tvStatus.setTextColor(mContext.getResources().getColor(R.color.light_gray));
                        tvStatus.setBackgroundResource(R.drawable.shape_oval_stroke_dark);
                        // Booked ids are kept per user as one string of parenthesised ids: booking
                        // 5 after 3 turns "(3)" into "(3)(5)". setdata tests contains("(" + id +
                        // ")"), and the parentheses keep id 5 from matching a stored 15.
                        String bookedGameIds = PreferenceUtil.getString(mContext, AppUtils.getUserId(mContext));
                        bookedGameIds += "(" + gameData.getGameid() + ")";
                        PreferenceUtil.save(mContext, AppUtils.getUserId(mContext), bookedGameIds);
                        // Saving the game lets setdata's findGameById return this stored copy on
                        // later binds.
                        DbUtils.getInstance().saveGame(mGameInfo);
                        DiologManager.getInstance().showBookSuccess(((BaseActivity)mContext),mGameInfo);
                        // onBookSuccess receives the count from the response, and then
                        // onStateChange is called.
                        if(onStateChangeListener!=null){
                            onStateChangeListener.onBookSuccess(gameData.getOnlinenum());
                            onStateChangeListener.onStateChange();
                        }
                    }
                }
            });
        }
        // 参数
        JSONObject jObj = new JSONObject();
        try {
            // A failure to build the JSON is only printed; the request is still sent with whatever
            // fields were added.
            jObj.put("gameid", mGameInfo.getGameid());
            jObj.put("userid", AppUtils.getUserId(mContext));
        } catch (Exception e) {
            e.printStackTrace();
        }
        HashMap<String, Object> params;
        // The JSON text goes through the native proxy's encOrDecPostData with the flag true, and
        // the result is posted as the single form field "info".
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        params = new HashMap<>();
        params.put("info", sPost);
        LogUtis.e("GET_LIST", sPost);
        // The request id BOOK goes with the post; the listener never checks requestId, and in this
        // class this helper sends only booking requests.
        String url = "https://api.gamebooster.example/index.php?m=api&c=appant&a=book";
        // 发送请求
        requestUtil.postRequest(url, params, String.class, BOOK);
    }


    /**
     * 不需要更新时设置状态
     */
    private void setNoNeedUpadateStatus() {

        // Every branch below keeps the orange action style set here; only the text, arrow and
        // padding differ.
        LogUtis.e("setNoNeedUpadateStatus", "" + ProxyCreator.getProxyInterface().accGetConnectionStatus());
        tvStatus.setTextColor(mContext.getResources().getColor(R.color.appbackgroundcolor));
        tvStatus.setBackgroundResource(R.drawable.shape_rectangle_gradient_orange_angle_90_radius15);

        // 不需要更新
        if (mGameInfo.getType() == 2) {
            // Type 2 games show the server arrow, and the label's 20dp right padding leaves room
            // for it. Every other type gets "打开", which handleClick turns into launching the
            // package (or the web page when asNormalButton is set).
            ivShowServerlist.setVisibility(View.VISIBLE);
            tvStatus.setPadding(AppUtils.dp2px(mContext, 5), 0, AppUtils.dp2px(mContext, 20), 0);
            List<GameServer> servers = mGameInfo.getServerList();

            // The running branch is taken only when the connection status is 2 and the game id
            // stored by AppUtils equals this game's id; in every other case the label offers an
            // action.
            if (!(ProxyCreator.getProxyInterface().accGetConnectionStatus() == 2 && AppUtils.getAccGameId(mContext) == mGameInfo.getGameid())) {
                // 不是已加速状态
                if (servers != null && servers.size() == 1) {
                    // With exactly one server there is nothing to choose, so the arrow is hidden
                    // and the padding is made symmetric.
                    tvStatus.setText("加速");
                    ivShowServerlist.setVisibility(View.GONE);
                    tvStatus.setPadding(AppUtils.dp2px(mContext, 5), 0, AppUtils.dp2px(mContext, 5), 0);
                } else {
                    LogUtis.e("setNoNeedUpadateStatus", mGameInfo.getDefAccid() + "==" + mGameInfo.getName());
                    // The default server's name is shown only if its id matches an entry in the
                    // server list. If none matches, the label keeps its previous text; with no
                    // server list the last server or "加速" is shown instead.
                    if (mGameInfo.getDefAccid() > 0 && servers != null) {
                        List<GameServer> gameServers = mGameInfo.getServerList();
                        for (GameServer gameServer : gameServers) {
                            if (mGameInfo.getDefAccid() == gameServer.getId()) {
                                tvStatus.setText(gameServer.getName());
                                break;
                            }
                        }
                    } else if (mGameInfo.getLastAccId() > 0) {
                        // Shows the stored name of the last server used, when a last server id is
                        // set.
                        tvStatus.setText(mGameInfo.getLastAccServer());
                    } else {
                        tvStatus.setText("加速");
                    }
                }
            } else {
                // 已加速
                if (servers != null && servers.size() == 1) {
                    // With a single server the arrow is hidden here as well, but the label still
                    // reads "加速中".
                    ivShowServerlist.setVisibility(View.GONE);
                    tvStatus.setPadding(AppUtils.dp2px(mContext, 5), 0, AppUtils.dp2px(mContext, 5), 0);
                }
                LogUtis.e("setNoNeedUpadateStatus", "" + ProxyCreator.getProxyInterface().accGetConnectionStatus());
                tvStatus.setText("加速中");
                if(onStateChangeListener!=null){
                    onStateChangeListener.onStateChange();
                }
                // The early return means the listener fires once here and not again at the end of
                // the method.
                return;
            }
        } else {
            ivShowServerlist.setVisibility(View.GONE);
            tvStatus.setPadding(AppUtils.dp2px(mContext, 5), 0, AppUtils.dp2px(mContext, 5), 0);
            tvStatus.setText("打开");
        }
        // Each path that reaches the end of the method notifies the listener exactly once.
        if(onStateChangeListener!=null){
            onStateChangeListener.onStateChange();
        }
    }

    /**
     * Decides the label for an installed game: "更新" when a newer version can be fetched, otherwise
     * the normal open or accelerate state.
     */
    private void setFinishStatus() {
        //判断是否需要更新
        if ((!isFromMyGamelist && AppUtils.needUpdate(mGameInfo)) && mDownloadInfo == null) {
            // "更新" needs a download URL and is not offered while this same game shows as running
            // with connection status 2; in that case it falls to setNoNeedUpadateStatus.
            if(!TextUtils.isEmpty(mGameInfo.getGamedown())&&!(ProxyCreator.getProxyInterface().accGetConnectionStatus() == 2&&AppUtils.getAccGameId(getContext())==mGameInfo.getGameid())){
                tvStatus.setText("更新");
                ivShowServerlist.setVisibility(View.GONE);
                tvStatus.setPadding(AppUtils.dp2px(mContext, 5), 0, AppUtils.dp2px(mContext, 5), 0);
                tvStatus.setTextColor(mContext.getResources().getColor(R.color.appbackgroundcolor));
                tvStatus.setBackgroundResource(R.drawable.shape_rectangle_gradient_orange_angle_90_radius15);
                if(onStateChangeListener!=null){
                    onStateChangeListener.onStateChange();
                }
                return;
            }
            // After this call, execution still reaches the second block. needUpdate is still true,
            // but the label (for example "加速") does not contain "更新" and mDownloadInfo is null, so
            // that block changes nothing.
            setNoNeedUpadateStatus();
        }

        // When an update is needed and either the label already contains "更新" or a partial ".tmp"
        // file exists, only the padding and arrow are adjusted, and the text refresh set (such as
        // "继续") stays. If neither holds, nothing here changes the label.
        if (AppUtils.needUpdate(mGameInfo)) {
            if (tvStatus.getText().toString().contains("更新") ||
                    (mDownloadInfo != null && AppUtils.fileIsExists(mDownloadInfo.getFileSavePath() + ".tmp"))) {
                // The listener is skipped while the download is STARTED, so it is not called for
                // each progress refresh.
                tvStatus.setPadding(AppUtils.dp2px(mContext, 5), 0, AppUtils.dp2px(mContext, 5), 0);
                ivShowServerlist.setVisibility(View.GONE);
                if(onStateChangeListener!=null){
                    if(mDownloadInfo==null){
                        onStateChangeListener.onStateChange();
                    }else if(mDownloadInfo.getState()!= DownloadState.STARTED){
                        onStateChangeListener.onStateChange();
                    }
                }
            }
        }else{
            // No update is needed, so the normal open or accelerate state is shown.
            setNoNeedUpadateStatus();
        }
    }

    /**
     * 开始下载
     */
    public void startDownload() {
        // The bar shows the stored progress before the manager reports any new progress.
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(AppUtils.getProgress(mDownloadInfo));
        try {
            // Uses the same key expression as the setCallback and startDownload calls in setdata.
            mDownloadManager.startDownload(getContext(), mGameInfo, mDownloadRequestCallBack,TextUtils.isEmpty(key)?mGameInfo.getGameid()+mGameInfo.getName():key);

        } catch (DbException ex) {
            // A database failure is only logged, and the bar stays visible.
            LogUtis.e("DbException", ex.getMessage());
        }
    }

    /**
     * 安装
     */
    private synchronized void install() {
        // "安装中" is a label handleClick ignores, so repeated taps do not post the install message
        // again.
        tvStatus.setText("安装中");
        tvStatus.setBackgroundResource(R.drawable.shape_rectangle_radius_brown30);
        tvStatus.setTextColor(mContext.getResources().getColor(R.color.orange));
        LogUtis.e("install==", "========1556================");
        // This method does not install anything itself; it only posts MSG_AUTO_INSTALL with the
        // game id as a string.
        MsgUtis.sendMsg2UI1(mContext, Constants.MSG_AUTO_INSTALL, "" + mGameInfo.getGameid());
        if(onStateChangeListener!=null){
            onStateChangeListener.onStateChange();
        }
    }


    /**
     * 处理点击
     */
    private void handleClick() {
        // Every branch keys on this text, so any label written by refresh or the status methods
        // must match the strings compared below.
        String status = tvStatus.getText().toString();


        // These labels make a tap do nothing.
        if (status.equals("安装中") || status.equals("已预约")) {
            return;
        }

        // Booking needs a logged-in user; otherwise the login screen is opened and nothing is
        // booked.
        if (status.equals("预约")) {
            if (AppUtils.isLogin(mContext)) {
                book();
            } else {
                AppUtils.toLogin(mContext);
            }
            return;
        }


        // “打开”后续跳转页面加载h5
        if (asNormalButton && status.equals("打开")) {
            // In normal-button mode, "打开" records a click stat and opens the game's openurl in the
            // in-app web page instead of launching the package.
            DataStatsUtil.addClickStats(mContext, 2, mGameInfo.getGameid());
            Intent intent = new Intent(mContext, LoadWebPageInnerActivity.class);
            intent.putExtra("url", mGameInfo.getOpenurl());
            ClickUtils.getInstance().startActivity(mContext, intent);
            return;
        }
        if (status.equals("安装")) {
            install();
        } else if (status.equals("打开")) {
            AppUtils.startApp(mContext, mGameInfo.getPackname());
        } else if (status.equals("未安装")) {
            // refresh shows "未安装" when the game has no download URL, so there is nothing to fetch.
            AppUtils.toast(mContext, "暂未提供下载");
        } else if (status.equals("下载") || status.equals("更新")) {
            // 去下载
            AppUtils.handleDownload((BaseActivity) mContext, mGameInfo, this);
        } else {
            //在下载区
            if (AppUtils.isInstall(mGameInfo) && (
                    mDownloadInfo == null || !AppUtils.fileIsExists(mDownloadInfo.getFileSavePath() + ".tmp"))
                    && !"继续".equals(status)) {
                //去加速，判断去看是否需要更新
                if (isFromMyGamelist && AppUtils.needUpdate(mGameInfo) && !PreferenceUtil.getBoolean(mContext, "sp_update_tip" + mGameInfo.getGameid() + mGameInfo.getVersion(), false)) {
                    // 弹框提示更新或直接打开
                    DiologManager.getInstance().showUpdateChoose(((BaseActivity) mContext), new UpdateChooseDialog.ChooseListener() {
                        // Installed games with no partial ".tmp" file, and a label other than
                        // "继续", reach here with labels such as "加速", a server name or "加速中". In
                        // the my-games list an update prompt may come first; otherwise they go
                        // straight to the acceleration screen.
                        @Override
                        public void onChoose(boolean isUpdate) {
                            if (isUpdate) {
                                AppUtils.handleDownload((BaseActivity) mContext, mGameInfo, DownloadButton.this);
                            } else {
                                AppUtils.toAccActivity(mContext, mGameInfo);
                            }
                            // The key joins the game id and version: id 7 with version "1.2" gives
                            // "sp_update_tip71.2". It is set after either choice, so the prompt
                            // appears once per game version.
                            PreferenceUtil.save(mContext, "sp_update_tip" + mGameInfo.getGameid() + mGameInfo.getVersion(), true);
                        }
                    });
                } else {
                    //去加速
                    AppUtils.toAccActivity(mContext, mGameInfo);
                }
                // The return keeps an installed game's tap from also toggling a download below.
                return;
            }


            // The record may not have been found at bind time, so it is looked up again by game
            // id.
            if (mDownloadInfo == null) {
                mDownloadInfo = DbUtils.getInstance().findById(mGameInfo.getGameid());
            }
            if (mDownloadInfo != null) {
                DownloadState state = mDownloadInfo.getState();
                LogUtis.e("handleClick", state + "===0===");
                // Running or waiting downloads are stopped; errored, stopped or finished ones are
                // restarted from their stored progress.
                switch (state) {
                    case WAITING:
                    case STARTED:
                        LogUtis.e("handleClick", state + "====1====");
                        mProgressBar.setVisibility(View.GONE);
                        mDownloadManager.stopDownload(mDownloadInfo);
                        break;
                    case ERROR:
                    case STOPPED:
                    case FINISHED:
                        // A stored progress of 40 shows "40%" and fills the bar at once, before
                        // the manager calls back.
                        tvStatus.setText(AppUtils.getProgress(mDownloadInfo) + "%");
                        if(onStateChangeListener!=null){
                            onStateChangeListener.onStateChange();
                        }
                        mProgressBar.setProgress(AppUtils.getProgress(mDownloadInfo));
                        LogUtis.e("handleClick", state + "=====2====");
                        mProgressBar.setVisibility(VISIBLE);
                        startDownload();
                        break;
                }
            } else if (mDownloadInfo == null) {
                // No record exists in memory or the database, so a fresh download is started.
                startDownload();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The bar and the label run the same action; the arrow opens the server list dialog for
        // this game.
        switch (v.getId()) {
            case R.id.pb_download:
            case R.id.tv_status:
                handleClick();
                break;
            case R.id.iv_show_serverlist:
                DiologManager.getInstance().showServerList((BaseActivity) mContext, mGameInfo);
                break;
        }
    }

    public void setdata(Context context, GameData gameInfo, boolean isFromMyGamelist) {
        // The flag is stored before delegating and stays for later setdata calls on this view.
        this.isFromMyGamelist = isFromMyGamelist;
        setdata(context, gameInfo);
    }

    public void setdata(Context context, boolean isFromGameDetail, GameData gameInfo) {
        // Stored before delegating, like the my-games flag, and kept for later binds.
        this.isFromGameDetail = isFromGameDetail;
        setdata(context, gameInfo);
    }

    public void setdata(Context context,  GameData gameInfo,String listId) {
       // The list id becomes the download key for this and every later bind, unless another call
       // replaces it.
       key=listId;
        setdata(context,  gameInfo);
    }

    public void setdata(Context context, GameData gameInfo) {
        // A null game is ignored, and the previous binding stays in place.
        if (gameInfo == null) return;
        mContext = context;
        mDownloadManager = DownloadManager.getInstance();
        //数据库存储的
        mGameInfo = gameInfo;
        // The stored copy keeps locally saved fields, but defAccid and gamedown are taken from the
        // fresh object because they can change on the server.
        GameData gameData = DbUtils.getInstance().findGameById(gameInfo.getGameid());
        if (gameData != null) {
            mGameInfo = gameData;
            //后台更新的
            mGameInfo.setDefAccid(gameInfo.getDefAccid());
            mGameInfo.setGamedown(gameInfo.getGamedown());
        }
        //游戏状态为2则为预约
        if (gameInfo.getState() == 2 && !isFromGameDetail && !isFromMyGamelist) {
            //预约
            asNomalButton(context, gameInfo);
            // The state 2 test reads the passed object, not the stored copy. asNomalButton then
            // sets mGameInfo back to the passed object, and its "打开" label is replaced at once by
            // a booking label.
            LogUtis.e("setdata1", "=======0======" + PreferenceUtil.getString(mContext, AppUtils.getUserId(mContext)));
            // 是否已预约
            if (AppUtils.isLogin(mContext) && PreferenceUtil.getString(mContext, AppUtils.getUserId(mContext)).contains("(" + mGameInfo.getGameid() + ")")) {
                // Shown only for a logged-in user whose booked-id string contains this game's id
                // in parentheses.
                tvStatus.setText("已预约");
                tvStatus.setTextColor(mContext.getResources().getColor(R.color.light_gray));
                tvStatus.setBackgroundResource(R.drawable.shape_oval_stroke_dark);
            } else {
                tvStatus.setText("预约");
                tvStatus.setTextColor(mContext.getResources().getColor(R.color.appbackgroundcolor));
                tvStatus.setBackgroundResource(R.drawable.shape_rectangle_gradient_orange_angle_90_radius15);
            }
        } else {
            // Memory is checked first, so a download already running in the manager is used before
            // the database row.
            mDownloadInfo = DownloadManager.getInstance().getDownLoadInfoByGameId(mGameInfo.getGameid());
            if (mDownloadInfo == null) {//内存中没有
                mDownloadInfo = DbUtils.getInstance().findById(mGameInfo.getGameid());
            }
            // One callback is kept per view and rebound with the new record; both its constructor
            // and setDownloadInfo call refresh, so the label is redrawn here.
            if (mDownloadRequestCallBack == null) {
                mDownloadRequestCallBack = new DownloadRequestCallBack(this, mDownloadInfo);
                LogUtis.e("setdata", "=========1=======");
            } else {
                mDownloadRequestCallBack.setDownloadInfo(mDownloadInfo);
                mDownloadRequestCallBack.refresh();
            }
            // The callback is registered under the game id and the same key rule startDownload
            // uses.
            DownloadManager.getInstance().setCallback(gameInfo.getGameid(),mDownloadRequestCallBack,TextUtils.isEmpty(key)?mGameInfo.getGameid()+mGameInfo.getName():key);
            LogUtis.e("setdata", "=========2=======");
            if (mDownloadInfo != null) {
                // Only a STARTED download is restarted on bind; paused, errored or finished ones
                // keep their state.
                if (mDownloadInfo.getState() == DownloadState.STARTED) {
                    LogUtis.e("setdata", "=========3=======");
                    mDownloadManager.startDownload(mDownloadInfo, mDownloadRequestCallBack,TextUtils.isEmpty(key)? mGameInfo.getGameid()+mGameInfo.getName():key);
                }
            }
        }
    }

    //当做普通按钮使用
    public void asNomalButton(Context context, GameData gameInfo) {
        // A null game is ignored. Otherwise the label becomes "打开" and the arrow is hidden.
        if (gameInfo == null) return;
        mContext = context;
        mGameInfo = gameInfo;
        asNormalButton = true;
        ivShowServerlist.setVisibility(View.GONE);
        tvStatus.setPadding(AppUtils.dp2px(mContext, 5), 0, AppUtils.dp2px(mContext, 5), 0);
        tvStatus.setText("打开");
        tvStatus.setTextColor(mContext.getResources().getColor(R.color.appbackgroundcolor));
        tvStatus.setBackgroundResource(R.drawable.shape_rectangle_gradient_orange_angle_90_radius15);
    }


    /**
     * 下载监听.
     */
    public class DownloadRequestCallBack extends DownloadViewHolder {

        /**
         * A DownloadViewHolder bound to this outer view. It writes the outer mDownloadInfo so that
         * the click logic and the callbacks read the same record.
         */
        public DownloadRequestCallBack(View view, DownloadInfo downloadInfo) {
            super(view, downloadInfo);
            mDownloadInfo = downloadInfo;
            refresh();
        }

        @Override
        public void setDownloadInfo(DownloadInfo downloadInfo) {
            // Keeps the holder's own field and the outer field in step before redrawing.
            this.downloadInfo = downloadInfo;
            mDownloadInfo = downloadInfo;
            refresh();
        }

        @Override
        public void update(DownloadInfo downloadInfo) {
            // After the base class stores the new record, the label is redrawn from it.
            super.update(downloadInfo);
            LogUtis.e("update", "-----------------");
            refresh();
        }

        @Override
        public void onWaiting() {
            // The record may have been created only when the download began, so it is loaded by
            // game id if it is missing.
            if (mDownloadInfo == null)
                mDownloadInfo = DbUtils.getInstance().findById(mGameInfo.getGameid());
            LogUtis.e("onWaiting", "-----------------");
            refresh();
        }

        @Override
        public void onStarted() {
            if (mDownloadInfo == null)
                mDownloadInfo = DbUtils.getInstance().findById(mGameInfo.getGameid());
            LogUtis.e("onStarted", "-----------------");
            refresh();
        }

        @Override
        public void onLoading(long total, long current, boolean isDownloading) {
            // In the my-games list this view does not draw progress and passes the byte counts to
            // the listener instead.
            if (!isFromMyGamelist) {
                // 计算百分比.
                int percent = Math.min(100, (int) (current * 100 / total));
                tvStatus.setText(percent + "%");
                tvStatus.setBackgroundColor(Color.TRANSPARENT);

                if (!mProgressBar.isShown()) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                mProgressBar.setProgress(percent);
            } else {
                if (downloadRequestListener != null) {
                    downloadRequestListener.onLoading(total, current, isDownloading);
                }
            }
        }

        @Override
        public void onSuccess(File result) {
            LogUtis.e("onSuccess", "-----------------");

            // refresh runs first, and then the label is forced to "安装中" unless the install dialog
            // is already showing.
            refresh();
            if (!DiologManager.getInstance().isInstallDialogShowing(((BaseActivity)mContext))) {
                tvStatus.setText("安装中");
                tvStatus.setBackgroundResource(R.drawable.shape_rectangle_radius_brown30);
                tvStatus.setTextColor(mContext.getResources().getColor(R.color.orange));
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // Errors and cancellations only redraw; refresh shows "继续" for ERROR and STOPPED.
            LogUtis.e("onError", "-----------------");
            refresh();
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
            LogUtis.e("onCancelled", "-----------------");
            refresh();
        }

        /**
         * Maps the download state to a label, then lets a finished file on disk and an installed
         * package override that result, in that order.
         */
        private void refresh() {
            LogUtis.e("refresh", "=======0====");
            if (mDownloadInfo != null) {
                // A record belonging to another game is ignored, so a stale record never redraws
                // this game's label.
                if(mDownloadInfo.getGameId()!=mGameInfo.getGameid())return;
                if (downloadRequestListener != null) {
                    downloadRequestListener.onRefresh();
                }
                DownloadState state = mDownloadInfo.getState();
                LogUtis.e("refresh", "=======1====" + state);
                switch (state) {
                    case WAITING:
                        // A waiting download with a partial ".tmp" file shows "继续"; without one it
                        // shows "暂停" with the bar at 0.
                        if (AppUtils.fileIsExists(mDownloadInfo.getFileSavePath() + ".tmp")) {
                            tvStatus.setText("继续");
                            mProgressBar.setVisibility(View.GONE);
                        } else {
                            mProgressBar.setVisibility(View.VISIBLE);
                            mProgressBar.setProgress(0);
                            tvStatus.setText("暂停");
                        }
                        tvStatus.setTextColor(mContext.getResources().getColor(R.color.appbackgroundcolor));
                        tvStatus.setBackgroundResource(R.drawable.shape_rectangle_gradient_orange_angle_90_radius15);
                        break;
                    case STARTED:
                        // In the my-games list the bar is hidden and the label reads "暂停", because
                        // progress goes to the listener instead.
                        if (isFromMyGamelist) {
                            mProgressBar.setVisibility(View.GONE);
                            tvStatus.setText("暂停");
                            tvStatus.setTextColor(mContext.getResources().getColor(R.color.appbackgroundcolor));
                            tvStatus.setBackgroundResource(R.drawable.shape_rectangle_gradient_orange_angle_90_radius15);
                        } else {
                            // 计算百分比.
                            int progress = AppUtils.getProgress(mDownloadInfo);
                            mProgressBar.setVisibility(View.VISIBLE);
                            tvStatus.setText(progress + "%");
                            tvStatus.setTextColor(mContext.getResources().getColor(R.color.white));
                            tvStatus.setBackgroundColor(Color.TRANSPARENT);
                            mProgressBar.setProgress(progress);
                        }
                        break;
                    case ERROR:
                    case STOPPED:
                        mProgressBar.setVisibility(View.GONE);
                        tvStatus.setText("继续");
                        tvStatus.setTextColor(mContext.getResources().getColor(R.color.appbackgroundcolor));
                        tvStatus.setBackgroundResource(R.drawable.shape_rectangle_gradient_orange_angle_90_radius15);
                        break;
                    case FINISHED:
                        // If the finished file is missing, the download is stopped. The label says
                        // "继续" here, but the file check below replaces it with "安装" when the file
                        // exists.
                        if (AppUtils.fileIsExists(mDownloadInfo.getFileSavePath())) {
                            mProgressBar.setVisibility(View.GONE);
                        } else {
                            mDownloadManager.stopDownload(mDownloadInfo);
                        }
                        tvStatus.setText("继续");
                        tvStatus.setTextColor(mContext.getResources().getColor(R.color.appbackgroundcolor));
                        tvStatus.setBackgroundResource(R.drawable.shape_rectangle_gradient_orange_angle_90_radius15);
                        LogUtis.e("FINISHED", mDownloadInfo.getGameId() + "===" + mDownloadInfo.getPackName());
                        break;
                }

                // With a download record, the arrow is hidden in every state.
                ivShowServerlist.setVisibility(View.GONE);
                tvStatus.setPadding(AppUtils.dp2px(mContext, 5), 0, AppUtils.dp2px(mContext, 5), 0);
                if(AppUtils.fileIsExists(mDownloadInfo.getFileSavePath())){
                    // A finished file shows "安装中" if the game id stored as installing equals this
                    // game's id, and "安装" otherwise.
                    if (!TextUtils.isEmpty(AppUtils.getInstallGameId(mContext)) && mGameInfo.getGameid() == Long.parseLong(AppUtils.getInstallGameId(mContext))) {
                        tvStatus.setText("安装中");
                        tvStatus.setBackgroundResource(R.drawable.shape_rectangle_radius_brown30);
                        tvStatus.setTextColor(mContext.getResources().getColor(R.color.orange));
                    } else {
                        tvStatus.setText("安装");
                        tvStatus.setTextColor(mContext.getResources().getColor(R.color.appbackgroundcolor));
                        tvStatus.setBackgroundResource(R.drawable.shape_rectangle_gradient_orange_angle_90_radius15);
                    }
                }
                // An installed package overrides every label set above.
                if (AppUtils.isInstall(mDownloadInfo.getPackName())) {
                    setFinishStatus();
                }
            } else {
                // With no record, an installed game gets its status directly: the my-games list
                // skips the update check in setFinishStatus.
                if (AppUtils.isInstall(mGameInfo)) {
                    if (isFromMyGamelist) {
                        setNoNeedUpadateStatus();
                    } else {
                        setFinishStatus();
                    }
                } else {
                    //在下载区
                    ivShowServerlist.setVisibility(View.GONE);
                    tvStatus.setPadding(AppUtils.dp2px(mContext, 5), 0, AppUtils.dp2px(mContext, 5), 0);
                    // Without a download URL the label reads "未安装", which handleClick answers with
                    // a toast.
                    if (TextUtils.isEmpty(mGameInfo.getGamedown())) {
                        tvStatus.setText("未安装");
                    } else {
                        tvStatus.setText("下载");
                    }
                    tvStatus.setBackgroundResource(R.drawable.shape_rectangle_radius_brown30);
                    tvStatus.setTextColor(mContext.getResources().getColor(R.color.orange));
                }

            }

        }
    }

    /**
     * Replaces only the arrow image; its visibility is still decided by the status methods.
     */
    public void setShowServerlistRes(int id) {
        ivShowServerlist.setImageResource(id);
    }


    /**
     * The listener gets refresh notifications and, in the my-games list, the raw progress.
     */
    public void setDownloadRequestListener(AccelerateGameAdapter.DownloadRequestListener downloadRequestListener) {
        this.downloadRequestListener = downloadRequestListener;
    }

    /**
     * Replaces any previous listener; null turns notifications off.
     */
    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    /**
     * onStateChange fires after the booking, install, update and open/accelerate labels are set.
     * onBookSuccess carries the online count from the booking response.
     */
    public interface OnStateChangeListener {
        void onStateChange();
        void onBookSuccess(long onlineNum);
    }
}
