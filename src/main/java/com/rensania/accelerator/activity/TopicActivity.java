/*
 * Shows one topic's game list, picked by the long id and title passed in the intent. onCreate
 * builds the list and its banner header, registers a broadcast receiver and asks for page 1.
 * requestAllData sends the page number and topic id, and onResponseObject fills the list, the
 * banner and the load-more state. Pull-to-refresh, load-more and a MSG_RELOAD broadcast all go
 * through requestAllData. The shared page field is advanced before each request and stepped back
 * when a request fails.
 */
package com.rensania.accelerator.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.rensania.accelerator.R;
import com.rensania.accelerator.adapter.NormalGameListAdapter;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.bean.HomeTopicListData;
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

/**
 * 专题
 */
public class TopicActivity extends BaseWithAccDiologActivity implements View.OnClickListener {

    /**
     * Intent extra holding the topic id as a long. A missing extra reads as 0, which initWidget
     * maps to list type 6 and the request sends as ztid.
     */
    public static final String TAG_TOPIC_TYPE = "tag_topic_type";
    /**
     * Intent extra holding the title shown in tv_title; without it the title is null.
     */
    public static final String TAG_TOPIC_TITLE = "tag_topic_title";

    /**
     * Page size of the server's topic list. A shorter page in onResponseObject ends the list.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Request code passed to postRequest and matched in onResponseObject to pick out topic-list
     * responses.
     */
    private static final int GET_LIST = 0;

    private NormalGameListAdapter topicAdapter;

    private RecyclerView rvList;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The activity itself, kept so anonymous listeners can start activities and record stats.
     */
    private Context context;
    private ReceiveMessageHandler mMsgReceive; // 接收通知

    private long topicId;
    private String title;

    /**
     * Page last requested. requestAllData resets or advances it before sending, and
     * onResponseObject steps it back on failure so the next load-more asks for the same page
     * again.
     */
    private int page = 1;

