/*
 * Builds a game-library screen with a banner header, six fixed sections that each fill from their
 * own server request, and pages of topic rows appended as the user scrolls. getListData resets a
 * reply counter, puts six placeholder rows into dataList and sends seven requests.
 * onResponseObject routes each reply by its request id into the matching placeholder and counts
 * it; the seventh counted reply redraws the list and stops the refresh spinner. The banner is
 * fetched on its own path and is never counted. A broadcast receiver, registered in onCreateView
 * and removed in onDestroyView, redraws rows that list a changed game and reloads on connectivity
 * changes, while handleNetwork switches between the list and an offline panel.
 */
package com.rensania.accelerator.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.google.gson.reflect.TypeToken;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.AllGameActivity;
import com.rensania.accelerator.activity.GameDetailActivity;
import com.rensania.accelerator.activity.GameRankActivity;
import com.rensania.accelerator.activity.LoadWebPageInnerActivity;
import com.rensania.accelerator.activity.MainActivity;
import com.rensania.accelerator.activity.SearchActivity;
import com.rensania.accelerator.activity.TopicActivity;
import com.rensania.accelerator.adapter.CustomBannerAdapter;
import com.rensania.accelerator.adapter.HomeLibraryAdapter;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.bean.HomeBannerData;
import com.rensania.accelerator.bean.HomeCategoryListData;
import com.rensania.accelerator.bean.HomeLibraryAdData;
import com.rensania.accelerator.bean.HomeListData;
import com.rensania.accelerator.bean.HomeReservationListData;
import com.rensania.accelerator.bean.HomeTopListData;
import com.rensania.accelerator.bean.HomeTopicListData;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.DataStatsUtil;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.MsgUtis;
import com.rensania.accelerator.util.StatUtils;
import com.rensania.accelerator.views.CustomLinearLayoutManager;
import com.rensania.accelerator.views.CustomLoadMoreView;
import com.rensania.jni.ProxyCreator;
import com.youth.banner.Banner;
import com.youth.banner.indicator.RectangleIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

public class HomeLibraryFragment extends BaseFragment implements View.OnClickListener {

    /**
     * These ids are passed as the requestId of each request and come back to onResponseObject,
     * where they are case labels of one switch, so two equal values would not compile.
     */
    private static final int GET_BANNER = 1;                    //获取banner数据

    private static final int GET_TOPIC_HOT = 2;                 //获取主题推荐-热门游戏
    private static final int GET_TOPIC_NEW = 3;                 //获取主题推荐-最新游戏
    private static final int GET_TOPIC_ONLINE = 4;              //获取主题推荐-新游预约
    private static final int GET_TOP_LIST = 5;                  //获取主题推荐-游戏排行榜
    private static final int GET_CATEGORY = 6;                  //获取主题推荐-游戏分类推荐

    private static final int GET_GAME_TOPIC = 7;                //获取游戏库游戏专题

    private static final int GET_BANNER_COUNT = 8;              //获取banner点击统计

    private static final int GET_HOME_AD = 9;                //获取游戏库广告

    /**
     * A game-topic page that returns fewer rows than this is treated as the last page, and
     * load-more is ended.
     */
    private static final int PAGE_SIZE = 4;

    private Banner banner;

    private RectangleIndicator indicator;


    private SwipeRefreshLayout mSwipeRefreshLayout;

    private LinearLayout llEmpty;
    /**
     * The banner adapter is built with this list, but a banner reply replaces the reference with a
     * newly parsed list and hands that list to banner.setDatas.
     */
    private List<HomeBannerData> bannerData = new ArrayList<>();
    private RecyclerView rvList;
    private ImageView ivUp;
    private View headView;

    private CustomBannerAdapter bannerAdapter;
    private HomeLibraryAdapter libraryAdapter;
    /**
     * Indexes 0 to 5 hold the six fixed sections in the order getListData adds them. Paged topic
     * rows start at index 6.
     */
    private ArrayList<HomeListData> dataList = new ArrayList<>();
    /**
     * The game-topic page last requested. A first load resets it to 1, each load-more raises it,
     * and a failed page lowers it again.
     */
    private int page = 1;
    private MainActivity attachActivity;

    /**
     * A load round expects seven counted replies, and notifyStateProgressChange compares against
     * that number.
     */
    AtomicInteger stateRequest = new AtomicInteger(0);       //已返回的请求计数


