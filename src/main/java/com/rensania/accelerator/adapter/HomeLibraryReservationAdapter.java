/*
 * Builds the reservation list as time groups. Each row shows the group's time with a coloured dot
 * and holds a nested vertical list of that group's games. refreshList stores the list id and
 * replaces the groups. Each bind of convert creates a fresh HomeLibraryReservationSubAdapter and
 * fills it with the group's games and the stored list id. A tap on a nested game records a click
 * statistic, then opens either the game detail screen or an in-app web page.
 */
package com.rensania.accelerator.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.BaseActivity;
import com.rensania.accelerator.activity.GameDetailActivity;
import com.rensania.accelerator.activity.LoadWebPageInnerActivity;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.bean.HomeReservationListData;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.DataStatsUtil;

import java.util.List;

public class HomeLibraryReservationAdapter extends BaseQuickAdapter<HomeReservationListData.GamelistBean, BaseViewHolder> implements LoadMoreModule {
    /**
     * Passed down to every nested sub-adapter, so their download buttons get the same list id.
     */
    private String listId;
    private BaseActivity baseActivity;


    public HomeLibraryReservationAdapter(BaseActivity baseActivity) {
        super(R.layout.item_homelibrary_reservation);
        this.baseActivity = baseActivity;
    }

    public void refreshList(List<HomeReservationListData.GamelistBean> newDataList, String listId) {
        // A null or empty list leaves the current groups and listId unchanged.
        if (AppUtils.isEmptyCollection(newDataList)) {
            return;
        }
        this.listId = listId;
        setNewData(newDataList);
    }

    @Override
    protected void convert(BaseViewHolder helper, final HomeReservationListData.GamelistBean item) {
        TextView tvTime = helper.getView(R.id.tvTime);
        RecyclerView rvList = helper.getView(R.id.rvList);
        // Layout positions 0 and 1 get the yellow dot and every later row the grey one; both
        // branches set a drawable, so recycled rows never keep the wrong colour.
        if (helper.getLayoutPosition() <= 1) {
            tvTime.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.game_icon_timing_point_yellow, 0, 0, 0);
        } else {
            tvTime.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.game_icon_timing_point_grey, 0, 0, 0);
        }
        tvTime.setText(item.getTime());
        // A new layout manager and sub-adapter are built on every bind, so a recycled row carries
        // no nested state from the group it showed before.
        rvList.setLayoutManager(new LinearLayoutManager(baseActivity));
        HomeLibraryReservationSubAdapter reservationAdapter = new HomeLibraryReservationSubAdapter(baseActivity);
        rvList.setAdapter(reservationAdapter);
        ((SimpleItemAnimator) rvList.getItemAnimator()).setSupportsChangeAnimations(false);
        reservationAdapter.refreshList(item.getGames(), listId);
        reservationAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The cast holds because the nested adapter is typed on GameData.
                GameData gameData = (GameData) adapter.getData().get(position);
                // The click statistic is recorded before navigating, with category 2 and the game
                // id.
                DataStatsUtil.addClickStats(baseActivity, 2, gameData.getGameid());
                // btype 0 opens GameDetailActivity with the game id under "tag_game_id"; any other
                // btype loads the game's openurl under "url" in LoadWebPageInnerActivity.
                if (gameData.getBtype() == 0) {
                    Intent intent = new Intent(baseActivity,
                            GameDetailActivity.class);
                    intent.putExtra("tag_game_id", gameData.getGameid());
                    ClickUtils.getInstance().startActivity(baseActivity,intent);
                } else {
                    Intent intent = new Intent(baseActivity,
                            LoadWebPageInnerActivity.class);
                    intent.putExtra("url", gameData.getOpenurl());
                    ClickUtils.getInstance().startActivity(baseActivity,intent);
                }
            }
        });
    }
}
