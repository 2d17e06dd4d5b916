/*
 * Shows a paged list of messages and opens a message's target when its detail button is tapped.
 * requestAllData builds a JSON body with the page number and page size, passes it through the
 * proxy interface's encOrDecPostData and posts the result under the "info" form field with request
 * id GET_LIST. The reply comes back to onResponseObject. The page field is shared by both methods:
 * requestAllData moves it forward or resets it, and onResponseObject uses it to choose between a
 * first-page refresh and a later page, and rolls it back on failure.
 */
package com.rensania.accelerator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.google.gson.reflect.TypeToken;
import com.rensania.accelerator.R;
import com.rensania.accelerator.adapter.MessageAdapter;
import com.rensania.accelerator.bean.MessageData;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.views.CustomLoadMoreView;
import com.rensania.jni.ProxyCreator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseWithAccDiologActivity implements View.OnClickListener {
    private static final int GET_LIST = 0;

    private RecyclerView rvList;
    private MessageAdapter mAdapter;

    private static final int PAGE_SIZE = 10;
    /**
     * Page last requested, starting at 1. A failed first load drops it to 0, and the next
     * load-more call raises it back to 1.
     */
    private int page = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message);

        initView();
        requestAllData(true);
    }

    private void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText("消息中心");

        rvList = findViewById(R.id.rv_list);

        mAdapter = new MessageAdapter(this);
        mAdapter.setAnimationEnable(true);

        mAdapter.getLoadMoreModule().setLoadMoreView(new CustomLoadMoreView());
        mAdapter.setUseEmpty(true);
        mAdapter.addChildClickViewIds(R.id.tvDetail);
        // Auto load-more asks for the next page each time the end of the list is reached; the
        // first page comes from onCreate instead.
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                LogUtis.e("onLoadMore", page + "");
                requestAllData(false);
            }
        });
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        // The empty view shows a no-message text with its confirm button hidden; its ll_empty
        // child is shown or hidden on each reply in onResponseObject.
        mAdapter.setEmptyView(View.inflate(this, R.layout.layout_empty, null));
        ((TextView) mAdapter.getEmptyLayout().findViewById(R.id.tv_description_empty)).setText("暂无消息");
        mAdapter.getEmptyLayout().findViewById(R.id.tv_comfirm_empty).setVisibility(View.GONE);

        mAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (view.getId() == R.id.tvDetail) {
                    MessageData bean = (MessageData) adapter.getData().get(position);

                    // Type id 2 opens the game detail with the message's game id, type id 1 opens
                    // nothing, and any other type opens the message's url in the in-app web page.
                    if (bean.getTypeid() == 2) {
                        Intent intent = new Intent(MessageActivity.this, GameDetailActivity.class);

                        intent.putExtra("tag_game_id", bean.getGameid());

                        ClickUtils.getInstance().startActivity(MessageActivity.this, intent);
                    } else if (bean.getTypeid() != 1) {
                        Intent intent = new Intent(MessageActivity.this, LoadWebPageInnerActivity.class);

                        intent.putExtra("url", bean.getUrl());

                        ClickUtils.getInstance().startActivity(MessageActivity.this, intent);
                    }
                }
            }
        });

        rvList.setHasFixedSize(true);
        rvList.setAdapter(mAdapter);

        rvList.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    public void requestAllData(boolean isFirstLoad) {
        // A first load restarts at page 1; each load-more asks for the page after the last one,
        // e.g. 3 after 2.
        if (isFirstLoad)
            page = 1;
        else
            page++;

        JSONObject jObj = new JSONObject();

        try {
            jObj.put("page", page);
            jObj.put("pagesize", PAGE_SIZE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogUtis.e("GET_LIST111", jObj.toString());

        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();

        params.put("info", sPost);

        requestUtil.postRequest("https://api.service.example/index.php?m=api&c=notice_app&a=an_notice", params, String.class, GET_LIST);
    }

    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {

        switch (requestId) {
            case GET_LIST: {
                LogUtis.e("GET_LIST", (String) beanData);

                // Re-enabled before the result is checked, so load-more stays usable after a
                // failure and can retry.
                mAdapter.getLoadMoreModule().setEnableLoadMore(true);

                if (!isRequestOk || beanData == null) {
                    // Undoes the increment so the next load-more asks for the same page again,
                    // e.g. a failed page 3 sets page back to 2 and the retry sends 3.
                    page--;
                    mAdapter.getLoadMoreModule().loadMoreFail();

                    return;
                }

                List<MessageData> list = mGsonTool.parseResultJsonArray((String) beanData, new TypeToken<List<MessageData>>() {
                }.getType());

                // The second argument is true only for page 1, the one case where the reply starts
                // a fresh list.
                mAdapter.refreshList(list, page == 1);

                // Only an empty first page shows the empty view; an empty later page leaves the
                // rows already loaded in place.
                if (AppUtils.isEmptyCollection(list) && page == 1) {
                    mAdapter.getEmptyLayout().findViewById(R.id.ll_empty).setVisibility(View.VISIBLE);
                    mAdapter.setNewData(list);
                } else {
                    mAdapter.getEmptyLayout().findViewById(R.id.ll_empty).setVisibility(View.GONE);
                }

                // A null list or a page of fewer than 10 items is taken as the last one, e.g. 10
                // items keeps load-more open while 7 ends it. The completion toast appears only
                // from page 3 on, so a list that ends on page 1 or 2 gets none.
                if (list == null || list.size() < PAGE_SIZE) {
                    mAdapter.getLoadMoreModule().loadMoreEnd();
                    if (page > 2)
                        AppUtils.toast(this, R.string.load_more_complete);

                } else {
                    mAdapter.getLoadMoreModule().loadMoreComplete();
                }

                break;
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_back: {
                finish();
                break;
            }
        }
    }

}
