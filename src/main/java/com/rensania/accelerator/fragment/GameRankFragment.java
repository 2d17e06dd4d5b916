/*
 * Shows one ranking list of games as a paged, pull-to-refresh list inside GameRankActivity. The
 * rank type goes from the constructor into the arguments, is read back in onCreateView and is sent
 * as tid with each request. Page 1 loads when the view is created and further pages load on
 * load-more. A swipe or a reload broadcast starts again from page 1. Answers arrive in
 * onResponseObject under GET_LIST as a HomeTopListData whose game list fills the adapter.
 */
package com.rensania.accelerator.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.GameDetailActivity;
import com.rensania.accelerator.activity.GameRankActivity;
import com.rensania.accelerator.activity.LoadWebPageInnerActivity;
import com.rensania.accelerator.adapter.NormalGameListAdapter;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.bean.HomeTopListData;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.DataStatsUtil;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.views.CustomLoadMoreView;
import com.rensania.jni.ProxyCreator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameRankFragment extends BaseFragment {

    private RecyclerView rvList;
    private static final int PAGE_SIZE = 20;
    private int page = 1;
    private static final int GET_LIST = 0;
    private NormalGameListAdapter gameRankAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private GameRankActivity attachActivity;
    private ReceiveMessageHandler mMsgReceive;
    private static final String FLAG_TYPE = "flag_type";
    /**
     * Rank type sent as tid; it is 0 when no arguments are present.
     */
    private long type;

    /**
     * Used when the system makes the fragment again; the rank type comes back in the arguments.
     */
    public GameRankFragment() {
    }

    /**
     * Only writes the arguments; the type field itself is set from them in onCreateView.
     */
    public GameRankFragment(long type) {
        Bundle bundle = new Bundle();
        bundle.putLong(FLAG_TYPE, type);
        setArguments(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        autoSize();
        View contentView = inflater.inflate(R.layout.fragment_game_rank_list, container, false);
        // attachActivity stays null unless the host is GameRankActivity; the adapter, click
        // handlers, receiver and toast below all use it.
        if (getActivity() instanceof GameRankActivity) {
            attachActivity = (GameRankActivity) getActivity();
        }
        type = getArguments() != null ? getArguments().getLong(FLAG_TYPE) : 0;
        initView(contentView);
        // Registered on the host activity here and unregistered in onDestroyView, so the receiver
        // lives as long as this view.
        registerReceiver();
        requestAllData(true);

        return contentView;
    }

    private void initView(View contentView) {
        rvList = contentView.findViewById(R.id.rv_list);
        mSwipeRefreshLayout = contentView.findViewById(R.id.swipe_refresh_layout);

        gameRankAdapter = new NormalGameListAdapter(attachActivity,1);
        gameRankAdapter.setAnimationEnable(true);
        gameRankAdapter.getLoadMoreModule().setLoadMoreView(new CustomLoadMoreView());
        gameRankAdapter.setUseEmpty(true);
        // Asks for the page after the current one whenever the adapter fires load-more.
        gameRankAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                LogUtis.e("onLoadMore", "" + page);
                requestAllData(false);
            }
        });
        // Auto load is turned off here, unlike the all-games list.
        gameRankAdapter.getLoadMoreModule().setAutoLoadMore(false);

        rvList.setHasFixedSize(true);
        rvList.setAdapter(gameRankAdapter);
        // A tap reports a stats event with 2 and the game id. It then opens the detail screen for
        // btype 0, and opens the game's openurl in the in-app web page for any other btype.
        gameRankAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                GameData gameData = (GameData) adapter.getData().get(position);
                DataStatsUtil.addClickStats(attachActivity, 2, gameData.getGameid());
                if (gameData.getBtype() == 0) {
                    Intent intent = new Intent(attachActivity, GameDetailActivity.class);
                    intent.putExtra("tag_game_id", gameData.getGameid());
                    ClickUtils.getInstance().startActivity(attachActivity,intent);
                } else {
                    Intent intent = new Intent(attachActivity, LoadWebPageInnerActivity.class);
                    intent.putExtra("url", gameData.getOpenurl());
                    ClickUtils.getInstance().startActivity(attachActivity,intent);
                }
            }
        });

        rvList.setLayoutManager(new LinearLayoutManager(attachActivity));

        initRefreshLayout();
    }

    private void initRefreshLayout() {
        mSwipeRefreshLayout.setColorSchemeResources(R.color.orange);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reLoadData();

            }
        });
    }

    /**
     * Sends type "list", page and tid, with no pagesize. The JSON text goes through
     * encOrDecPostData with true and is posted as the single "info" field; the answer comes back
     * in onResponseObject.
     */
    public void requestAllData(boolean isFirstLoad) {
        // A first load sets page to 1; otherwise it goes up by one, e.g. 1 becomes 2.
        page = isFirstLoad ? 1 : ++page;
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("type", "list");
            jObj.put("page", page);
            jObj.put("tid", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogUtis.e("GET_LIST111", jObj.toString());
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String,Object> params = new HashMap<>();
        params.put("info", sPost);
        super.requestUtil.postRequest("https://api.speedup.example/index.php?m=api&c=appant&a=toplist", params, String.class, GET_LIST);
    }

    /**
     * Redraws the rows once the adapter exists; before onCreateView it only writes a log line.
     */
    public void refresh() {
        if (gameRankAdapter != null) {
            LogUtis.e("refresh", "================0000==============");
            gameRankAdapter.notifyDataSetChanged();
        } else {
            LogUtis.e("refresh", "================1111==============" + page);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds all rows on each resume; the adapter was built in onCreateView, which runs
        // earlier.
        gameRankAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        attachActivity.unregisterReceiver(mMsgReceive);
    }


    /**
     * Clears the rows, switches load-more off while page 1 is fetched and shows the spinner;
     * onResponseObject turns load-more back on.
     */
    public void reLoadData() {
        gameRankAdapter.setNewData(null);
        gameRankAdapter.getLoadMoreModule().setEnableLoadMore(false);
        mSwipeRefreshLayout.setRefreshing(true);
        requestAllData(true);
    }


    /**
     * Any GET_LIST answer stops the spinner and re-enables load-more before the result is
     * examined.
     */
    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
        switch (requestId) {
            case GET_LIST:
                LogUtis.e("GET_LIST",(String)beanData);
                mSwipeRefreshLayout.setRefreshing(false);
                gameRankAdapter.getLoadMoreModule().setEnableLoadMore(true);
                if (isRequestOk && beanData != null) {

                    // The answer is a single HomeTopListData object, and its getGamelist supplies
                    // the rows. If parsing gives null, no rows change and none of the load-more
                    // calls below is made.
                    HomeTopListData newData = mGsonTool.parseResultJson((String)beanData, HomeTopListData.class);
                    if (newData != null) {
                        gameRankAdapter.refreshList(newData.getGamelist(), page == 1);
                        // 20 or more games keep load-more going; a shorter or null list ends
                        // paging, with a toast only past page 2, e.g. a third page of 4 games.
                        if (newData.getGamelist() != null && newData.getGamelist().size() >= PAGE_SIZE) {
                            gameRankAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            gameRankAdapter.getLoadMoreModule().loadMoreEnd();
                            if (page > 2) {
                                AppUtils.toast(attachActivity, R.string.load_more_complete);
                            }
                        }
                    }
                } else {
                    // Steps page back so the next load-more repeats the same page, e.g. a failed
                    // page 2 leaves page at 1 and the retry asks for 2. The empty view is not
                    // touched in this branch.
                    page--;
                    gameRankAdapter.getLoadMoreModule().loadMoreFail();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only broadcasts carrying the action string in this filter are delivered to the receiver.
     */
    private void registerReceiver() {
        mMsgReceive = new ReceiveMessageHandler();
        IntentFilter mFilter = new IntentFilter("com.rensania.action.activity");

        attachActivity.registerReceiver(mMsgReceive, mFilter);
    }

    private class ReceiveMessageHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a key equal to Constants.MSG_RELOAD reloads from page 1; a missing key reads as
            // 0. This reload neither clears the current rows nor shows the spinner.
            if (action.equals("com.rensania.action.activity")) {
                int key = intent.getIntExtra("key", 0);
                if (key == Constants.MSG_RELOAD) {
                    requestAllData(true);
                }
            }
        }
    }
}
