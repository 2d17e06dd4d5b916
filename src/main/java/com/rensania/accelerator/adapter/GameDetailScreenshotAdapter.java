/*
 * Shows game screenshot URLs as images loaded with 10dp rounded corners, with a leading spacer
 * only on the first item.
 */
package com.rensania.accelerator.adapter;


import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.BaseActivity;
import com.rensania.accelerator.util.AppUtils;

import java.util.List;

public class GameDetailScreenshotAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    private BaseActivity baseActivity;

    public GameDetailScreenshotAdapter(BaseActivity baseActivity) {
        super(R.layout.item_game_detail_screenshot);
        this.baseActivity = baseActivity;
    }

    public void refreshList(List<String> newDataList) {
        // An empty list leaves the current screenshots in place instead of clearing them.
        if (AppUtils.isEmptyCollection(newDataList)) {
            return;
        }
        setNewData(newDataList);
    }

    @Override
    protected void convert(BaseViewHolder helper, final String item) {
        // setGone hides leftSpace for every position except 0, so only the first screenshot gets
        // the extra left gap.
        helper.setGone(R.id.leftSpace,helper.getLayoutPosition()!=0);
        AppUtils.displayImageWithConer(getContext(), helper.getView(R.id.ivImg), item, AppUtils.dp2px(getContext(), 10));
    }
}
