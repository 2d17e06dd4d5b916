/*
 * Shows game rankings as swipeable tabs, with one page for each rank category fetched from the
 * server. onCreate sets up the title bar and the tab listener, then posts the category request.
 * onResponseObject parses the reply into rankTypes and builds one GameRankFragment per category in
 * the same order. It then attaches those fragments to the ViewPager, whose tabs the TabLayout
 * mirrors. Selecting a tab records its index in mCurrentTab, asks that page's fragment to refresh
 * and logs a click statistic. Install callbacks reuse the same refresh path.
 */
package com.rensania.accelerator.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.reflect.TypeToken;
import com.rensania.accelerator.R;
import com.rensania.accelerator.bean.RankTypeData;
import com.rensania.accelerator.fragment.GameRankFragment;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.DataStatsUtil;
import com.rensania.accelerator.util.LogUtis;

import java.util.ArrayList;
import java.util.List;

public class GameRankActivity extends BaseWithAccDiologActivity implements
        View.OnClickListener {
    /**
     * Request id passed with the post and matched again in onResponseObject, so the reply can be
     * told apart from other requests.
     */
    private static final int GET_RANK_TYPE = 0;

    private Context context;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Stays null until the category reply is parsed, which is why the tab listener checks it
     * before indexing.
     */
    private List<RankTypeData> rankTypes;

    /**
     * Index of the selected tab. It starts at 0 and can point past mFragmentList until the
     * categories arrive.
     */
    private int mCurrentTab;
    /**
     * Filled once per category reply. It is shared by reference with the adapter, and refresh()
     * reads it.
     */
    private List<GameRankFragment> mFragmentList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_game_rank);
        initWidget();
    }

    private void initWidget() {
        ((TextView) findViewById(R.id.tv_title)).setText("游戏排名");
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_search).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_search).setOnClickListener(this);

        tabLayout = this.findViewById(R.id.tab_layout);
        viewPager = this.findViewById(R.id.view_pager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The selected tab gets a custom view inflated from home_tab_text with the same
                // text. onTabUnselected removes it, so only the selected tab shows that layout.
                TextView tabText = (TextView) LayoutInflater.from(context).inflate(R.layout.home_tab_text, null);
                tabText.setText(tab.getText());
                tab.setCustomView(tabText);
                LogUtis.e("onTabSelected",tab.getPosition()+"");
                mCurrentTab = tab.getPosition();
                refresh();
                if (rankTypes != null) {
                    // The tab position indexes rankTypes directly because the fragments, and so the
                    // tabs, were created in rankTypes order.
                    DataStatsUtil.addClickStats(context, 3, rankTypes.get(mCurrentTab).getId());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.setCustomView(null);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The request is asynchronous, and the tabs stay empty until its reply reaches
        // onResponseObject.
        getRankType();
    }

    private void getRankType() {
        String api = "https://api.accelerator.example/index.php?m=api&c=appant&a=topclass";
        // Posted without a body. The reply is delivered as a String and tagged GET_RANK_TYPE.
        requestUtil.postRequest(api, String.class, GET_RANK_TYPE);
    }

    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
        // Replies with another id, failed requests and null bodies are ignored, which leaves the
        // pager without pages.
        if (requestId == GET_RANK_TYPE && isRequestOk && beanData != null) {
            LogUtis.e("GET_RANK_TYPE", "" + beanData);
            rankTypes = mGsonTool.parseResultJsonArray((String) beanData, new TypeToken<List<RankTypeData>>() {
            }.getType());


            // mFragmentList must stay in the same order and length as rankTypes. The adapter takes
            // pages from one list and titles and count from the other.
            for (int i=0; i < rankTypes.size(); i++) {
                // Each fragment is given its category id, so page i loads the ranking for
                // rankTypes entry i.
                mFragmentList.add(new GameRankFragment(rankTypes.get(i).getId()));
            }

            viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(),rankTypes,mFragmentList));
            // A limit equal to the page count keeps every page within range of the current one.
            // This means ViewPager never tears down any page's fragment when tabs change.
            viewPager.setOffscreenPageLimit(mFragmentList.size());
            // The tab titles are taken from the adapter's getPageTitle, which reads the category
            // names.
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    //刷新数据
    public void refresh(){
            // Installed-app info is updated before the current fragment is asked to refresh.
            AppUtils.updateInstallAppInfos();
            LogUtis.e("refresh", "===========0111==========" + mCurrentTab);
            // Until the rank types have arrived there is no page to refresh.
            GameRankFragment fragment = mCurrentTab < mFragmentList.size() ? mFragmentList.get(mCurrentTab) : null;
            if(fragment != null){
                LogUtis.e("refresh", "===========1==========");
                fragment.refresh();
            }
    }

    @Override
    protected void onInstallCallback() {
        // An install event refreshes the visible page through the same path that tab selection
        // uses.
        refresh();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_search:
                Intent intent = new Intent(context, SearchActivity.class);
                ClickUtils.getInstance().startActivity(context, intent);
                break;

        }
    }

    /**
     * @ClassName: ViewPagerAdapter
     */
    static class ViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Category list. It supplies getCount and the titles.
         */
        private List<RankTypeData> list;
        /** Fragment列表 **/
        private List<? extends Fragment> fragments;

        /**
         * list supplies the page count and titles, and fragments supplies the pages. fragments
         * needs at least list.size() entries.
         */
        public ViewPagerAdapter(FragmentManager fm, List<RankTypeData> list, List<? extends Fragment> fragments) {
            super(fm);
            this.list = list;
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            // The count comes from the category list, not the fragment list. That is why fragments
            // must be at least as long.
            return list.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment already built in onResponseObject instead of creating one, so
            // each position maps to an entry of mFragmentList.
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Only delegates to the superclass.
            return super.instantiateItem(container, position);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // Each tab title is the name of the category at that position.
            return list.get(position).getName();
        }
    }
}