    private ReceiveMessageHandler mMsgReceive;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        autoSize();
        View contentView = inflater.inflate(R.layout.fragment_home_library, container, false);
        // The fragment expects MainActivity as its host, because attachActivity is used below for
        // the layout manager, adapters, intents and receiver registration.
        if (getActivity() instanceof MainActivity) {
            attachActivity = (MainActivity) getActivity();
        }
        initView(contentView);
        // Registration happens here and removal in onDestroyView, which gives each created view
        // one registration of its own receiver instance.
        registerReceiver();
        return contentView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // BaseFragment's isCreated flag decides this. A fragment hidden before it was created
        // reports no page end, and every other visibility change reports a start or an end.
        if (!isCreated && !isVisibleToUser) {//如果自己是准备隐藏，但自己还没初始化完毕
            return;
        }

        if (isVisibleToUser) {//切换到可见状态时
            StatUtils.onPageStart(this.getClass().getSimpleName());
        } else {
            StatUtils.onPageEnd(this.getClass().getSimpleName());
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This unregisters the same mMsgReceive instance that registerReceiver stored, so the pair
        // stays balanced across view re-creation.
        attachActivity.unregisterReceiver(mMsgReceive);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Autoplay is stopped in onPause and restarted in adjustBanner. destroy is the final
        // teardown, run only once the fragment itself ends.
        if (banner != null) banner.destroy();
    }

    /**
     * Updates the installed-app info through AppUtils, then re-binds every row so their content is
     * drawn again. The null check covers a call made before initView has built the adapter.
     */
    public void refresh() {
        AppUtils.updateInstallAppInfos();
        if (libraryAdapter != null)
            libraryAdapter.notifyDataSetChanged();
    }


