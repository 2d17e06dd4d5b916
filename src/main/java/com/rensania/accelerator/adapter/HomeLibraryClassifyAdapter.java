/*
 * Shows category cover images in the home library's four-column category grid, each loaded with
 * 6dp rounded corners. Taps are handled by the listener that the home adapter attaches.
 */
package com.rensania.accelerator.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.BaseActivity;
import com.rensania.accelerator.bean.HomeCategoryListData;
import com.rensania.accelerator.util.AppUtils;

import java.util.List;

public class HomeLibraryClassifyAdapter extends BaseQuickAdapter<HomeCategoryListData, BaseViewHolder> implements LoadMoreModule {
    private BaseActivity baseActivity;

    public HomeLibraryClassifyAdapter(BaseActivity baseActivity) {
        super(R.layout.item_homelibrary_classify);
        this.baseActivity = baseActivity;
    }

    public void refreshList(List<HomeCategoryListData> newDataList) {
        // An empty list is ignored, so existing items are kept. The home adapter relies on this
        // when it passes an empty list to a freshly made instance, which leaves that instance
        // empty.
        if (AppUtils.isEmptyCollection(newDataList)) {
            return;
        }
        setNewData(newDataList);
    }

    @Override
    protected void convert(BaseViewHolder helper, HomeCategoryListData item) {
        ImageView ivClassify = helper.getView(R.id.ivClassify);
        AppUtils.displayImageWithConer(baseActivity, ivClassify, item.getImg(), AppUtils.dp2px(baseActivity, 6));
    }
}
