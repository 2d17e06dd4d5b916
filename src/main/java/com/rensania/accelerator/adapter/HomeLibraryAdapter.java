/*
 * Builds the home game library feed, a paged list where each HomeListData row is either a section
 * card or an ad card. The multi-type delegate maps rows whose item type is TYPE_HOME_AD to the ad
 * layout and every other row to the section layout. Section rows then branch again on item type:
 * reservation sections, the all-categories grid, and normal topic or ranking grids each get their
 * own nested RecyclerView and a child adapter built anew on every bind. Paging data arrives
 * through refreshList, which replaces the data on the first page and appends after that.
 */
package com.rensania.accelerator.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.chad.library.adapter.base.BaseDelegateMultiAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.AllGameActivity;
import com.rensania.accelerator.activity.BaseActivity;
import com.rensania.accelerator.activity.GameDetailActivity;
import com.rensania.accelerator.activity.LoadWebPageInnerActivity;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.bean.HomeCategoryListData;
import com.rensania.accelerator.bean.HomeLibraryAdData;
import com.rensania.accelerator.bean.HomeListData;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.DataStatsUtil;
import com.rensania.accelerator.util.StatUtils;
import com.rensania.accelerator.views.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeLibraryAdapter extends BaseDelegateMultiAdapter<HomeListData, BaseViewHolder> implements LoadMoreModule {
    private BaseActivity baseActivity;

    /**
     * View-type ids returned by the delegate. They key the two layouts registered in the
     * constructor, so they must stay distinct.
     */
    public static final int HOME_NORMAL_TYPE = 0;
    public static final int HOME_AD_TYPE = 1;

    public HomeLibraryAdapter(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
        setMultiTypeDelegate(new BaseMultiTypeDelegate<HomeListData>() {
            @Override
            public int getItemType(List<? extends HomeListData> data, int position) {
                // Only the row's own item type is checked here. Ranking, topic, reservation and
                // category rows all share HOME_NORMAL_TYPE and are told apart later in convert.
                if (data.get(position).getItemType() == Constants.TYPE_HOME_AD) {
                    return HOME_AD_TYPE;
                } else {
                    return HOME_NORMAL_TYPE;
                }
            }
        });

        // Pairs each view type with its layout. convert relies on these two layouts containing the
        // views it looks up by id.
        getMultiTypeDelegate()
                .addItemType(HOME_NORMAL_TYPE, R.layout.item_homelibrary)
                .addItemType(HOME_AD_TYPE, R.layout.item_homelibrary_ad);
    }

    /**
     * An empty batch is ignored entirely, so a first page with no rows leaves the old feed in
     * place instead of clearing it. For example, page 1 with 5 rows replaces the data, and page 2
     * with 3 rows appends them, giving 8.
     */
    public void refreshList(List<HomeListData> newDataList, boolean isFirstpage) {
        if (AppUtils.isEmptyCollection(newDataList)) {
            return;
        }
        if (isFirstpage) {
            setNewData(newDataList);
        } else {
            addData(newDataList);
        }
    }

    /**
     * Forces a full rebind, which rebuilds every nested adapter from the current rows.
     */
    public void onDatabaseChange() {
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, HomeListData item) {
        // Each section branch below sets visibility, background, padding and spacer height,
        // because the same recycled view may have shown a different section style before.
        if (helper.getItemViewType() == HOME_NORMAL_TYPE) {
            LinearLayout llItem = helper.getView(R.id.llItem);
            RecyclerView rvGames = helper.getView(R.id.rvGames);
            RecyclerView rvReservationGames = helper.getView(R.id.rvReservationGames);
            RecyclerView rvAllGames = helper.getView(R.id.rvAllGames);
            View space = helper.getView(R.id.space);
            TextView tvMore = helper.getView(R.id.tvMore);
            // These LayoutParams objects are edited in place and reassigned to their views at the
            // end of the section branch, so the new spacer height and top margin take effect.
            LinearLayout.LayoutParams spaceLayoutParams = (LinearLayout.LayoutParams) space.getLayoutParams();
            FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams) llItem.getLayoutParams();
            // Reservation sections use a plain vertical list with no card background and 7dp side
            // padding.
            if (item.getItemType() == Constants.TYPE_HOME_RESERVATION) {
                //预约游戏列表
                rvGames.setVisibility(View.GONE);
                rvReservationGames.setVisibility(View.VISIBLE);
                rvAllGames.setVisibility(View.GONE);
                llItem.setBackgroundResource(0);
                llItem.setPadding(AppUtils.dp2px(baseActivity, 7), 0, AppUtils.dp2px(baseActivity, 7), 0);
                spaceLayoutParams.height = AppUtils.dp2px(baseActivity, 0);
                rvReservationGames.setLayoutManager(new LinearLayoutManager(baseActivity));
                // A fresh child adapter is created on every bind, so the nested list never carries
                // items from the row this view showed before.
                HomeLibraryReservationAdapter adapter = new HomeLibraryReservationAdapter(baseActivity);
                rvReservationGames.setAdapter(adapter);
                ((SimpleItemAnimator) rvReservationGames.getItemAnimator()).setSupportsChangeAnimations(false);
                // A section is shown only when its data exists and has a non-empty name. Otherwise
                // the card is hidden and its top margin reset to 0.
                if (item.getReservationListData() != null && !TextUtils.isEmpty(item.getReservationListData().getZtname())) {
                    tvMore.setVisibility(View.VISIBLE);
                    llItem.setVisibility(View.VISIBLE);
                    rootParams.topMargin = AppUtils.dp2px(baseActivity, 20);
                    // The id is turned into a string by concatenating it with an empty string; for
                    // example, id 12 is passed as "12".
                    adapter.refreshList(item.getReservationListData().getGamelist(), item.getReservationListData().getZtid() + "");
                    helper.setText(R.id.tvItemName, item.getReservationListData().getZtname());
                } else {
                    tvMore.setVisibility(View.GONE);
                    llItem.setVisibility(View.GONE);
                    rootParams.topMargin = 0;
                    adapter.refreshList(new ArrayList<>(), "");
                    helper.setText(R.id.tvItemName, "");
                }
            } else if (item.getItemType() == Constants.TYPE_HOME_ALL) {
                //游戏分类列表
                rvGames.setVisibility(View.GONE);
                rvReservationGames.setVisibility(View.GONE);
                rvAllGames.setVisibility(View.VISIBLE);
                llItem.setBackgroundResource(0);
                llItem.setPadding(AppUtils.dp2px(baseActivity, 7), 0, AppUtils.dp2px(baseActivity, 7), 0);
                spaceLayoutParams.height = AppUtils.dp2px(baseActivity, 10);
                // Categories are laid out four per row.
                rvAllGames.setLayoutManager(new GridLayoutManager(baseActivity, 4));
                HomeLibraryClassifyAdapter adapter = new HomeLibraryClassifyAdapter(baseActivity);
                // Decorations persist on a recycled RecyclerView, so the spacing is added only the
                // first time; adding it on every bind would stack the gaps.
                if (rvAllGames.getItemDecorationCount() == 0) {
                    rvAllGames.addItemDecoration(new GridSpacingItemDecoration(4, AppUtils.dp2px(baseActivity, 13), false));
                }
                rvAllGames.setAdapter(adapter);
                // Tapping a category logs a game event whose game_type is the category prefix plus
                // the 1-based position (position 0 gives "分类1"). It then opens AllGameActivity
                // with that category's type id.
                adapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                        HashMap<String, Object> event = new HashMap<>();
                        event.put("game_type", "分类" + (position + 1));
                        StatUtils.addEvent(baseActivity, "game", event);
                        Intent intent = new Intent(baseActivity, AllGameActivity.class);
                        intent.putExtra("tag_game_type", ((HomeCategoryListData) adapter.getData().get(position)).getTypeid());
                        ClickUtils.getInstance().startActivity(baseActivity, intent);
                    }
                });
                if (item.getCategoryListData() != null && item.getCategoryListData().size() > 0) {
                    tvMore.setVisibility(View.VISIBLE);
                    llItem.setVisibility(View.VISIBLE);
                    rootParams.topMargin = AppUtils.dp2px(baseActivity, 20);
                    adapter.refreshList(item.getCategoryListData());
                    helper.setText(R.id.tvItemName, "全部游戏");
                } else {
                    tvMore.setVisibility(View.GONE);
                    llItem.setVisibility(View.GONE);
                    rootParams.topMargin = 0;
                    // HomeLibraryClassifyAdapter.refreshList returns early on an empty list, so
                    // this call leaves the freshly created adapter empty.
                    adapter.refreshList(new ArrayList<>());
                    helper.setText(R.id.tvItemName, "");
                }
            } else {
                //普通列表
                rvGames.setVisibility(View.VISIBLE);
                rvReservationGames.setVisibility(View.GONE);
                rvAllGames.setVisibility(View.GONE);
                llItem.setBackgroundResource(R.drawable.shape_rectangle_black_radius8);
                llItem.setPadding(AppUtils.dp2px(baseActivity, 15), AppUtils.dp2px(baseActivity, 10), AppUtils.dp2px(baseActivity, 15), 0);
                spaceLayoutParams.height = AppUtils.dp2px(baseActivity, 15);
                rvGames.setLayoutManager(new GridLayoutManager(baseActivity, 4));
                // The boolean passed to the child adapter is true for hot and ranking sections and
                // false for topic sections.
                HomeLibraryNormalAdapter adapter = new HomeLibraryNormalAdapter(baseActivity, item.getItemType() == Constants.TYPE_HOME_HOT || item.getItemType() == Constants.TYPE_HOME_RANK);
                // Same one-time decoration guard as the category grid, here with 20dp spacing.
                if (rvGames.getItemDecorationCount() == 0) {
                    rvGames.addItemDecoration(new GridSpacingItemDecoration(4, AppUtils.dp2px(baseActivity, 20), false));
                }
                rvGames.setAdapter(adapter);
                // Ranking sections read getTopListData and its tid; all other normal sections read
                // the topic data and its ztid.
                if (item.getItemType() == Constants.TYPE_HOME_RANK) {
                    //热门推荐的游戏列表
                    if (item.getTopListData() != null && !TextUtils.isEmpty(item.getTopListData().getTopname())) {
                        tvMore.setVisibility(View.VISIBLE);
                        llItem.setVisibility(View.VISIBLE);
                        rootParams.topMargin = AppUtils.dp2px(baseActivity, 20);
                        // The card background is set again here because the hidden branch clears
                        // it, and the recycled view may come from a hidden section.
                        llItem.setBackgroundResource(R.drawable.shape_rectangle_black_radius8);
                        adapter.refreshList(item.getTopListData().getGamelist(), item.getTopListData().getTid() + "");
                        helper.setText(R.id.tvItemName, item.getTopListData().getTopname());
                    } else {
                        tvMore.setVisibility(View.GONE);
                        llItem.setVisibility(View.GONE);
                        rootParams.topMargin = 0;
                        llItem.setBackgroundResource(0);
                        adapter.refreshList(new ArrayList<>(), "");
                        helper.setText(R.id.tvItemName, "");
                    }
                } else {
                    if (item.getTopicListData() != null && !TextUtils.isEmpty(item.getTopicListData().getZtname())) {
                        tvMore.setVisibility(View.VISIBLE);
                        llItem.setVisibility(View.VISIBLE);
                        rootParams.topMargin = AppUtils.dp2px(baseActivity, 20);
                        llItem.setBackgroundResource(R.drawable.shape_rectangle_black_radius8);
                        adapter.refreshList(item.getTopicListData().getGamelist(), item.getTopicListData().getZtid() + "");
                        helper.setText(R.id.tvItemName, item.getTopicListData().getZtname());
                    } else {
                        tvMore.setVisibility(View.GONE);
                        llItem.setVisibility(View.GONE);
                        rootParams.topMargin = 0;
                        llItem.setBackgroundResource(0);
                        adapter.refreshList(new ArrayList<>(), "");
                        helper.setText(R.id.tvItemName, "");
                    }
                }

                // Each game tap is recorded through DataStatsUtil with the value 2 before
                // navigating. Games with btype 0 open the native detail screen by game id; any
                // other btype opens openurl in the in-app web page activity.
                adapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                        GameData data = (GameData) adapter.getData().get(position);
                        DataStatsUtil.addClickStats(baseActivity, 2, data.getGameid());
                        if (data.getBtype() == 0) {
                            Intent intent = new Intent(baseActivity, GameDetailActivity.class);
                            intent.putExtra("tag_game_id", data.getGameid());
                            ClickUtils.getInstance().startActivity(baseActivity, intent);
                        } else {
                            Intent intent = new Intent(baseActivity, LoadWebPageInnerActivity.class);
                            intent.putExtra("url", data.getOpenurl());
                            ClickUtils.getInstance().startActivity(baseActivity, intent);
                        }
                    }
                });
            }
            // Reassigning the edited params makes each view request a new layout; without it, the
            // height and margin changes may not be applied.
            space.setLayoutParams(spaceLayoutParams);
            llItem.setLayoutParams(rootParams);
        } else if (helper.getItemViewType() == HOME_AD_TYPE) {
            ConstraintLayout clItem = helper.getView(R.id.clItem);
            ImageView ivAdPic = helper.getView(R.id.ivAdPic);
            ImageView ivAdIcon = helper.getView(R.id.ivAdIcon);
            TextView tvAdName = helper.getView(R.id.tvAdName);
            LinearLayout llAdLabel = helper.getView(R.id.llAdLabel);
            TextView tvAdGo = helper.getView(R.id.tvAdGo);
            // An ad row with no ad data, or with an empty title, is hidden.
            HomeLibraryAdData libraryAdData = item.getHomeLibraryAdData();
            if (libraryAdData != null && !TextUtils.isEmpty(libraryAdData.getTitle())) {
                //link_mode 3显示小图，用游戏标签；其他模式不显示小图，用内容作标签
                clItem.setVisibility(View.VISIBLE);
                AppUtils.displayImage(baseActivity, ivAdPic, libraryAdData.getImageurl());
                tvAdName.setText(libraryAdData.getTitle());
                // Labels are built fresh on each bind, so old labels from a recycled row are
                // removed first.
                llAdLabel.removeAllViews();
                if (libraryAdData.getLink_mode() == 3) {
                    ivAdIcon.setVisibility(View.VISIBLE);
                    AppUtils.displayImageWithConer(baseActivity, ivAdIcon, libraryAdData.getSmallImgUrl());
                    tvAdGo.setText("加速");

                    if (!TextUtils.isEmpty(libraryAdData.getGametab())) {
                        // Tags are separated by single spaces. For example, "RPG Online" yields
                        // two labels, and two spaces in a row yield an empty label between them.
                        String[] split = libraryAdData.getGametab().split(" ");
                        for (String s : split) {
                            llAdLabel.addView(createLabelView(baseActivity, true, s));
                        }
                    }
                } else {
                    ivAdIcon.setVisibility(View.GONE);
                    llAdLabel.addView(createLabelView(baseActivity, false, libraryAdData.getContent()));

                    // The button text is one value for mode 2 and another for every remaining
                    // non-3 mode.
                    if (libraryAdData.getLink_mode() == 2) {
                        tvAdGo.setText("去查看");
                    } else {
                        tvAdGo.setText("立即参与");
                    }
                }
            } else {
                clItem.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes a single-line, end-ellipsized 8sp label. Game tags also get a fixed 10dp height, a 3dp
     * right gap, a rounded background, centered text and 6dp side padding. Content labels keep the
     * container's default layout params.
     */
    private View createLabelView(Context context, boolean isGame, String content) {
        TextView tvLabel = new TextView(context);
        if (isGame) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUtils.dp2px(context, 10));
            layoutParams.rightMargin = AppUtils.dp2px(context, 3);
            tvLabel.setLayoutParams(layoutParams);
            tvLabel.setBackgroundResource(R.drawable.shape_rectangle_black_radius8);
            tvLabel.setGravity(Gravity.CENTER);
            tvLabel.setPadding(AppUtils.dp2px(context, 6), 0, AppUtils.dp2px(context, 6), 0);
        }
        // Font padding is removed so the text's line height stays close to its 8sp size, which
        // matters inside the fixed 10dp tag.
        tvLabel.setIncludeFontPadding(false);
        tvLabel.setText(content);
        tvLabel.setSingleLine();
        tvLabel.setEllipsize(TextUtils.TruncateAt.END);
        tvLabel.setTextColor(Color.parseColor("#9DA5B9"));
        tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        return tvLabel;
    }
}
