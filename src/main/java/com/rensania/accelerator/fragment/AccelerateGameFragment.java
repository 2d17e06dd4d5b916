/*
 * Lists the user's games and, for the one currently being accelerated, shows a running
 * acceleration time that ticks each second; it also shows a top and a bottom promo banner fetched
 * once when the view is built. refreshUI loads games from the database, filters and sorts them
 * into dataList, and hands off to handleEmpty, which switches between list and empty view, stamps
 * each game's time and restarts the Timer. The Timer thread only posts messages, and mHandler
 * applies them to dataList and the adapter. A broadcast receiver registered on the host activity
 * handles start, stop and connectivity events, sharing isStop, mTimer and dataList with
 * handleEmpty.
 */
package com.rensania.accelerator.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.GameDetailActivity;
import com.rensania.accelerator.activity.LoadWebPageInnerActivity;
import com.rensania.accelerator.activity.MainActivity;
import com.rensania.accelerator.activity.SearchActivity;
import com.rensania.accelerator.adapter.AccelerateGameAdapter;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.bean.SpeedAdData;
import com.rensania.accelerator.dialog.DiologManager;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.DataStatsUtil;
import com.rensania.accelerator.util.DbUtils;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.PreferenceUtil;
import com.rensania.accelerator.util.StatUtils;
import com.rensania.jni.ProxyCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

