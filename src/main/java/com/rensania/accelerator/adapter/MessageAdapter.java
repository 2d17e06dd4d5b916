/*
 * Shows MessageData rows page by page, with each row showing title, message and send time. The
 * first page replaces the data and later pages are appended.
 */
package com.rensania.accelerator.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.BaseActivity;
import com.rensania.accelerator.bean.MessageData;
import com.rensania.accelerator.util.AppUtils;

import java.util.List;

public class MessageAdapter extends BaseQuickAdapter<MessageData, BaseViewHolder> implements LoadMoreModule {
    private BaseActivity baseActivity;


    public MessageAdapter(BaseActivity baseActivity) {
        super(R.layout.item_message);
        this.baseActivity = baseActivity;
    }

    public void refreshList(List<MessageData> newDataList, boolean isFirstpage) {
        // An empty page changes nothing, so an empty later page cannot clear pages already loaded.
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
     * Rebinds all rows without changing the data.
     */
    public void onDatabaseChange() {
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, MessageData item) {
        helper.setText(R.id.tvTitle, item.getTitle())
                .setText(R.id.tvInfo, item.getMsg())
                .setText(R.id.tvTime, item.getSendtime());
        // The detail marker is hidden only for typeid 1 and shown for every other type.
        helper.setVisible(R.id.tvDetail,item.getTypeid()!=1);
    }


}