    private void initView(View contentView) {
        // The shared empty layout is reused here as an offline panel. Its confirm button reloads
        // the screen through onClick.
        llEmpty = contentView.findViewById(R.id.ll_empty);
        rvList = contentView.findViewById(R.id.rv_list);
        ivUp = contentView.findViewById(R.id.ivUp);
        mSwipeRefreshLayout = contentView.findViewById(R.id.swipe_refresh_layout);
        ((TextView) contentView.findViewById(R.id.tv_description_empty)).setText("当前网络不可用");
        ((TextView) contentView.findViewById(R.id.tv_description_empty)).setTextColor(getResources().getColor(R.color.white));
        ((TextView) contentView.findViewById(R.id.tv_comfirm_empty)).setText("立即刷新");
        contentView.findViewById(R.id.tv_comfirm_empty).setVisibility(View.VISIBLE);
        ((ImageView) contentView.findViewById(R.id.iv_empty)).setImageResource(R.mipmap.ic_network_gone);
        contentView.findViewById(R.id.tv_comfirm_empty).setOnClickListener(this);
        contentView.findViewById(R.id.tv_to_search).setOnClickListener(this);
        ivUp.setOnClickListener(this);

        // Change animations are turned off, so a notifyItemChanged from the receiver redraws the
        // row in place without a cross-fade.
        rvList.setLayoutManager(new CustomLinearLayoutManager(attachActivity));
        ((SimpleItemAnimator) rvList.getItemAnimator()).setSupportsChangeAnimations(false);
        libraryAdapter = new HomeLibraryAdapter(attachActivity);
        rvList.setAdapter(libraryAdapter);
        // Only taps on these two child ids reach the listener below.
        libraryAdapter.addChildClickViewIds(R.id.tvMore, R.id.clItem);
        libraryAdapter.getLoadMoreModule().setLoadMoreView(new CustomLoadMoreView());
        // Each load-more asks for the next game-topic page. getTopicList raises page before it
        // builds the request.
        libraryAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                LogUtis.e("onLoadMore", "" + page);
                getTopicList(GET_GAME_TOPIC, false);
            }
        });
        libraryAdapter.getLoadMoreModule().setAutoLoadMore(true);
        libraryAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()) {
                    case R.id.clItem:
                        HomeListData data = (HomeListData) adapter.getData().get(position);
                        HomeLibraryAdData adData = data.getHomeLibraryAdData();
                        // Only ad rows act on an item tap. link_mode 3 opens the game detail for
                        // the ad's game id, and any other mode opens link_url in the in-app web
                        // page.
                        if (data.getItemType() == Constants.TYPE_HOME_AD && adData != null) {
                            if (adData.getLink_mode() == 3) {
                                Intent intent = new Intent(attachActivity, GameDetailActivity.class);
                                intent.putExtra("tag_game_id", adData.getGameid());
                                ClickUtils.getInstance().startActivity(attachActivity, intent);
                            } else {
                                Intent intent = new Intent(attachActivity, LoadWebPageInnerActivity.class);
                                intent.putExtra("url", adData.getLink_url());
                                ClickUtils.getInstance().startActivity(attachActivity, intent);
                            }

                        }
                        break;
                    case R.id.tvMore:
                        HomeListData dataBean = (HomeListData) adapter.getData().get(position);
                        HashMap<String, Object> statMap = new HashMap<String, Object>();
                        // The More button opens a screen chosen by section type. Rank opens the
                        // rank screen and category opens the all-games screen. Reservation opens a
                        // topic with the reservation data's ztid and ztname. Every other type
                        // opens a topic with its topic data, and nothing opens when that data is
                        // still null.
                        if (dataBean.getItemType() == Constants.TYPE_HOME_RANK) {
                            statMap.put("game_id", "游戏排行");
                            Intent intent = new Intent(attachActivity, GameRankActivity.class);
                            ClickUtils.getInstance().startActivity(attachActivity, intent);
                        } else if (dataBean.getItemType() == Constants.TYPE_HOME_ALL) {
                            statMap.put("game_id", "全部游戏");
                            Intent intent = new Intent(attachActivity, AllGameActivity.class);
                            ClickUtils.getInstance().startActivity(attachActivity, intent);
                        } else if (dataBean.getItemType() == Constants.TYPE_HOME_RESERVATION) {
                            statMap.put("game_id", "新游预约");
                            if (dataBean.getReservationListData() != null) {
                                Intent intent = new Intent(attachActivity, TopicActivity.class);
                                intent.putExtra("tag_topic_type", dataBean.getReservationListData().getZtid());
                                intent.putExtra("tag_topic_title", dataBean.getReservationListData().getZtname());
                                ClickUtils.getInstance().startActivity(attachActivity, intent);
                            }
                        } else {
                            if (dataBean.getItemType() == Constants.TYPE_HOME_HOT) {
                                statMap.put("game_id", "热门推荐");
                            } else if (dataBean.getItemType() == Constants.TYPE_HOME_NEW) {
                                statMap.put("game_id", "最新游戏");
                            }
                            if (dataBean.getTopicListData() != null) {
                                Intent intent = new Intent(attachActivity, TopicActivity.class);
                                intent.putExtra("tag_topic_type", dataBean.getTopicListData().getZtid());
                                intent.putExtra("tag_topic_title", dataBean.getTopicListData().getZtname());
                                ClickUtils.getInstance().startActivity(attachActivity, intent);
                            }
                        }

                        // Only types whose constant is below TYPE_HOME_TOPIC log the stat event.
                        // Paged topic rows have exactly that type, so they log nothing.
                        if (dataBean.getItemType() < Constants.TYPE_HOME_TOPIC) {
                            StatUtils.addEvent(attachActivity, "gamelibrary", statMap);
                        }
                        break;
                }

            }
        });

        rvList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling stops with the header at position 0 on screen, the banner's inner
                // RecyclerView is scrolled to the ViewPager2's current item and autoplay is
                // started again, so the pager rests on a whole page.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (manager != null) {
                        //停止滚动
                        int firstVisibleItem = manager.findFirstVisibleItemPosition();
                        if (firstVisibleItem == 0) {
                            if (banner != null) {
                                ViewPager2 viewPager2 = banner.getViewPager2();
                                if (viewPager2 != null) {
                                    View child = viewPager2.getChildAt(0);
                                    if (child instanceof RecyclerView) ((RecyclerView) child).smoothScrollToPosition(viewPager2.getCurrentItem());
                                }
                                banner.start();
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (manager != null) {
                    //最后一个完全可见的item位置
                    int lastVisibleItem = manager.findLastCompletelyVisibleItemPosition();
                    //整个列表的item总数
                    int totalItemCount = manager.getItemCount();
                    // Positions count the header as 0. Position 5 is therefore dataList index 4,
                    // the rank section, and the back-to-top button shows once that row or a later
                    // one is fully visible.
                    if (lastVisibleItem >= 5) {
                        ivUp.setVisibility(View.VISIBLE);
                    } else {
                        ivUp.setVisibility(View.GONE);
                    }
                }

            }
        });

        initHeadView();
        initFootView();
        initRefreshLayout();
        // With false, handleNetwork only switches between the list and the offline panel. The load
        // below runs whether or not a network is present.
        handleNetwork(false);
        getListData();
    }

    private void getListData() {
        // The spinner stays on until notifyStateProgressChange has counted seven replies for this
        // round.
        mSwipeRefreshLayout.setRefreshing(true);
        // Resetting to 0 lets this round count from scratch, even if load-more replies had pushed
        // the counter past 7.
        stateRequest.set(0);
        dataList.clear();
        // The placeholders go in first, so each reply can find its section by item type in
        // whatever order the replies arrive. The add order fixes the on-screen order and the
        // six-row prefix that the game-topic handler keeps.
        dataList.add(new HomeListData(Constants.TYPE_HOME_HOT));
        dataList.add(new HomeListData(Constants.TYPE_HOME_NEW));
        dataList.add(new HomeListData(Constants.TYPE_HOME_AD));
        dataList.add(new HomeListData(Constants.TYPE_HOME_RESERVATION));
        dataList.add(new HomeListData(Constants.TYPE_HOME_RANK));
        dataList.add(new HomeListData(Constants.TYPE_HOME_ALL));
        libraryAdapter.refreshList(dataList, true);
        getTopicList(GET_TOPIC_HOT, true);
        getTopicList(GET_TOPIC_NEW, true);
        getHomeAd();
        getTopicList(GET_TOPIC_ONLINE, true);
        getTopList();
        getCategoryList();
        // Load-more stays off until the first game-topic page answers, so onLoadMore cannot raise
        // page while page 1 is still pending.
        libraryAdapter.getLoadMoreModule().setEnableLoadMore(false);
        getTopicList(GET_GAME_TOPIC, true);

    }

    private void initFootView() {
        View footView = View.inflate(attachActivity, R.layout.item_foot_homelibrary_list, null);
        libraryAdapter.addFooterView(footView);
        // INVISIBLE keeps the footer's space. Any successful section reply later makes it visible.
        libraryAdapter.getFooterLayout().setVisibility(View.INVISIBLE);
    }

    private void initHeadView() {
        headView = View.inflate(attachActivity, R.layout.item_head_homelibrary_banner, null);
        banner = headView.findViewById(R.id.banner);
        indicator = headView.findViewById(R.id.indicator);
        libraryAdapter.addHeaderView(headView);
        bannerAdapter = new CustomBannerAdapter(bannerData);
        // Banner clicks branch on link_mode. Mode 1 opens the pay URL from AppUtils, and mode 2
        // opens the banner's link_url. Mode 3 records a click stat, opens the game detail and
        // sends a click-count GET; its reply id, GET_BANNER_COUNT, falls to the default branch of
        // onResponseObject. Every click, in any mode, then logs a banner event.
        banner.setAdapter(bannerAdapter)
                .setOnBannerListener((data, position) -> {
                    if (((HomeBannerData) data).getLink_mode() == 1) {//充值
                        Intent intent = new Intent(attachActivity, LoadWebPageInnerActivity.class);
                        intent.putExtra("url", AppUtils.getPayUrl(attachActivity));
                        ClickUtils.getInstance().startActivity(attachActivity, intent);
                    } else if (((HomeBannerData) data).getLink_mode() == 2) {//webview
                        Intent intent = new Intent(attachActivity, LoadWebPageInnerActivity.class);
                        intent.putExtra("url", ((HomeBannerData) data).getLink_url());
                        ClickUtils.getInstance().startActivity(attachActivity, intent);
                    } else if (((HomeBannerData) data).getLink_mode() == 3) {//游戏详情
                        DataStatsUtil.addClickStats(attachActivity, 2, ((HomeBannerData) data).getGameid());
                        Intent intent = new Intent(attachActivity, GameDetailActivity.class);
                        intent.putExtra("tag_game_id", ((HomeBannerData) data).getGameid());
                        ClickUtils.getInstance().startActivity(attachActivity, intent);
                        String url = "https://api.service.example/index.php?m=poster&c=index&a=app_click&id=" + ((HomeBannerData) data).getId();
                        requestUtil.getRequest(url, String.class, GET_BANNER_COUNT);
                    }
                    HashMap<String, Object> statMap = new HashMap<>();
                    // position is zero-based, so the first banner is logged with the suffix 1.
                    statMap.put("banner_id", "顶部广告宣传图" + (position + 1));
                    StatUtils.addEvent(attachActivity, "banner", statMap);
                });
        banner.setIndicator(indicator, false);
        // The banner loads here once per view, and again on pull-to-refresh, on a reconnect and
        // from the offline panel's button. It never loads through getListData, so it is never part
        // of the seven-reply count.
        getBannerData();
    }

    private void getBannerData() {
        // Builds a JSON body with notice_ver 3, runs it through ProxyCreator's encOrDecPostData
        // with true, and posts the result as the info field. getTopicList, getTopList and
        // getCategoryList use the same envelope.
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("notice_ver", 3);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogUtis.e("GET_BANNER", jObj.toString());
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        requestUtil.postRequest("https://api.service.example/index.php?m=api&c=appant&a=banner", params, String.class, GET_BANNER);
    }

    private void getTopicList(int topicType, boolean isFirstLoad) {
        // NEW maps to "new", ONLINE to "online" and GAME_TOPIC to "index". Any other id, including
        // GET_TOPIC_HOT, keeps "hot". The id passed in is also the request id, so the reply lands
        // in the matching case.
        String typeParam = "hot";
        if (topicType == GET_TOPIC_NEW) {
            typeParam = "new";
        } else if (topicType == GET_TOPIC_ONLINE) {
            typeParam = "online";
        } else if (topicType == GET_GAME_TOPIC) {
            typeParam = "index";
        }
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("type", typeParam);
            if (topicType == GET_GAME_TOPIC) {
                // Only game-topic requests carry a page. A first load sends 1, and a load-more
                // after page 2 sends 3.
                page = isFirstLoad ? 1 : page + 1;
                jObj.put("page", page);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogUtis.e("TOPIC_LIST", jObj.toString());
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        requestUtil.postRequest("https://api.service.example/index.php?m=api&c=appant&a=ztlists", params, String.class, topicType);
    }

    private void getTopList() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("type", "top");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogUtis.e("GET_TOP_LIST", jObj.toString());
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        requestUtil.postRequest("https://api.service.example/index.php?m=api&c=appant&a=toplist", params, String.class, GET_TOP_LIST);
    }

    private void getHomeAd() {
        // The ad is fetched with a plain GET and no info body, unlike the other section requests.
        requestUtil.getRequest("https://api.service.example/index.php?m=api&c=appant&a=gamead", String.class, GET_HOME_AD);
    }

    private void getCategoryList() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("type", "index");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogUtis.e("GET_CATEGORY", jObj.toString());
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        requestUtil.postRequest("https://api.service.example/index.php?m=api&c=appant&a=category", params, String.class, GET_CATEGORY);
    }


    private void initRefreshLayout() {
        mSwipeRefreshLayout.setColorSchemeResources(R.color.orange);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the banner together with the seven counted sections.
                getBannerData();
                getListData();
            }
        });
    }

    /**
     * Counts one reply. Only the reply that brings the counter to exactly 7 schedules the redraw
     * and spinner stop 800 ms later. Failed replies count too, so a round finishes even when some
     * sections fail. Later load-more replies move the counter past 7 and schedule nothing until
     * getListData resets it.
     */
    private void notifyStateProgressChange() {
        synchronized (this) {
            if (stateRequest.addAndGet(1) == 7) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        libraryAdapter.notifyDataSetChanged();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, 800);
            }
        }

    }

    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
        switch (requestId) {
            case GET_BANNER:
                // On success the header is shown and filled from the parsed list. On failure or an
                // empty reply the whole header, banner included, is hidden.
                if (isRequestOk && beanData != null) {
                    LogUtis.e("GET_BANNER", "" + (String) beanData);
                    headView.setVisibility(View.VISIBLE);
                    bannerData.clear();
                    bannerData = mGsonTool.parseResultJsonArray((String) beanData, new TypeToken<List<HomeBannerData>>() {
                    }.getType());
                    banner.setDatas(bannerData);
                } else {
                    headView.setVisibility(View.GONE);
                }
                break;
            case GET_TOPIC_HOT:
                if (isRequestOk && beanData != null) {
                    // Any successful section reply reveals the footer that initFootView left
                    // invisible.
                    if (libraryAdapter.getFooterLayout() != null)
                        libraryAdapter.getFooterLayout().setVisibility(View.VISIBLE);
                    LogUtis.e("GET_TOPIC_HOT", "" + (String) beanData);
                    HomeTopicListData hotData = mGsonTool.parseResultJson((String) beanData, HomeTopicListData.class);
                    // The parsed data is written into the first row of the matching type, and the
                    // loop stops there. getListData adds one placeholder per type, so that is the
                    // section's only row.
                    for (int i = 0; i < dataList.size(); i++) {
                        if (dataList.get(i).getItemType() == Constants.TYPE_HOME_HOT) {
                            dataList.get(i).setTopicListData(hotData);
                            break;
                        }
                    }
                }
                // This runs whether or not the request succeeded, so the round can still reach
                // seven.
                notifyStateProgressChange();
                break;
            case GET_TOPIC_NEW:
                if (isRequestOk && beanData != null) {
                    if (libraryAdapter.getFooterLayout() != null)
                        libraryAdapter.getFooterLayout().setVisibility(View.VISIBLE);
                    LogUtis.e("GET_TOPIC_NEW", "" + (String) beanData);
                    HomeTopicListData newData = mGsonTool.parseResultJson((String) beanData, HomeTopicListData.class);
                    for (int i = 0; i < dataList.size(); i++) {
                        if (dataList.get(i).getItemType() == Constants.TYPE_HOME_NEW) {
                            dataList.get(i).setTopicListData(newData);
                            break;
                        }
                    }
                }
                notifyStateProgressChange();
                break;
            case GET_TOPIC_ONLINE:
                if (isRequestOk && beanData != null) {
                    if (libraryAdapter.getFooterLayout() != null)
                        libraryAdapter.getFooterLayout().setVisibility(View.VISIBLE);
                    LogUtis.e("GET_TOPIC_ONLINE", "" + (String) beanData);
                    HomeReservationListData newData = mGsonTool.parseResultJson((String) beanData, HomeReservationListData.class);
                    for (int i = 0; i < dataList.size(); i++) {
                        if (dataList.get(i).getItemType() == Constants.TYPE_HOME_RESERVATION) {
                            dataList.get(i).setReservationListData(newData);
                            break;
                        }
                    }
                }
                notifyStateProgressChange();
                break;
            case GET_TOP_LIST:
                if (isRequestOk && beanData != null) {
                    if (libraryAdapter.getFooterLayout() != null)
                        libraryAdapter.getFooterLayout().setVisibility(View.VISIBLE);
                    LogUtis.e("GET_TOP_LIST", "" + (String) beanData);
                    HomeTopListData newData = mGsonTool.parseResultJson((String) beanData, HomeTopListData.class);
                    for (int i = 0; i < dataList.size(); i++) {
                        if (dataList.get(i).getItemType() == Constants.TYPE_HOME_RANK) {
                            dataList.get(i).setTopListData(newData);
                            break;
                        }
                    }
                }
                notifyStateProgressChange();
                break;
            case GET_CATEGORY:
                if (isRequestOk && beanData != null) {
                    if (libraryAdapter.getFooterLayout() != null)
                        libraryAdapter.getFooterLayout().setVisibility(View.VISIBLE);
                    LogUtis.e("GET_CATEGORY", "" + (String) beanData);
                    List<HomeCategoryListData> newData = mGsonTool.parseResultJsonArray((String) beanData, new TypeToken<List<HomeCategoryListData>>() {
                    }.getType());
                    for (int i = 0; i < dataList.size(); i++) {
                        if (dataList.get(i).getItemType() == Constants.TYPE_HOME_ALL) {
                            dataList.get(i).setCategoryListData(newData);
                            break;
                        }
                    }
                }
                notifyStateProgressChange();
                break;
            case GET_GAME_TOPIC:
                // Load-more is re-enabled on every game-topic reply, success or failure, which
                // ends the pause set in getListData.
                libraryAdapter.getLoadMoreModule().setEnableLoadMore(true);
                if (isRequestOk && beanData != null) {
                    if (libraryAdapter.getFooterLayout() != null)
                        libraryAdapter.getFooterLayout().setVisibility(View.VISIBLE);
                    LogUtis.e("GET_GAME_TOPIC", "" + (String) beanData);
                    List<HomeTopicListData> newData = mGsonTool.parseResultJsonArray((String) beanData, new TypeToken<List<HomeTopicListData>>() {
                    }.getType());
                    ArrayList<HomeListData> listDatas = new ArrayList<>();
                    if (newData != null && newData.size() > 0) {
                        for (int i = 0; i < newData.size(); i++) {
                            HomeListData homeListData = new HomeListData(Constants.TYPE_HOME_TOPIC);
                            homeListData.setTopicListData(newData.get(i));
                            listDatas.add(homeListData);
                        }
                    }
                    // On page 1, any rows past the six fixed sections are dropped before the new
                    // topics go in. For example, a dataList of 6 sections plus 8 topics shrinks
                    // back to 6.
                    if (page == 1 && dataList.size() > 6) {
                        dataList.subList(6, dataList.size()).clear();
                        libraryAdapter.notifyDataSetChanged();
                    }
                    // Unlike the call in getListData, which passes true for the six sections, this
                    // call passes false for the page of topic rows.
                    libraryAdapter.refreshList(listDatas, false);
                    // With PAGE_SIZE 4, page 1 returning 3 rows ends load-more without a toast.
                    // Page 3 returning 0 rows ends it and shows the toast. Four or more rows leave
                    // load-more open.
                    if (listDatas.size() < PAGE_SIZE) {
                        libraryAdapter.getLoadMoreModule().loadMoreEnd();
                        if (page > 2)
                            AppUtils.toast(attachActivity, R.string.load_more_complete);
                    } else {
                        libraryAdapter.getLoadMoreModule().loadMoreComplete();
                    }
                } else {
                    // Undoes the increment, so the next load-more asks for the same page again.
                    // After a failed first load, page becomes 0 and the next load-more asks for
                    // page 1.
                    page--;
                    libraryAdapter.getLoadMoreModule().loadMoreFail();
                }
                notifyStateProgressChange();
                break;
            case GET_HOME_AD:
                if (isRequestOk && beanData != null) {
                    if (libraryAdapter.getFooterLayout() != null)
                        libraryAdapter.getFooterLayout().setVisibility(View.VISIBLE);
                    LogUtis.e("GET_HOME_AD", "" + (String) beanData);
                    HomeLibraryAdData newData = mGsonTool.parseResultJson((String) beanData, HomeLibraryAdData.class);
                    for (int i = 0; i < dataList.size(); i++) {
                        if (dataList.get(i).getItemType() == Constants.TYPE_HOME_AD) {
                            dataList.get(i).setHomeLibraryAdData(newData);
                            break;
                        }
                    }
                }
                notifyStateProgressChange();
                break;
            default:
                break;
        }
    }

    private void handleNetwork(boolean isNeedRefresh) {
        // When connected, this sends MSG_NETWORK_AVAILABLE through MsgUtis, reloads the banner and
        // list if asked, and shows the list. When offline it shows the panel. The llEmpty checks
        // cover a call made before initView.
        if (AppUtils.isNetworkConnected(x.app())) {
            LogUtis.e("handleNetwork", "=============");
            // The receiver excludes this key from its handleNetwork branch, so a message carrying
            // it does not lead back into this method from there.
            MsgUtis.sendMsg2UI(x.app(), Constants.MSG_NETWORK_AVAILABLE, "");
            if (isNeedRefresh) {
                getBannerData();
                getListData();
            }
            if (llEmpty != null) {
                llEmpty.setVisibility(View.GONE);
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (llEmpty != null) {
                llEmpty.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        adjustBanner();
        // adjustBanner above has already retried when the panel was visible. If that retry brought
        // the list back, the panel is hidden and this isShown check, which also needs every
        // ancestor visible, does nothing.
        if (llEmpty != null && llEmpty.isShown())
            handleNetwork(true);
    }

    /**
     * Runs on each resume. It re-binds rows, retries loading while the offline panel is visible,
     * snaps the banner to its current page without animation, and restarts the autoplay that
     * onPause stopped.
     */
    public void adjustBanner() {
        refresh();
        if (llEmpty != null && llEmpty.getVisibility() == View.VISIBLE)
            handleNetwork(true);
        if (banner != null) {
            ViewPager2 viewPager2 = banner.getViewPager2();
            if (viewPager2 != null) banner.setCurrentItem(viewPager2.getCurrentItem(), false);
            banner.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (banner != null) banner.stop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivUp:
                rvList.smoothScrollToPosition(0);
                break;
            case R.id.tv_comfirm_empty:
                // The reload runs only when a network is present. Otherwise the panel stays and a
                // toast repeats the offline text.
                if (AppUtils.isNetworkConnected(attachActivity)) {
                    getBannerData();
                    getListData();
                    if (llEmpty != null) {
                        llEmpty.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    AppUtils.toast(attachActivity, "当前网络不可用");
                }

                break;
            case R.id.tv_to_search:
                HashMap<String, Object> statMap = new HashMap<String, Object>();
                statMap.put("search_channel", "游戏库tab搜索");
                StatUtils.addEvent(attachActivity, "search", statMap);
                Intent intent = new Intent(attachActivity, SearchActivity.class);
                ClickUtils.getInstance().startActivity(attachActivity, intent);

                break;
        }
    }


    /**
     * Trims before parsing, so " 42 " gives 42. Null input or non-numeric text gives null, and a
     * null id then matches no game in the receiver.
     */
    private static Long parseGameId(String gameId) {
        if (gameId == null) {
            return null;
        }
        try {
            return Long.parseLong(gameId.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Listens for the app's own "com.rensania.action.activity" messages and for connectivity changes.
     */
    private void registerReceiver() {
        // The instance is kept in a field so onDestroyView can unregister exactly this receiver.
        mMsgReceive = new ReceiveMessageHandler();
        final IntentFilter mFilter = new IntentFilter("com.rensania.action.activity");
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        attachActivity.registerReceiver(mMsgReceive, mFilter);
    }

    /**
     * As an inner class, the receiver reads this fragment's dataList and libraryAdapter directly.
     */
    private class ReceiveMessageHandler extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            LogUtis.e("ReceiveMessageHandler", intent.getIntExtra("key", 0) + "===============" + intent.getAction());
            // A missing key extra reads as 0.
            if (intent.getIntExtra("key", 0) == Constants.MSG_BUTTON_STATE_CHANGE) {
                // When the adapter has rows, only sections that list the changed game are redrawn.
                // When it is empty, the whole list is reloaded instead.
                if (libraryAdapter != null && libraryAdapter.getItemCount() > 0) {
                    LogUtis.e("MSG_BUTTON_STATE_CHANGE", "===============");
                    String gameId = intent.getStringExtra("content");
                    Long parsedGameId = parseGameId(gameId);
                    for (int i = 0; i < dataList.size(); i++) {
                        HomeListData homeListData = dataList.get(i);
                        // Category and ad sections are skipped. The rank section reads its
                        // top-list data, and every other type, paged topics included, reads its
                        // topic-list data.
                        if (homeListData.getItemType() != Constants.TYPE_HOME_ALL && homeListData.getItemType() != Constants.TYPE_HOME_AD) {
                            if (homeListData.getItemType() == Constants.TYPE_HOME_RANK) {
                                HomeTopListData topListData = homeListData.getTopListData();
                                if (topListData != null && topListData.getGamelist() != null) {
                                    for (int j = 0; j < topListData.getGamelist().size(); j++) {
                                        GameData gameData = topListData.getGamelist().get(j);
                                        if (parsedGameId != null && gameData.getGameid() == parsedGameId.longValue()) {
                                            // The +1 accounts for the header at adapter position
                                            // 0, so dataList index 0 is position 1. The break
                                            // leaves only the inner loop, so a game listed in
                                            // several sections redraws each of them.
                                            libraryAdapter.notifyItemChanged(i + 1);
                                            break;
                                        }
                                    }

                                }
                            } else {
                                HomeTopicListData topicListData = homeListData.getTopicListData();
                                if (topicListData != null && topicListData.getGamelist() != null) {
                                    for (int j = 0; j < topicListData.getGamelist().size(); j++) {
                                        GameData gameData = topicListData.getGamelist().get(j);
                                        if (parsedGameId != null && gameData.getGameid() == parsedGameId.longValue()) {
                                            libraryAdapter.notifyItemChanged(i + 1);
                                            break;
                                        }
                                    }

                                }

                            }
                        }
                    }
                } else {
                    getListData();
                }
            }
            // Under this filter, any action other than the app's own is CONNECTIVITY_ACTION. Such
            // a broadcast calls handleNetwork(true) unless its key matches one of the two excluded
            // messages.
            if (!"com.rensania.action.activity".equals(intent.getAction()) && intent.getIntExtra("key", 0) != Constants.MSG_NETWORK_AVAILABLE
                    && intent.getIntExtra("key", 0) != Constants.MSG_TO_ACC_PAGE) {
                handleNetwork(true);
            }
        }
    }
}
