/*
 * Lists games for recharge, with keyword search and paged loading. requestAllData builds a JSON
 * body of page, page size and keyword, encodes it through ProxyCreator and posts it as the info
 * parameter. onResponseObject parses the GameData array and either replaces the list (page 1) or
 * appends to it. page is shared state between the two. A first load resets it to 1, each load-more
 * raises it before sending, and a failed reply lowers it so the next load-more asks for the same
 * page again. Pressing Enter commits the typed keyword and restarts at page 1. The clear icon
 * empties the box and the keyword without reloading.
 */
package com.rensania.accelerator.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.google.gson.reflect.TypeToken;
import com.rensania.accelerator.R;
import com.rensania.accelerator.adapter.NormalGameListAdapter;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.views.CustomLoadMoreView;
import com.rensania.jni.ProxyCreator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameRechargeActivity extends BaseWithAccDiologActivity implements View.OnClickListener {
    /**
     * Request id matched in onResponseObject.
     */
    private static final int GET_LIST = 0;
    /**
     * Items requested per page. A reply shorter than this is taken as the last page.
     */
    private static final int PAGE_SIZE = 20;

    private RecyclerView rvList;
    private NormalGameListAdapter mAdapter;

    /**
     * Number of the page most recently requested. It is set before each request and read when the
     * reply arrives.
     */
    private int page = 1;
    private EditText etKeywords;
    private ImageView ivClose;
    /**
     * Sent as gkeywords on every request. Only Enter and the clear icon change it.
     */
    private String keyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        initView();
        requestAllData(true);
    }

    private void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText("游戏充值");
        etKeywords = findViewById(R.id.etKeywords);
        ivClose = findViewById(R.id.ivClose);
        ivClose.setOnClickListener(this);
        rvList = findViewById(R.id.rv_list);
        mAdapter = new NormalGameListAdapter(this, 7);
        mAdapter.setAnimationEnable(true);
        mAdapter.getLoadMoreModule().setLoadMoreView(new CustomLoadMoreView());
        mAdapter.setUseEmpty(true);
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                LogUtis.e("onLoadMore", "" + page);
                requestAllData(false);
            }
        });
        // Load-more starts automatically when the list is scrolled to its end.
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        mAdapter.setEmptyView(View.inflate(this, R.layout.layout_empty, null));
        ((TextView)mAdapter.getEmptyLayout().findViewById(R.id.tv_description_empty)).setText("未找到结果");
        mAdapter.getEmptyLayout().findViewById(R.id.tv_comfirm_empty).setVisibility(View.GONE);

        rvList.setHasFixedSize(true);
        rvList.setAdapter(mAdapter);
        rvList.setLayoutManager(new LinearLayoutManager(this));


        findViewById(R.id.iv_back).setOnClickListener(this);

        etKeywords.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The listener sees both key down and key up. Acting only on ACTION_UP sends one
                // request per press of Enter.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        keyword = etKeywords.getText().toString().trim();
                        requestAllData(true);


                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(etKeywords, InputMethodManager.SHOW_FORCED);
                        imm.hideSoftInputFromWindow(etKeywords.getWindowToken(), 0);
                    }
                }
                // Returning false lets the EditText handle the key as well.
                return false;
            }
        });
        etKeywords.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The clear icon shows only while the box holds text.
                ivClose.setVisibility(TextUtils.isEmpty(charSequence) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * method: 请求
     */
    public void requestAllData(boolean isFirstLoad) {
        // For example, with page 3 a load-more sends page 4, while a first load always sends 1.
        page = isFirstLoad ? 1 : ++page;
        String api = "https://api.accelerator.example/index.php?m=api&c=appant&a=fzgame";
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("page", page);
            jObj.put("pagesize", PAGE_SIZE);
            jObj.put("gkeywords", keyword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtis.e("GET_LIST111", jObj.toString());
        // The JSON body is passed through encOrDecPostData with true and sent as the single info
        // parameter.
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String,Object> params = new HashMap<>();
        params.put("info", sPost);
        requestUtil.postRequest(api, params, String.class, GET_LIST);
    }

    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
        if (requestId == GET_LIST) {
            LogUtis.e("GET_LIST", (String) beanData);
            // Load-more is re-enabled on every reply, whether it succeeded or failed.
            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
            if (isRequestOk && beanData != null) {
                List<GameData> list = mGsonTool.parseResultJsonArray((String) beanData,
                        new TypeToken<List<GameData>>() {
                        }.getType());
                // A reply for page 1 replaces the list. Later pages are appended.
                mAdapter.refreshList(list, (page == 1));
                // Only an empty first page shows the empty layout. An empty later page just ends
                // loading.
                if (AppUtils.isEmptyCollection(list) && page == 1) {
                    mAdapter.getEmptyLayout().findViewById(R.id.ll_empty).setVisibility(View.VISIBLE);
                    mAdapter.setNewData(list);
                } else {
                    mAdapter.getEmptyLayout().findViewById(R.id.ll_empty).setVisibility(View.GONE);
                }
                // For example, 20 items means more may follow, while 13 or null ends paging. The
                // toast appears only when the last page is beyond page 2.
                if (list == null || list.size() < PAGE_SIZE) {
                    mAdapter.getLoadMoreModule().loadMoreEnd();
                    if (page > 2) {
                        AppUtils.toast(this, R.string.load_more_complete);
                    }
                } else {
                    mAdapter.getLoadMoreModule().loadMoreComplete();
                }
            } else {
                // Rolls back the increment made in requestAllData, so the retried load-more asks
                // for the same page.
                --page;
                mAdapter.getLoadMoreModule().loadMoreFail();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivClose:
                etKeywords.setText("");
                keyword = "";
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
