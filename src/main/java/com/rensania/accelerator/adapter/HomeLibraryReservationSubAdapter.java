/*
 * Binds the games of one reservation group, showing each game's free label, name, reservation
 * count and DownloadButton. It is created and filled by the parent reservation adapter for each
 * group row. A successful booking writes the new count back into the item and rebinds that row.
 * Any other button state change is reported to the activity as MSG_BUTTON_STATE_CHANGE with the
 * game id.
 */
package com.rensania.accelerator.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.BaseActivity;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.MsgUtis;
import com.rensania.accelerator.views.DownloadButton;

import java.util.List;

public class HomeLibraryReservationSubAdapter extends BaseQuickAdapter<GameData, BaseViewHolder> implements LoadMoreModule {
    private String listId;
    private BaseActivity baseActivity;


    public HomeLibraryReservationSubAdapter(BaseActivity baseActivity) {
        super(R.layout.item_homelibrary_reservation_sub);
        this.baseActivity = baseActivity;
    }

    public void refreshList(List<GameData> newDataList, String listId) {
        // A null or empty list keeps the current rows and listId.
        if (AppUtils.isEmptyCollection(newDataList)) {
            return;
        }
        this.listId = listId;
        setNewData(newDataList);
    }

    @Override
    protected void convert(final BaseViewHolder helper, final GameData item) {
        ImageView ivFreeLabel = helper.getView(R.id.ivFreeLabel);
        ivFreeLabel.setVisibility(item.getFreetime() > 0 ? View.VISIBLE : View.GONE);
        TextView tvTitle = helper.getView(R.id.tvTitle);
        tvTitle.setText(item.getName());
        // The count is followed by "人预约", so an onlinenum of 35 shows "35人预约".
        helper.setText(R.id.tvInfo, item.getOnlinenum() + "人预约");
        AppUtils.displayImageWithConer(getContext(), helper.getView(R.id.ivIcon), item.getSmallImgUrl());
        DownloadButton downloadButton = helper.getView(R.id.btDownload);
        // btype 0 binds the button with the list id; any other btype uses the plain button mode.
        if (item.getBtype() == 0) {
            downloadButton.setdata(getContext(), item, listId);
        } else {
            downloadButton.asNomalButton(getContext(), item);
        }
        downloadButton.setOnStateChangeListener(new DownloadButton.OnStateChangeListener() {
            @Override
            public void onBookSuccess(long num) {
                // Stores the count from the booking callback in the shared GameData, so the rebind
                // at the holder's current position shows the new number.
                item.setOnlinenum(num);
                notifyItemChanged(helper.getLayoutPosition());
            }

            @Override
            public void onStateChange() {
                MsgUtis.sendMsg2UI(baseActivity, Constants.MSG_BUTTON_STATE_CHANGE,
                        item.getGameid() + "");
            }
        });


    }
}