    /**
     * Banner image in the list header, reloaded from the burl of each successful response.
     */
    private ImageView ivPic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_topic);
        topicId = getIntent().getLongExtra(TAG_TOPIC_TYPE, 0L);
        title = getIntent().getStringExtra(TAG_TOPIC_TITLE);
        DataStatsUtil.addClickStats(this, 1, topicId);

        initWidget();
        registerReceiver();
        requestAllData(true);
    }

    private void initWidget() {
        // 列表样式由专题编号决定
        int type;
        if (topicId == 1) {
            type = 3;
        } else if (topicId == 2) {
            type = 4;
        } else if (topicId == 3) {
            type = 5;
        } else {
            type = 6;
        }
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(title);
        findViewById(R.id.iv_back).setOnClickListener(this);
        rvList = findViewById(R.id.rv_list);
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        topicAdapter = new NormalGameListAdapter(this,type);
        topicAdapter.setAnimationEnable(true);
        topicAdapter.getLoadMoreModule().setLoadMoreView(new CustomLoadMoreView());
        topicAdapter.setUseEmpty(true);

        // Asks for the next page; page is advanced inside requestAllData, not here.
        topicAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                LogUtis.e("onLoadMore", "" + page);
                requestAllData(false);
            }
        });
        topicAdapter.getLoadMoreModule().setAutoLoadMore(false);
        topicAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                GameData data = (GameData) adapter.getData().get(position);
                DataStatsUtil.addClickStats(context, 2, data.getGameid());
                // A btype of 0 opens the in-app game detail by game id; any other value opens
                // openurl in the in-app web page.
                if (data.getBtype() == 0) {
                    Intent intent = new Intent(context, GameDetailActivity.class);
                    intent.putExtra("tag_game_id", data.getGameid());
                    ClickUtils.getInstance().startActivity(context, intent);
                } else {
                    Intent intent = new Intent(context, LoadWebPageInnerActivity.class);
                    intent.putExtra("url", data.getOpenurl());
                    ClickUtils.getInstance().startActivity(context, intent);
                }
            }
        });

        rvList.setHasFixedSize(true);
        rvList.setAdapter(topicAdapter);
        rvList.setLayoutManager(new LinearLayoutManager(this));
        initRefreshLayout();
        initHeadView();
    }

    private void initHeadView() {
        View headView = View.inflate(this, R.layout.item_head_topic_banner, null);
        ivPic = headView.findViewById(R.id.ivPic);
        // The header is built once and sits above the data rows, so each new banner is loaded into
        // ivPic instead of rebuilding the header.
        topicAdapter.addHeaderView(headView);
    }


    /**
     * 初始化刷新控件
     */
    private void initRefreshLayout() {
        mSwipeRefreshLayout.setColorSchemeResources(R.color.orange);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reLoadData();
            }
        });
    }


    public void requestAllData(boolean isFirstLoad) {
        // Example: page 3 plus a load-more gives 4; a first load or pull-to-refresh always resets
        // to 1.
        page = isFirstLoad ? 1 : ++page;

        JSONObject jObj = new JSONObject();
        try {
            jObj.put("type", "list");
            jObj.put("page", page);
            jObj.put("ztid", topicId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtis.e("GET_LIST111", jObj.toString());
        // The JSON text is passed through encOrDecPostData with true and sent as the single info
        // field; the reply comes back in onResponseObject under GET_LIST.
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        requestUtil.postRequest("https://api.app.example/index.php?m=api&c=appant&a=ztlists", params, String.class, GET_LIST);
    }

    /**
     * 刷新列表数据
     */
    public void refresh() {
        if (topicAdapter != null) {
            LogUtis.e("refresh", "================0000==============");
            topicAdapter.notifyDataSetChanged();
        } else {
            LogUtis.e("refresh", "================1111==============" + page);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row on return so row state bound by the adapter is read again.
        topicAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back://  返回
                finish();
                break;
        }
    }

    @Override
    protected void onInstallCallback() {
        if (topicAdapter != null) {
            topicAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate.
        unregisterReceiver(mMsgReceive);
    }

    /**
     * 下拉刷新
     */
    public void reLoadData() {
        // Clears the rows and disables load-more before asking for page 1, so no load-more can
        // start against the old rows; onResponseObject turns it back on.
        topicAdapter.setNewData(null);
        topicAdapter.getLoadMoreModule().setEnableLoadMore(false);
        mSwipeRefreshLayout.setRefreshing(true);
        requestAllData(true);//加载数据
    }

    @Override
    public void onResponseObject(Object beanData, int requestCode, boolean isSucceeded) {

        if (requestCode == GET_LIST) {
            LogUtis.e("GET_LIST", (String) beanData);
            // Every GET_LIST reply, good or bad, stops the spinner and re-enables the load-more
            // that reLoadData turned off.
            mSwipeRefreshLayout.setRefreshing(false);
            topicAdapter.getLoadMoreModule().setEnableLoadMore(true);
            if (isSucceeded && beanData != null) {
                HomeTopicListData data = mGsonTool.parseResultJson((String) beanData, HomeTopicListData.class);
                if (data != null) {
                    AppUtils.displayImageWithConer(this, ivPic, data.getBurl());
                    // The flag page == 1 tells the adapter whether this reply is the first page.
                    topicAdapter.refreshList(data.getGamelist(), page == 1);
                    // A null list or fewer than PAGE_SIZE games means there is no later page: 20
                    // games keep load-more open, 19 end it.
                    if ((data.getGamelist() == null) || (data.getGamelist().size() < PAGE_SIZE)) {
                        topicAdapter.getLoadMoreModule().loadMoreEnd();
                        // The toast only shows when the list ends on page 3 or later, so a short
                        // topic ends quietly.
                        if (page > 2) {
                            AppUtils.toast(TopicActivity.this, R.string.load_more_complete);
                        }
                    } else {
                        topicAdapter.getLoadMoreModule().loadMoreComplete();
                    }
                } else {
                    // Undoes the increment from requestAllData. A failed page 3 sets page back to
                    // 2, and the next load-more asks for 3 again. A failed first load leaves 0, so
                    // the next load-more asks for 1.
                    page--;
                    topicAdapter.getLoadMoreModule().loadMoreFail();
                }
            } else {
                page--;
                topicAdapter.getLoadMoreModule().loadMoreFail();
            }
        }
    }

    private void registerReceiver() {
        mMsgReceive = new ReceiveMessageHandler();
        // Listens for the app's action broadcast until onDestroy unregisters it.
        IntentFilter mFilter = new IntentFilter("com.rensania.action.activity");
        registerReceiver(mMsgReceive, mFilter);
    }

    private class ReceiveMessageHandler extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.rensania.action.activity")) {// 通知页面刷新
                int key = intent.getIntExtra("key", 0);
                // MSG_RELOAD fetches page 1 again without first clearing the list or showing the
                // spinner, unlike reLoadData.
                if (key == Constants.MSG_RELOAD) {
                    requestAllData(true);
                }
            }
        }
    }
}
