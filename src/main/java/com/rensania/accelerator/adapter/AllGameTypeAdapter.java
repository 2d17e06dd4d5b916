/*
 * Binds a list of game categories, showing each name and marking the selected one with a lighter
 * background, white text and a visible label icon. refreshList swaps in a new list but ignores an
 * empty one. Which row looks selected comes only from each item's isSelect flag, so the caller
 * updates flags and rebinds.
 */
package com.rensania.accelerator.adapter;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.BaseActivity;
import com.rensania.accelerator.bean.HomeCategoryListData;
import com.rensania.accelerator.util.AppUtils;

import java.util.List;

/**
 * 全部游戏-列表
 */
public class AllGameTypeAdapter extends BaseQuickAdapter<HomeCategoryListData, BaseViewHolder> implements LoadMoreModule {

    /**
     * Used to read the white colour resource for the selected row.
     */
    private BaseActivity baseActivity;

    public AllGameTypeAdapter(BaseActivity baseActivity) {
        super(R.layout.item_all_game_type);
        this.baseActivity = baseActivity;
    }

    public void refreshList(List<HomeCategoryListData> newDataList) {
        // A null or empty list is ignored, so the previous categories stay.
        if (AppUtils.isEmptyCollection(newDataList)) {
            return;
        }
        setNewData(newDataList);
    }

    @Override
    protected void convert(BaseViewHolder helper, HomeCategoryListData item) {
        RelativeLayout rlItem = helper.getView(R.id.rlItem);
        TextView tvType = helper.getView(R.id.tvType);
        ImageView ivLabel = helper.getView(R.id.ivLabel);
        tvType.setText(item.getTypename());

        // Both branches set the background, the text colour and the icon, so recycled rows lose
        // the last item's selected look.
        if (item.isSelect()) {
            rlItem.setBackgroundColor(Color.parseColor("#252B33"));
            tvType.setTextColor(baseActivity.getResources().getColor(R.color.white));
            ivLabel.setVisibility(View.VISIBLE);
        } else {
            rlItem.setBackgroundColor(Color.parseColor("#1E242B"));
            tvType.setTextColor(Color.parseColor("#808DA0"));
            ivLabel.setVisibility(View.GONE);
        }


    }
}
