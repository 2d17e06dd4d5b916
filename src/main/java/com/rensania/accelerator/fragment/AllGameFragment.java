/*
 * Shows one category's games as a paged, pull-to-refresh list inside AllGameActivity. onCreateView
 * reads the category id from the arguments, builds the list, registers a reload receiver on the
 * activity and asks for page 1. Later pages are requested when the adapter's load-more fires, and
 * a swipe clears the list and starts again from page 1. Every request goes through the inherited
 * requestUtil tagged GET_LIST, and its answer comes back to onResponseObject, which fills the
 * adapter and sets the load-more state. The page field is shared by the request and the answer, so
 * each answer is read against the page last asked for.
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
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.google.gson.reflect.TypeToken;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.AllGameActivity;
import com.rensania.accelerator.activity.GameDetailActivity;
import com.rensania.accelerator.activity.LoadWebPageInnerActivity;
import com.rensania.accelerator.adapter.NormalGameListAdapter;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.DataStatsUtil;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.views.CustomLoadMoreView;
import com.rensania.jni.ProxyCreator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AllGameFragment extends BaseFragment {

    private RecyclerView rvList;
    private static final int PAGE_SIZE = 20;
    /**
     * Number of the last page requested; it starts at 1 and every first load resets it to 1.
     */
    private int page = 1;
    private static final int GET_LIST = 0;
    private NormalGameListAdapter allGameListAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private AllGameActivity attachActivity;
    public static final String FLAG_TYPE_ID = "flag_type_id";
    /**
     * Category id sent as typeid with every request; it is 0 when the fragment was created without
     * arguments.
     */
    private long typeId;
    private ReceiveMessageHandler mMsgReceive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Density is adjusted before inflating, so the views built here use the scaled values.
        autoSize();
        View contentView = inflater.inflate(R.layout.fragment_all_game_list, container, false);
        // The fragment expects AllGameActivity as its host: attachActivity stays null otherwise,
        // and the adapter, click handlers, stats calls and receiver below all use it.
        if (getActivity() instanceof AllGameActivity) {
            attachActivity = (AllGameActivity) getActivity();
        }

        typeId = getArguments() != null ? getArguments().getLong(FLAG_TYPE_ID) : 0;
        // Reports a stats event with 4 and the category id each time the view is created.
        DataStatsUtil.addClickStats(attachActivity, 4, typeId);
        initView(contentView);
        // The receiver is registered on the host activity here and unregistered in onDestroyView,
        // so it lives as long as this view.
        registerReceiver();
        requestAllData(true);

        return contentView;
    }

    private void initView(View contentView) {
        rvList = contentView.findViewById(R.id.rv_list);
        mSwipeRefreshLayout = contentView.findViewById(R.id.swipe_refresh_layout);

        allGameListAdapter = new NormalGameListAdapter(attachActivity,2);
        allGameListAdapter.setAnimationEnable(true);
        allGameListAdapter.getLoadMoreModule().setLoadMoreView(new CustomLoadMoreView());
        allGameListAdapter.setUseEmpty(true);
        // The empty layout is inflated without a parent and customised below; onResponseObject
        // shows or hides its ll_empty child.
        allGameListAdapter.setEmptyView(View.inflate(attachActivity, R.layout.layout_empty, null));
        TextView emptyDescription = allGameListAdapter.getEmptyLayout().findViewById(R.id.tv_description_empty);
        emptyDescription.setText("暂无游戏");
        allGameListAdapter.getEmptyLayout().findViewById(R.id.tv_comfirm_empty).setVisibility(View.GONE);
        // Runs while load-more is enabled and asks for the page after the current one.
        allGameListAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                LogUtis.e("onLoadMore", "" + page);
                requestAllData(false);
            }
        });
        allGameListAdapter.getLoadMoreModule().setAutoLoadMore(true);

        rvList.setHasFixedSize(true);
        rvList.setAdapter(allGameListAdapter);
        // Tapping a row first reports a stats event with 2 and the game id. It then opens the
        // detail screen when btype is 0, and opens the game's openurl in the in-app web page for
        // any other btype; both launches go through ClickUtils.
        allGameListAdapter.setOnItemClickListener(new OnItemClickListener() {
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
     * Builds the request JSON with type, page, typeid and pagesize. The JSON text is passed
     * through encOrDecPostData with true, and the result is posted as the single "info" field. The
     * answer arrives later in onResponseObject under GET_LIST.
     */
    public void requestAllData(boolean isFirstLoad) {
        // A first load sets page to 1; any other call raises it by one before it is sent, e.g. 2
        // becomes 3.
        page = isFirstLoad ? 1 : ++page;
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("type", "all");
            jObj.put("page", page);
            jObj.put("typeid", typeId);
            jObj.put("pagesize", PAGE_SIZE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtis.e("GET_LIST111", jObj.toString());
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String,Object> params = new HashMap<>();
        params.put("info", sPost);
        super.requestUtil.postRequest("https://api.speedup.example/index.php?m=api&c=appant&a=game", params, String.class, GET_LIST);
    }

    /**
     * Redraws the current rows once the view has been built; before onCreateView the adapter is
     * null and only a log line is written.
     */
    public void refresh() {
        if (allGameListAdapter != null) {
            LogUtis.e("refresh", "================0000==============");
            allGameListAdapter.notifyDataSetChanged();
        } else {
            LogUtis.e("refresh", "================1111==============" + page);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds all rows each time the fragment comes back to the foreground; the adapter exists
        // by then because onCreateView runs before onResume.
        allGameListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        attachActivity.unregisterReceiver(mMsgReceive);
    }


    /**
     * Pull-to-refresh path. The rows are cleared, and load-more is switched off so it cannot
     * request a next page while page 1 is being fetched; onResponseObject turns it back on.
     */
    public void reLoadData() {
        allGameListAdapter.setNewData(null);
        allGameListAdapter.getLoadMoreModule().setEnableLoadMore(false);
        // Showing the spinner here also covers calls to reLoadData that do not come from a swipe.
        mSwipeRefreshLayout.setRefreshing(true);
        requestAllData(true);
    }


    /**
     * Handles the GET_LIST answer for whichever page was last requested. Any such answer stops the
     * refresh spinner and re-enables load-more before the result is examined.
     */
    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
        switch (requestId) {
            case GET_LIST:
                LogUtis.e("GET_LIST",(String)beanData);
                mSwipeRefreshLayout.setRefreshing(false);
                allGameListAdapter.getLoadMoreModule().setEnableLoadMore(true);
                if (isRequestOk && beanData != null) {

                    List<GameData> list = mGsonTool.parseResultJsonArray((String)beanData, new TypeToken<List<GameData>>() {
                    }.getType());
                    // The empty view is shown only when page 1 comes back with no games; answers
                    // for later pages keep it hidden.
                    if (page == 1 && (list == null || list.size() == 0)) {
                        allGameListAdapter.getEmptyLayout().findViewById(R.id.ll_empty).setVisibility(View.VISIBLE);
                    } else {
                        allGameListAdapter.getEmptyLayout().findViewById(R.id.ll_empty).setVisibility(View.GONE);
                    }
                    // page == 1 tells refreshList whether this data is the first page.
                    allGameListAdapter.refreshList(list, page == 1);
                    // A full page of 20 or more keeps load-more armed; a shorter or null list ends
                    // paging. For example, a third page of 7 games calls loadMoreEnd and shows the
                    // toast, while a second page of 7 ends paging with no toast, because the toast
                    // needs page > 2.
                    if (list != null && list.size() >= PAGE_SIZE) {
                        allGameListAdapter.getLoadMoreModule().loadMoreComplete();
                    } else {
                        allGameListAdapter.getLoadMoreModule().loadMoreEnd();
                        if (page > 2) {
                            AppUtils.toast(attachActivity, R.string.load_more_complete);
                        }
                    }
                } else {
                    // On a failed or empty answer, the empty view follows the same page-1 rule as
                    // above.
                    if (page == 1) {
                        allGameListAdapter.getEmptyLayout().findViewById(R.id.ll_empty).setVisibility(View.VISIBLE);
                    } else {
                        allGameListAdapter.getEmptyLayout().findViewById(R.id.ll_empty).setVisibility(View.GONE);
                    }
                    // The page number is stepped back so the next load-more asks for the same page
                    // again, e.g. a failed page 3 leaves page at 2 and the retry requests 3.
                    page--;
                    allGameListAdapter.getLoadMoreModule().loadMoreFail();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only broadcasts carrying the action string in this filter reach the receiver.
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
            // 0, and any other key is ignored. Unlike reLoadData, the current rows stay on screen
            // until the answer arrives.
            if (action.equals("com.rensania.action.activity")) {
                int key = intent.getIntExtra("key", 0);
                if (key == Constants.MSG_RELOAD) {
                    requestAllData(true);
                }
            }
        }
    }
}