public class AccelerateGameFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created and registered on attachActivity in onCreateView, and unregistered from that
     * activity in onDestroyView.
     */
    private ReceiveMessageHandler mMsgReceive;
    private RecyclerView mRecyclerView;
    private AccelerateGameAdapter mAdapter;
    private LinearLayout llEmpty;
    /**
     * Kept as one instance that refreshUI clears and refills, so timer ticks can address games by
     * index and the receiver can reset times in place.
     */
    private List<GameData> dataList = new ArrayList<>();
    /**
     * handleEmpty cancels any previous instance before creating a new one, so at most one ticking
     * timer is referenced here; the stop broadcast and onDestroy also cancel it.
     */
    private Timer mTimer;
    /**
     * Assigned in onCreateView when the host is a MainActivity; preference reads, receiver
     * registration and tab navigation all go through it.
     */
    private MainActivity attachActivity;

    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == 1) {
                // Elapsed whole seconds since the stored start time, truncated by integer
                // division; e.g. a start 65,500 ms ago gives 65.
                int accTime = (int) ((System.currentTimeMillis() - PreferenceUtil.getLong(attachActivity, "start_time", 0)) / 1000);
                // The index was captured when the timer was scheduled, and refreshUI may since
                // have shrunk the list, so it is range-checked first.
                if (msg.arg1 < dataList.size() && dataList.get(msg.arg1) != null) {
                    //更新加速时长
                    if (ProxyCreator.getProxyInterface().accGetConnectionStatus() == 2) {
                        // A reload may have moved a different game into this slot, so the tick is
                        // applied only if that slot still holds the accelerated game.
                        if (AppUtils.getAccGameId(attachActivity) == dataList.get(msg.arg1).getGameid()) {
                            dataList.get(msg.arg1).setAccelerateTime(accTime);
                            // Only this one row is redrawn each second rather than the whole list.
                            mAdapter.notifyItemChanged(msg.arg1);
                        }
                    }
                }
            } else if (msg.what == 0) {
                if (msg.arg1==0) {
                    // The message object is read as a String and passed to the existence check;
                    // the dialog shows only when that check fails.
                    if (!AppUtils.checkExist(attachActivity, (String)msg.obj)) {
                        DiologManager.getInstance().showTextOnly(attachActivity, "");
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        autoSize();
        View contentView = inflater.inflate(R.layout.fragment_accelerate_list, container, false);
        if (getActivity() instanceof MainActivity) {
            attachActivity = (MainActivity) getActivity();
        }
        initView(contentView);
        registerReceiver();
        return contentView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isCreated comes from the base class; before creation an invisible hint records no page
        // end, while a visible hint still records a page start.
        if (!isCreated && !isVisibleToUser) {
            return;
        }
        if (isVisibleToUser) {
            StatUtils.onPageStart(getClass().getSimpleName());
        } else {
            StatUtils.onPageEnd(getClass().getSimpleName());
        }
    }
    /**
     * Set by the receiver: true after a stop broadcast, so handleEmpty will not restart the timer
     * even if the status check still passes.
     */
    private boolean isStop;
    /**
     * Runs after every reload: shows the empty view or the list, writes each game's accelerate
     * time, and (re)starts the per-second timer for the accelerated game.
     */
    private void handleEmpty() {
        // refreshUI is public and can be called before initView has assigned the views; then only
        // dataList is updated.
        if (mRecyclerView == null) {
            return;
        }
        LogUtis.e("handleEmpty", dataList.size() + "");
        if (dataList == null || dataList.size() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            llEmpty.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            llEmpty.setVisibility(View.GONE);

            for (int i = 0; i < dataList.size(); i++) {
                GameData gameData = dataList.get(i);
                LogUtis.e("handleEmpty", gameData.getName() + gameData.getLastUseTime());
                //更新加速时长
                if (ProxyCreator.getProxyInterface().accGetConnectionStatus() == 2) {
                    // Only the game whose id matches the stored accelerated game id gets a live
                    // time and a timer; every other game, and every game when the status is not 2,
                    // gets -1, the same value the stop and disconnect paths write.
                    if (AppUtils.getAccGameId(attachActivity) == gameData.getGameid() && !isStop) {
                        int accTime = (int) ((System.currentTimeMillis() - PreferenceUtil.getLong(attachActivity, "start_time", 0)) / 1000);
                        gameData.setAccelerateTime(accTime);
                        // If several entries shared the accelerated id, each match replaces the
                        // previous timer, so only the last such index keeps ticking.
                        if (mTimer != null) {
                            mTimer.cancel();
                            mTimer = null;
                        }
                        mTimer = new Timer();
                        final int finalI = i;
                        // First tick after 500 ms, then one every 1000 ms; the task cancels itself
                        // as soon as the connection status stops being 2.
                        mTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                if (ProxyCreator.getProxyInterface().accGetConnectionStatus() != 2) {
                                    cancel();
                                } else {
                                    // The timer thread only posts the row index, so dataList and
                                    // the adapter are changed only inside mHandler.
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    message.arg1 = finalI;
                                    mHandler.sendMessage(message);
                                }
                            }
                        }, 500, 1000);
                    } else {
                        gameData.setAccelerateTime(-1);
                    }
                } else {
                    gameData.setAccelerateTime(-1);
                }
            }
            // The whole list goes to the adapter after every entry's time has been written, so the
            // first frame already shows current values.
            mAdapter.refreshList(dataList);
        }
    }

    private ConstraintLayout clBottomAd;
    private ImageView ivBottomAdIcon;
    private TextView tvBottomAdName;
    private TextView tvBottomAdInfo;
    /**
     * Kept from the ad response so a tap on the bottom banner can open that ad's game.
     */
    private SpeedAdData.BottomBean bottomAdBean;
    private RelativeLayout rlTopAd;
    private TextView tvTopAd;
    /**
     * Kept from the ad response; its link mode decides whether a tap opens a game page or a web
     * page.
     */
    private SpeedAdData.TopBean topAdBean;
    /**
     * Request id passed with the ad request and matched again in onResponseObject.
     */
    private static final int GET_SPEED_AD = 0;

    /**
     * Wires every clickable view to this fragment's onClick, sets up the list and adapter, loads
     * the games, then fires the ad request whose answer arrives in onResponseObject.
     */
    private void initView(View contentView) {
        contentView.findViewById(R.id.tv_to_search).setOnClickListener(this);

        contentView.findViewById(R.id.ivBottomAdClose).setOnClickListener(this);
        contentView.findViewById(R.id.ivTopAdClose).setOnClickListener(this);

        ((TextView) contentView.findViewById(R.id.tv_description_empty)).setTextColor(getResources().getColor(R.color.white));

        TextView tvComfirmEmpty = contentView.findViewById(R.id.tv_comfirm_empty);
        tvComfirmEmpty.setText("立即添加");
        tvComfirmEmpty.setTextColor(getResources().getColor(R.color.main_text));
        tvComfirmEmpty.setBackgroundResource(R.drawable.shape_rectangle_gradient_orange_angle_90_oval);

        clBottomAd = contentView.findViewById(R.id.clBottomAd);
        ivBottomAdIcon = contentView.findViewById(R.id.ivBottomAdIcon);
        tvBottomAdName = contentView.findViewById(R.id.tvBottomAdName);
        tvBottomAdInfo = contentView.findViewById(R.id.tvBottomAdInfo);

        rlTopAd = contentView.findViewById(R.id.rlTopAd);
        tvTopAd = contentView.findViewById(R.id.tvTopAd);
        tvTopAd.setOnClickListener(this);

        clBottomAd.setOnClickListener(this);
        rlTopAd.setOnClickListener(this);

        mRecyclerView = contentView.findViewById(R.id.rv_list);
        llEmpty = contentView.findViewById(R.id.ll_empty);

        // One vertical column of game rows, not reversed.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(attachActivity, LinearLayoutManager.VERTICAL, false));
        mAdapter = new AccelerateGameAdapter(attachActivity);
        mRecyclerView.setAdapter(mAdapter);

        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);  //取消局部更新导致的闪烁

        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The tapped game is read from the adapter's own data at the clicked position, and
                // its id is what the detail screen receives.
                GameData gameData = (GameData) adapter.getData().get(position);
                DataStatsUtil.addClickStats(attachActivity, 2, gameData.getGameid());       //添加点击统计

                Intent intent = new Intent(attachActivity, GameDetailActivity.class);
                intent.putExtra("tag_game_id", gameData.getGameid());
                ClickUtils.getInstance().startActivity(attachActivity, intent);
            }
        });

        tvComfirmEmpty.setOnClickListener(this);

        // onResume calls this again each time the page returns, picking up games installed or
        // downloaded in the meantime.
        refreshUI();

        //获取加速页广告
        requestUtil.getRequest("https://api.accel.example/index.php?m=api&c=appant&a=speedad", String.class, GET_SPEED_AD);

    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver is unregistered on the same activity onCreateView registered it on.
        attachActivity.unregisterReceiver(mMsgReceive);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled so it stops posting ticks once the fragment is destroyed.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Rebuilds dataList from every stored game and then redraws through handleEmpty; an empty or
     * null database result ends in the empty view.
     */
    public void refreshUI() {
        List<GameData> list = DbUtils.getInstance().findAllGame();
        List<GameData> listedGames = new ArrayList<>();
        if (list != null && list.size() > 0) {
            for (GameData gameData : list) {
                // A game stays if its package is installed, or if a user is logged in, the game is
                // online and its book uid equals that user's id, or if it is downloaded; e.g. an
                // online game booked by another user and neither installed nor downloaded is
                // dropped.
                if (AppUtils.isInstall(gameData.getPackname()) || (AppUtils.isLogin(x.app()) && gameData.isOnline() && AppUtils.getUserId(x.app()).equals(gameData.getBookUid())) || AppUtils.isDownload(gameData.getGameid())) {
                    listedGames.add(gameData);
                }
            }
        }
        // Uses GameData's own natural ordering.
        Collections.sort(listedGames);
        dataList.clear();
        dataList.addAll(listedGames);
        handleEmpty();
    }

    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
        switch (requestId) {
            case GET_SPEED_AD:
                if (isRequestOk && beanData != null) {
                    LogUtis.e("GET_SPEED_AD", beanData + "");
                    // The raw response string is parsed into SpeedAdData; a parse result of null
                    // leaves both banners as they were.
                    SpeedAdData data = mGsonTool.parseResultJson((String) beanData, SpeedAdData.class);
                    if (data != null) {
                        topAdBean = data.getTop();
                        if (topAdBean != null) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRecyclerView.getLayoutParams();
                            // Pushes the list down 33 dp to make room for the top banner; closing
                            // the banner in onClick puts the margin back to 0.
                            layoutParams.topMargin = AppUtils.dp2px(attachActivity, 33);
                            mRecyclerView.setLayoutParams(layoutParams);
                            rlTopAd.setVisibility(View.VISIBLE);
                            tvTopAd.setText(topAdBean.getTitle());
                            tvTopAd.setSelected(true);
                        } else {
                            rlTopAd.setVisibility(View.GONE);
                        }

                        bottomAdBean = data.getBottom();
                        if (bottomAdBean != null) {
                            clBottomAd.setVisibility(View.VISIBLE);
                            AppUtils.displayImageWithConer(attachActivity, ivBottomAdIcon, bottomAdBean.getSmallImgUrl());
                            tvBottomAdName.setText(bottomAdBean.getTitle());
                            // The banner's info line shows the ad's code field.
                            tvBottomAdInfo.setText(bottomAdBean.getCode());
                        } else {
                            clBottomAd.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
        }
    }

    /**
     * Routes every click registered in initView; ids not listed here do nothing.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.clBottomAd:
                //跳转到游戏详情
                if (bottomAdBean != null) {
                    intent = new Intent(attachActivity, GameDetailActivity.class);
                    intent.putExtra("tag_game_id", bottomAdBean.getGameid());
                    ClickUtils.getInstance().startActivity(attachActivity, intent);
                }
                break;
            case R.id.ivBottomAdClose:
                //关闭底部广告
                clBottomAd.setVisibility(View.GONE);
                break;
            case R.id.ivTopAdClose:
                //关闭顶部广告
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRecyclerView.getLayoutParams();
                layoutParams.topMargin = 0;
                mRecyclerView.setLayoutParams(layoutParams);
                rlTopAd.setVisibility(View.GONE);
                break;
            case R.id.tvTopAd:
                //跳转到游戏详情或网页
                if (topAdBean != null) {
                    // Link mode 3 opens the game detail page for the ad's game id; any other mode
                    // opens the ad's URL in the in-app web page.
                    if (topAdBean.getLink_mode() == 3) {
                        intent = new Intent(attachActivity, GameDetailActivity.class);
                        intent.putExtra("tag_game_id", topAdBean.getGameid());
                        ClickUtils.getInstance().startActivity(attachActivity, intent);
                    } else {
                        intent = new Intent(attachActivity, LoadWebPageInnerActivity.class);
                        intent.putExtra("url", topAdBean.getLink_url());
                        ClickUtils.getInstance().startActivity(attachActivity, intent);
                    }
                }
                break;
            case R.id.tv_to_search:
                HashMap<String, Object> statMap = new HashMap<>();
                statMap.put("search_channel", "加速tab搜索");
                StatUtils.addEvent(attachActivity, "search", statMap);
                intent = new Intent(attachActivity, SearchActivity.class);
                ClickUtils.getInstance().startActivity(attachActivity, intent);
                break;
            case R.id.tv_comfirm_empty:
                // Switches the main screen's navigation to the home page index rather than opening
                // a new activity.
                attachActivity.setNavigationBarSelected(MainActivity.HOME_MAIN_PAGE_INDEX, true);
                break;
        }
    }

    /**
     * Listens for the app's own activity action and for connectivity changes, on the host activity
     * rather than on the fragment's context.
     */
    private void registerReceiver() {
        mMsgReceive = new ReceiveMessageHandler();
        IntentFilter mFilter = new IntentFilter("com.rensania.action.activity");
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        attachActivity.registerReceiver(mMsgReceive, mFilter);
    }

    /**
     * Builds the user, game, device and result fields into JSON, encodes it with
     * encOrDecPostData(…, true) and posts it under the "info" key with request id 1; if a put
     * throws, the partly filled object is still sent.
     */
    private void sendAccResult(int result) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("userid", AppUtils.getUserId(attachActivity));
            jObj.put("gameid", AppUtils.getAccGameId(attachActivity));
            jObj.put("machine_code", AppUtils.getUUID(attachActivity));
            jObj.put("phone", AppUtils.getPhone(attachActivity));
            jObj.put("user_ip", AppUtils.getIp(attachActivity));
            jObj.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        LogUtis.e("info", sPost);
        requestUtil.postRequest("https://api.accel.example/index.php?m=api&c=tjan&a=speedup", params, String.class, 1);
    }

    /**
     * Runs on the host activity's receiver callback and mutates the same dataList, isStop and
     * mTimer that handleEmpty and mHandler use.
     */
    private class ReceiveMessageHandler extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.rensania.action.activity")) {
                int key = intent.getIntExtra("key", 0);
                switch (key) {
                    case Constants.MSG_STATE_START_SUCCESS:
                        // Clearing the flag lets the next handleEmpty start a timer again for the
                        // accelerated game.
                        isStop = false;
                        break;
                    case Constants.MSG_STATE_STOP_SUCCESS:
                        isStop = true;
                        if (mTimer != null) {
                            mTimer.cancel();
                            mTimer = null;
                        }
                        //取消加速，重置列表加速时长
                        if (!attachActivity.isPause) {
                            for (int i = 0; i < dataList.size(); i++) {
                                dataList.get(i).setAccelerateTime(-1);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                        break;
                    case Constants.MSG_ACC_PAGE_FINISH:
                        if (mRecyclerView != null) {
                            mRecyclerView.scrollToPosition(0);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Any broadcast other than the app's own action is treated as a connectivity
                // change.
                LogUtis.e("BROADCAST_ACTION_ACTIVITY", AppUtils.isNetworkConnected(x.app()) + "");
                if (AppUtils.isNetworkConnected(x.app())) {
                    // Back online: the list is rebuilt and the timer restarted through refreshUI.
                    refreshUI();
                } else {
                    // Offline: every game's time is reset to -1 and redrawn, but the timer is not
                    // cancelled here; its task stops itself only when the connection status leaves
                    // 2.
                    if (dataList != null && dataList.size() > 0) {
                        for (int i = 0; i < dataList.size(); i++) {
                            dataList.get(i).setAccelerateTime(-1);
                        }
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
