/*
 * Binds GameData rows for a paged game list whose look depends on the type given at construction.
 * With type 1, the first row gets a 20dp top margin and the first three rows get rank badges. With
 * type 7, or for any game with a nonzero btype, the button uses the plain mode instead of the
 * download binding. refreshList replaces the rows for the first page and appends them for later
 * pages. onDatabaseChange rebinds all rows.
 */
package com.rensania.accelerator.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.BaseActivity;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.views.DownloadButton;

import java.util.List;

public class NormalGameListAdapter extends BaseQuickAdapter<GameData, BaseViewHolder> implements LoadMoreModule {
    private BaseActivity baseActivity;
    /**
     * Chooses the styling; only the values 1 and 7 are checked in convert.
     */
    private int type;

    public NormalGameListAdapter(BaseActivity baseActivity, int type) {
        super(R.layout.item_normal_game_list);
        this.baseActivity = baseActivity;
        this.type = type;
    }

    public void refreshList(List<GameData> newDataList, boolean isFirstpage) {
        // A null or empty page leaves the current rows unchanged.
        if (AppUtils.isEmptyCollection(newDataList)) {
            return;
        }
        if (isFirstpage) {
            setNewData(newDataList);
        } else {
            addData(newDataList);
        }
    }

    public void onDatabaseChange() {
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, GameData item) {
        // Subtracting the header count makes 0 the first data row even when headers are added.
        int currentPosition=helper.getLayoutPosition() - getHeaderLayoutCount();
        LogUtis.e("convert", item.getGameid() + "==" + item.getName());
        ConstraintLayout clItem = helper.getView(R.id.clItem);
        ImageView ivRankLabel = helper.getView(R.id.ivRankLabel);
        ImageView ivFreeLabel = helper.getView(R.id.ivFreeLabel);
        TextView tvTip = helper.getView(R.id.tvTip);
        // The item root must sit in a FrameLayout for this cast to succeed.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) clItem.getLayoutParams();
        // Other rows reset the margin to 0, because a recycled view keeps the params from its
        // earlier bind.
        if (type == 1 && currentPosition== 0) {
            layoutParams.topMargin = AppUtils.dp2px(baseActivity, 20);
        } else {
            layoutParams.topMargin = 0;
        }
        clItem.setLayoutParams(layoutParams);
        // Only type 1 shows badges, for data positions 0 to 2; every other case hides the badge so
        // recycled rows lose it.
        if (type == 1) {
            if (currentPosition == 0) {
                ivRankLabel.setVisibility(View.VISIBLE);
                ivRankLabel.setImageResource(R.mipmap.game_sign_top_1);
            } else if (currentPosition == 1) {
                ivRankLabel.setVisibility(View.VISIBLE);
                ivRankLabel.setImageResource(R.mipmap.game_sign_top_2);
            } else if (currentPosition == 2) {
                ivRankLabel.setVisibility(View.VISIBLE);
                ivRankLabel.setImageResource(R.mipmap.game_sign_top_3);
            } else {
                ivRankLabel.setVisibility(View.GONE);
            }

        } else {
            ivRankLabel.setVisibility(View.GONE);
        }
        // A freetime of 3 gives the tip "限免3天"; the label and tip are shown or hidden together.
        if (item.getFreetime() > 0) {
            tvTip.setText("限免" + item.getFreetime() + "天");
            ivFreeLabel.setVisibility(View.VISIBLE);
            tvTip.setVisibility(View.VISIBLE);
        } else {
            ivFreeLabel.setVisibility(View.GONE);
            tvTip.setVisibility(View.GONE);
        }
        String gameTitle;
        // Name and title combine, e.g. name "Foo" with title "S1" gives "Foo(S1)"; an empty title
        // leaves just the name.
        if (TextUtils.isEmpty(item.getTitle())) {
            gameTitle = item.getName();
        } else {
            gameTitle = item.getName() + "(" + item.getTitle() + ")";
        }
        String serviceInfo = item.getGametypename();
        helper.<TextView>getView(R.id.tvInfo).setText(serviceInfo);
        helper.<TextView>getView(R.id.tvName).setText(gameTitle);

        AppUtils.displayImageWithConer(getContext(), helper.getView(R.id.ivGame), item.getSmallImgUrl());
        DownloadButton downloadButton = helper.getView(R.id.btDownload);
        // This setdata call takes no list id, unlike the home library adapters.
        if (type == 7 || item.getBtype() != 0) {
            downloadButton.asNomalButton(getContext(), item);
        } else {
            downloadButton.setdata(getContext(), item);
        }


    }

}
