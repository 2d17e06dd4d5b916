/*
 * Shows the games of one category, passed in by id and title through the launching Intent, as a
 * paged list with pull-to-refresh. requestAllData posts the category id, page and page size,
 * encoded by ProxyCreator as the info parameter. onResponseObject parses a GameTabData, whose game
 * list replaces the adapter data on page 1 or is appended on later pages. page is shared by both
 * methods. First loads and refreshes reset it to 1, load-more raises it before sending, and a
 * failed or unparseable reply lowers it. A broadcast receiver registered in onCreate and
 * unregistered in onDestroy reloads page 1 when it gets a reload message. The resume and install
 * callbacks only redraw the current rows.
 */
package com.rensania.accelerator.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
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
import com.rensania.accelerator.bean.GameTabData;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.views.CustomLoadMoreView;
import com.rensania.jni.ProxyCreator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: GameTabActivity
 */
public class GameTabActivity extends BaseWithAccDiologActivity implements View.OnClickListener {
    /**
     * Intent extra keys read in onCreate. Callers put the category id and the title under them.
     */
    public static final String TAG_TYPE_ID = "tag_type_id";
    public static final String TAG_TYPE_TITLE = "tag_type_title";

    private static final int GET_LIST = 0;
    /**
     * Items per page. A shorter reply ends paging.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Number of the page most recently requested. It is shared between the request and its reply.
     */
    private int page = 1;
    private RecyclerView rvList;
    private NormalGameListAdapter listAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;


    private Context context;
    private String title;
    private long typeId;
    /**
     * Created in registerReceiver and released in onDestroy.
     */
    private ReceiveMessageHandler mMsgReceive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.activity_game_tab);

        // The id defaults to 0 when the extra is absent.
        typeId = getIntent().getLongExtra(TAG_TYPE_ID, 0);
        title = getIntent().getStringExtra(TAG_TYPE_TITLE);
        initWidget();
        // The receiver is registered before the first request, so a reload broadcast can restart
        // paging from then on.
        registerReceiver();
        requestAllData(true);//请求列表

    }

    private void initWidget() {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        findViewById(R.id.iv_back).setOnClickListener(this);

        rvList = findViewById(R.id.rv_list);
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        listAdapter = new NormalGameListAdapter(this, 8);
        listAdapter.setAnimationEnable(true);
        listAdapter.getLoadMoreModule().setLoadMoreView(new CustomLoadMoreView());
        listAdapter.setUseEmpty(true);
        listAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                LogUtis.e("onLoadMore", "" + page);
                requestAllData(false);
            }
        });
        // Load-more is not started automatically when scrolling reaches the end of the list.
        listAdapter.getLoadMoreModule().setAutoLoadMore(false);
        listAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                GameData gameData = (GameData) adapter.getData().get(position);
                // A btype of 0 opens the game's detail screen by its id. Any other value opens its
                // openurl in the in-app web page.
                if(gameData.getBtype() == 0) {
                    Intent intent = new Intent(context, GameDetailActivity.class);
                    intent.putExtra("tag_game_id", gameData.getGameid());
                    ClickUtils.getInstance().startActivity(context, intent);
                }else{
                    Intent intent = new Intent(context, LoadWebPageInnerActivity.class);
                    intent.putExtra("url", gameData.getOpenurl());
                    ClickUtils.getInstance().startActivity(context, intent);
                }
            }
        });

        rvList.setHasFixedSize(true);
        rvList.setAdapter(listAdapter);
        rvList.setLayoutManager(new LinearLayoutManager(this));

        initRefreshLayout();
    }

    /**
     * 设置下拉刷新
     */
    private void initRefreshLayout() {
        mSwipeRefreshLayout.setColorSchemeResources(R.color.orange);
        // A pull gesture resets the list and reloads page 1 through reLoadData.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reLoadData();
            }
        });
    }


    /**
     * method: 请求
     */
    public void requestAllData(boolean isFirstLoad) {
        // For example, with page 2 a load-more sends page 3, while a first load always sends 1.
        page = isFirstLoad ? 1 : ++page;
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("typeid", typeId);
            jObj.put("page", page);
            jObj.put("pagesize", PAGE_SIZE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtis.e("GET_LIST111", jObj.toString());
        // The JSON body is encoded with encOrDecPostData(…, true) and sent as the single info
        // parameter.
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String,Object> params = new HashMap<>();
        params.put("info", sPost);
        String api = "https://api.accelerator.example/index.php?m=api&c=appant&a=tabgame";
        requestUtil.postRequest(api, params, String.class, GET_LIST);
    }

    //刷新数据
    public void refresh(){
        // The adapter is null only before initWidget has run.
        if(listAdapter != null){
            LogUtis.e("refresh", "================0000==============");
            listAdapter.notifyDataSetChanged();
        }else{
            LogUtis.e("refresh", "================1111==============" + page);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the existing rows without a new request.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onInstallCallback() {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate.
        unregisterReceiver(mMsgReceive);
    }

    private class ReceiveMessageHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents with this action are handled. The filter at registration uses the same
            // action.
            if (intent.getAction().equals("com.rensania.action.activity")) {
                int keyType = intent.getIntExtra("key", 0);
                // Only MSG_RELOAD restarts paging at page 1. Other keys are ignored.
                if (keyType == Constants.MSG_RELOAD) {
                    requestAllData(true);
                }
            }
        }
    }

    public void reLoadData(){
        // Clears the list and turns load-more off. The reply re-enables load-more in
        // onResponseObject.
        listAdapter.setNewData(null);
        listAdapter.getLoadMoreModule().setEnableLoadMore(false);
        mSwipeRefreshLayout.setRefreshing(true);
        requestAllData(true);
    }

    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
        if (requestId == GET_LIST) {
            LogUtis.e("GET_LIST", (String) beanData);
            // The spinner is stopped for every reply to this request, whether it succeeded or
            // failed.
            mSwipeRefreshLayout.setRefreshing(false);
            listAdapter.getLoadMoreModule().setEnableLoadMore(true);
            if (isRequestOk && beanData != null) {
                GameTabData data = mGsonTool.parseResultJson((String) beanData,
                        GameTabData.class);
                // If parsing yields null, the page is rolled back and load more fails, as on an
                // error.
                if (data != null) {
                    // A page-1 reply replaces the rows. Later pages are appended.
                    listAdapter.refreshList(data.getGamelist(), (page == 1));
                    // For example, 20 games means more may follow, while fewer or null ends
                    // paging. The toast shows only past page 2.
                    if (data.getGamelist() == null || data.getGamelist().size() < PAGE_SIZE) {
                        listAdapter.getLoadMoreModule().loadMoreEnd();
                        if (page > 2) {
                            AppUtils.toast(this, R.string.load_more_complete);
                        }
                    } else {
                        listAdapter.getLoadMoreModule().loadMoreComplete();
                    }
                } else {
                    --page;
                    listAdapter.getLoadMoreModule().loadMoreFail();
                }
            } else {
                // Rolls back the increment from requestAllData, so the next load-more retries the
                // same page.
                --page;
                listAdapter.getLoadMoreModule().loadMoreFail();
            }
        }
    }

    private void registerReceiver() {
        mMsgReceive = new ReceiveMessageHandler();
        IntentFilter mFilter = new IntentFilter("com.rensania.action.activity");
        // Registered against this activity's context. onDestroy removes it.
        this.registerReceiver(mMsgReceive, mFilter);
    }
}
