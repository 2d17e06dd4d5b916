/*
 * Runs a game search screen with a saved search history and a hot list shown before the first
 * search. Typing Enter, tapping the search icon or tapping a history entry starts a paged search.
 * Both the hot list and search requests go through the inherited requestUtil, and their replies
 * come back in onResponseObject, told apart by GET_LIST or SEARCH. The keywords and page fields
 * are shared between handleSearch, search and the response handler. handleSearch must set keywords
 * before search runs, and a failed reply lowers page so the next load-more asks for the same page
 * again.
 */
package com.rensania.accelerator.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.google.gson.reflect.TypeToken;
import com.rensania.accelerator.R;
import com.rensania.accelerator.adapter.NormalGameListAdapter;
import com.rensania.accelerator.adapter.SearchHistoryAdapter;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.dialog.DiologManager;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.DataStatsUtil;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.PreferenceUtil;
import com.rensania.accelerator.util.StatUtils;
import com.rensania.accelerator.util.installer.Utils;
import com.rensania.accelerator.views.CustomLoadMoreView;
import com.rensania.accelerator.views.FlowLayoutManager;
import com.rensania.jni.ProxyCreator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SearchActivity extends BaseWithAccDiologActivity implements View.OnClickListener {

    private EditText etKeywords;
    /**
     * Request ids handed to requestUtil and matched again in onResponseObject: 0 for the hot list,
     * 1 for a search page.
     */
    private static final int GET_LIST = 0;
    private static final int SEARCH = 1;
    private TextView tvHot;
    private RecyclerView rvList;
    private NormalGameListAdapter listAdapter;
    private RecyclerView rvHistory;
    private RelativeLayout rlHistory;
    private Context context;
    /**
     * Sent as pagesize. A reply holding at least this many items is taken to mean more pages may
     * follow.
     */
    private static final int PAGE_SIZE = 20;
    private SearchHistoryAdapter historyAdapter = null;
    /**
     * Text of the last submitted search. Every load-more request and the history entry reuse it,
     * so editing the box without resubmitting does not change paging.
     */
    private String keywords;
    private LinearLayout llEmpter;
    /**
     * 1-based number of the page last requested. It is raised before sending and lowered again
     * when the reply fails.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_search);
        initWidget();
        getHotList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes installed-app info and then rebinds every row of the result list.
        AppUtils.updateInstallAppInfos();
        if(null != listAdapter){
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Lays out the history entries with a flow layout. Tapping one puts its keyword into the box
     * and runs the same path as a typed search.
     */
    private void initHistoryList() {
        //  显示搜索的历史记录的list
        rvHistory = findViewById(R.id.rv_list_history);
        historyAdapter = new SearchHistoryAdapter();
        rvHistory.setAdapter(historyAdapter);
        FlowLayoutManager flowLayoutManager = new FlowLayoutManager();
        rvHistory.setLayoutManager(flowLayoutManager);
        // Loads the entries for this context. onClick calls it again after clearing the stored
        // history, so the list redraws empty.
        historyAdapter.fillList(context);
        historyAdapter.setOnItemClickListener(new SearchHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String keyword) {
                etKeywords.setText(keyword);
                handleSearch();
            }

        });
    }

    /**
     * Needs the views from setContentView. It builds the history list first, then the empty view,
     * the result adapter with automatic load-more, and the click handlers.
     */
    private void initWidget() {

        initHistoryList();
        rlHistory = findViewById(R.id.rl_history);

        llEmpter = findViewById(R.id.ll_empty);
        tvHot = findViewById(R.id.tv_hot);
        TextView tvDescEmpty = findViewById(R.id.tv_description_empty);
        TextView tvComfirmEmpty = findViewById(R.id.tv_comfirm_empty);
        tvDescEmpty.setText("没有搜到游戏，去反馈添加吧。");
        tvDescEmpty.setTextColor(getResources().getColor(R.color.white));
        tvComfirmEmpty.setText("去反馈");
        tvComfirmEmpty.setTextColor(getResources().getColor(R.color.main_text));
        tvComfirmEmpty.setBackgroundResource(R.drawable.shape_rectangle_gradient_orange_angle_90_oval);
        ((ImageView) findViewById(R.id.iv_empty)).setImageResource(R.mipmap.ic_empty_view_search);
        rvList = findViewById(R.id.rv_list);
        etKeywords = findViewById(R.id.et_keywords);
        listAdapter = new NormalGameListAdapter(this, 0);
        listAdapter.setAnimationEnable(true);
        listAdapter.getLoadMoreModule().setLoadMoreView(new CustomLoadMoreView());
        listAdapter.setUseEmpty(true);
        // search(false) advances page by one and reuses the stored keywords, so paging continues
        // the last submitted search.
        listAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                search(false);
            }

        });
        listAdapter.getLoadMoreModule().setAutoLoadMore(true);
        // 适配器的点击事件处理
        listAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Logs a click stat with code 2 first. btype 0 opens the game detail screen with
                // the game id; any other btype opens the game's openurl in the in-app web page.
                GameData gameData = (GameData) adapter.getData().get(position);
                DataStatsUtil.addClickStats(context, 2, gameData.getGameid());
                if(gameData.getBtype() == 0){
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
        //设置点击事件
        findViewById(R.id.tv_comfirm_empty).setOnClickListener(this);
        findViewById(R.id.iv_search).setOnClickListener(this);
        findViewById(R.id.tvBack).setOnClickListener(this);
        findViewById(R.id.iv_delete).setOnClickListener(this);
        // Acts only on ACTION_UP, so one Enter press searches once. Returning false leaves the key
        // event to the EditText as well.
        etKeywords.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        handleSearch();
                    }
                }
                return false;
            }
        });
        etKeywords.requestFocus();
    }

    /**
     * Called only for page 1. A null or empty list hides the results and shows the empty view with
     * its feedback button; otherwise the list is shown and its data replaced.
     */
    private void handleEmpty(List<GameData> dataList) {
        if (rvList == null) return;
        LogUtis.e("handleEmpty", (dataList == null ? 0 : dataList.size()) + "");
        if (dataList == null || dataList.size() == 0) {
            rvList.setVisibility(View.GONE);
            llEmpter.setVisibility(View.VISIBLE);
        } else {
            rvList.setVisibility(View.VISIBLE);
            llEmpter.setVisibility(View.GONE);
            listAdapter.refreshList(dataList, true);
        }
    }


    /**
     * Example: isFirstLoad true sets page to 1; a later load-more after page 1 sets it to 2.
     * userid is added only when logged in. The JSON goes through encOrDecPostData with true and is
     * posted as the info parameter, and the reply arrives under SEARCH.
     */
    private void search(boolean isFirstLoad) {
        page = isFirstLoad ? 1 : (page + 1);
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("gkeywords", keywords);
            jObj.put("page", page);
            jObj.put("pagesize", PAGE_SIZE);
            if (AppUtils.isLogin(context)) {
                jObj.put("userid", AppUtils.getUserId(context));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        LogUtis.e("GET_LIST", sPost);
        requestUtil.postRequest("https://api.accelerator.example/index.php?m=api&c=appant&a=search", params, String.class, SEARCH);
        Utils.hideKeyboard(this);

    }

    /**
     * An empty box returns without touching the screen. Otherwise it hides the hot title and the
     * history, clears the results, and then requests page 1.
     */
    private void handleSearch() {
        keywords = etKeywords.getText().toString();
        if (TextUtils.isEmpty(keywords)) {
            return;
        }
        tvHot.setVisibility(View.GONE);
        rlHistory.setVisibility(View.GONE);
        rvHistory.setVisibility(View.GONE);
        listAdapter.setNewData(null);
        // Keeps load-more off while page 1 is pending. The SEARCH reply turns it back on.
        listAdapter.getLoadMoreModule().setEnableLoadMore(false);
        search(true);
    }

    /**
     * iv_delete stores an empty string under search_history and then reloads the history adapter.
     * The empty-view feedback button needs a login and otherwise opens the login flow.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvBack:
                finish();
                break;
            case R.id.iv_search:
                handleSearch();
                break;
            case R.id.tv_comfirm_empty:
                if (AppUtils.isLogin(this)) {
                    StatUtils.addEvent(this, "feedback");
                    DiologManager.getInstance().showFeedback(this);
                } else {
                    AppUtils.toLogin(this);
                }
                break;
            case R.id.iv_delete:
                PreferenceUtil.save(context, "search_history", "");
                historyAdapter.fillList(context);
                break;
            default:
                break;
        }
    }

    /**
     * The hot list is a GET with no parameters. Its reply fills the same adapter that later shows
     * search results.
     */
    private void getHotList() {
        requestUtil.getRequest("https://api.accelerator.example/index.php?m=api&c=appant&a=hotsearch", String.class, GET_LIST);
    }

    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
        switch (requestId) {
            case GET_LIST:
                LogUtis.e("GET_LIST", (String) beanData);
                listAdapter.getLoadMoreModule().setEnableLoadMore(true);
                if (isRequestOk && null != beanData) {

                    List<GameData> dataList = mGsonTool.parseResultJsonArray((String) beanData, new TypeToken<List<GameData>>() {
                    }.getType());
                    listAdapter.refreshList(dataList, true);
                    // The hot list is a single page, so load-more is ended right after filling it.
                    listAdapter.getLoadMoreModule().loadMoreEnd();

                } else {
                    listAdapter.getLoadMoreModule().loadMoreFail();
                }

                break;

            case SEARCH:
                LogUtis.e("SEARCH", (String) beanData);
                List<GameData> dataList = null;
                // Re-enables load-more, which handleSearch turned off before sending page 1.
                listAdapter.getLoadMoreModule().setEnableLoadMore(true);
                if (isRequestOk && null != beanData) {
                    // History is stored as "keyword;" entries, newest first. The existing copy is
                    // cut out before prepending. Example: "cat;dog;" after searching "dog" becomes
                    // "dog;cat;", and "hotdog;" stays a whole entry.
                    String newEntry = keywords + ";";
                    String history = ";" + PreferenceUtil.getString(context, "search_history");
                    PreferenceUtil.save(context, "search_history", newEntry + history.replace(";" + newEntry, ";").substring(1));
                    dataList = mGsonTool.parseResultJsonArray((String) beanData, new TypeToken<List<GameData>>() {
                    }.getType());
                    // Replaces the list only for page 1; the second argument is false for later
                    // pages.
                    listAdapter.refreshList(dataList, page == 1);
                    // Example: a page of 20 items calls loadMoreComplete; a page of 7 ends
                    // loading. The toast appears only when that short page is page 3 or later.
                    if (dataList != null && dataList.size() >= PAGE_SIZE) {
                        listAdapter.getLoadMoreModule().loadMoreComplete();
                    } else {
                        listAdapter.getLoadMoreModule().loadMoreEnd();
                        if (page > 2) {
                            AppUtils.toast(this, R.string.load_more_complete);
                        }

                    }
                } else {
                    // Lets the next load-more repeat the same page: if page 2 fails, page drops to
                    // 1 and the retry asks for 2 again. The history is saved only on success.
                    page--;
                    listAdapter.getLoadMoreModule().loadMoreFail();
                }
                // If the first page fails, page drops to 0, so the empty view is not shown.
                if (page == 1) {
                    handleEmpty(dataList);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Redraws the result rows when the base class reports an install.
     */
    @Override
    protected void onInstallCallback() {
        listAdapter.notifyDataSetChanged();
    }


}
