/*
 * Loads the category list once and keeps the left list and the right fragment in step through
 * typeId. When the caller passes a type, its games are shown at once, before the categories
 * arrive, and the reply only marks that type; otherwise the reply picks the first category. Taps
 * on a category call select and then showGames, and an installed package makes the shown fragment
 * refresh.
 */
package com.rensania.accelerator.activity;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.gson.reflect.TypeToken;
import com.rensania.accelerator.R;
import com.rensania.accelerator.adapter.AllGameTypeAdapter;
import com.rensania.accelerator.bean.HomeCategoryListData;
import com.rensania.accelerator.fragment.AllGameFragment;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.jni.ProxyCreator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全部游戏: the categories on the left (AllGameTypeAdapter), the games of the chosen one on the
 * right (AllGameFragment, which loads its list by type id). Extra TAG_GAME_TYPE (long) picks the
 * category to open with; without it the first category of the list is chosen.
 */
public class AllGameActivity extends BaseWithAccDiologActivity implements View.OnClickListener {
    public static final String TAG_GAME_TYPE = "tag_game_type";

    private static final int GET_CATEGORY = 0;

    private RecyclerView rvType;
    private AllGameTypeAdapter typeAdapter;
    private AllGameFragment allGameFragment;
    /**
     * hasType records whether the extra was given at all, since getLongExtra returns 0 both for a
     * missing extra and for a passed type id of 0.
     */
    private boolean hasType;
    private long typeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_game);

        hasType = getIntent().hasExtra(TAG_GAME_TYPE);
        typeId = getIntent().getLongExtra(TAG_GAME_TYPE, 0);
        initWidget();
        if (hasType) {
            showGames(typeId);
        }
        getCategoryList();
    }

    private void initWidget() {
        findViewById(R.id.iv_back).setOnClickListener(this);

        rvType = findViewById(R.id.rv_type);
        typeAdapter = new AllGameTypeAdapter(this);
        typeAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                HomeCategoryListData data = (HomeCategoryListData) adapter.getData().get(position);
                // Tapping the category already chosen does nothing, unless no fragment has been
                // shown yet.
                if (data.isSelect() && allGameFragment != null) {
                    return;
                }
                select(data.getTypeid());
                showGames(data.getTypeid());
            }
        });
        rvType.setLayoutManager(new LinearLayoutManager(this));
        rvType.setAdapter(typeAdapter);
    }

    private void getCategoryList() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("type", "index");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtis.e("GET_CATEGORY", jObj.toString());
        // The JSON {"type":"index"} goes through encOrDecPostData with true and is posted as the
        // single info field; the reply comes back in onResponseObject under GET_CATEGORY.
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        requestUtil.postRequest("https://api.service.example/index.php?m=api&c=appant&a=category", params, String.class, GET_CATEGORY);
    }

    /**
     * Marks the category with this type id as the chosen one (none if it is not in the list).
     */
    private void select(long id) {
        typeId = id;
        List<HomeCategoryListData> list = typeAdapter.getData();
        // Every row's flag is rewritten, so only rows with this id end up selected; if several
        // rows share the id, the list scrolls to the last of them.
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setSelect(list.get(i).getTypeid() == id);
            if (list.get(i).getTypeid() == id) {
                rvType.scrollToPosition(i);
            }
        }
        typeAdapter.notifyDataSetChanged();
    }

    /**
     * A new AllGameFragment for the type id takes the place of the one shown.
     */
    private void showGames(long id) {
        // A fresh fragment is created each time rather than reused, and the field is updated so
        // onInstallCallback and the tap check see the one now shown; commitAllowingStateLoss lets
        // the swap happen even when the reply arrives after the state is saved.
        allGameFragment = new AllGameFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(AllGameFragment.FLAG_TYPE_ID, id);
        allGameFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_content, allGameFragment)
                .commitAllowingStateLoss();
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
        if (allGameFragment != null) {
            allGameFragment.refresh();
        }
    }

    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
        if (requestId == GET_CATEGORY) {
            List<HomeCategoryListData> list = null;
            if (isRequestOk && beanData != null) {
                LogUtis.e("GET_CATEGORY", (String) beanData);
                list = mGsonTool.parseResultJsonArray((String) beanData, new TypeToken<List<HomeCategoryListData>>() {
                }.getType());
            }
            if (AppUtils.isEmptyCollection(list)) {
                // No categories: without a type from the caller, all games (type id 0) are shown.
                if (allGameFragment == null) {
                    showGames(0);
                }
                return;
            }
            // Example: the caller passed type 12 and the reply is [5, 12, 30]; the fragment for 12
            // already exists, so only select(12) runs, marking row 1 and scrolling to it. Without
            // the extra, typeId becomes 5, its games are shown, and row 0 is marked.
            typeAdapter.refreshList(list);
            if (!hasType) {
                typeId = list.get(0).getTypeid();
                showGames(typeId);
            }
            select(typeId);
        }
    }
}
