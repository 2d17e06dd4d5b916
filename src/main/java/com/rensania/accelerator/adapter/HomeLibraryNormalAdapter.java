/*
 * Binds GameData rows into the item_homelibrary_normal layout for a list that supports load-more,
 * and can mark the first three rows with rank badges. refreshList stores a list id and replaces
 * the rows. convert fills each row and hands the stored list id to the DownloadButton when the
 * game has btype 0. It also forwards each button state change to the hosting activity as a
 * MSG_BUTTON_STATE_CHANGE message carrying the game id. onDatabaseChange rebinds the rows without
 * touching the data.
 */
package com.rensania.accelerator.adapter;

import android.graphics.Paint;
import android.text.TextUtils;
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
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.MsgUtis;
import com.rensania.accelerator.views.DownloadButton;

import java.util.List;

public class HomeLibraryNormalAdapter extends BaseQuickAdapter<GameData, BaseViewHolder> implements LoadMoreModule {
    /**
     * Set only by refreshList and passed to each btype 0 DownloadButton in convert, so it is null
     * until the first non-empty list arrives.
     */
    private String listId;
    private BaseActivity baseActivity;
    /**
     * When true, layout positions 0, 1 and 2 get the top-1, top-2 and top-3 badges; it is fixed at
     * construction.
     */
    private boolean isNeedRank;

    public HomeLibraryNormalAdapter(BaseActivity baseActivity, boolean isNeedRank) {
        super(R.layout.item_homelibrary_normal);
        this.baseActivity = baseActivity;
        this.isNeedRank = isNeedRank;
    }

    public void refreshList(List<GameData> newDataList, String listId) {
        // A null or empty list returns early, so the current rows and the previous listId are kept
        // rather than cleared.
        if (AppUtils.isEmptyCollection(newDataList)) {
            return;
        }
        this.listId = listId;
        setNewData(newDataList);
    }

    /**
     * Rebinds every row with unchanged data, so each DownloadButton is set up again from its item.
     */
    public void onDatabaseChange() {
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, GameData item) {
        ImageView ivRankLabel = helper.getView(R.id.ivRankLabel);
        ImageView ivFreeLabel = helper.getView(R.id.ivFreeLabel);
        TextView tvTitle = helper.getView(R.id.tvTitle);
        TextView tvService = helper.getView(R.id.tvService);

        if (isNeedRank) {
            // Uses the raw layout position, so a header view would shift the badges. Rows at
            // position 3 and later hide the badge explicitly, because a recycled view may still
            // show one from an earlier bind.
            if (helper.getLayoutPosition() == 0) {
                ivRankLabel.setVisibility(View.VISIBLE);
                ivRankLabel.setImageResource(R.mipmap.game_sign_top_1);
            } else if (helper.getLayoutPosition() == 1) {
                ivRankLabel.setVisibility(View.VISIBLE);
                ivRankLabel.setImageResource(R.mipmap.game_sign_top_2);
            } else if (helper.getLayoutPosition() == 2) {
                ivRankLabel.setVisibility(View.VISIBLE);
                ivRankLabel.setImageResource(R.mipmap.game_sign_top_3);
            } else {
                ivRankLabel.setVisibility(View.GONE);
            }

        } else {
            ivRankLabel.setVisibility(View.GONE);
        }
        // The free label shows only for a positive freetime.
        ivFreeLabel.setVisibility(item.getFreetime() > 0 ? View.VISIBLE : View.GONE);

        String gameTitle;
        // A non-empty title is wrapped in parentheses, e.g. "S1" becomes "(S1)", and shown in
        // tvService while the name is held to one line. Without a title, tvService is hidden and
        // the name may take two lines.
        if (TextUtils.isEmpty(item.getTitle())) {
            gameTitle = "";
        } else {
            gameTitle = "(" + item.getTitle() + ")";
        }
        item.getServerList();
        if (!TextUtils.isEmpty(gameTitle)) {
            tvTitle.setMaxLines(1);
            tvService.setText(gameTitle);
            tvService.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setMaxLines(2);
            tvService.setVisibility(View.GONE);
        }

        tvTitle.setText(item.getName());

        AppUtils.displayImageWithConer(getContext(), helper.getView(R.id.ivGame), item.getSmallImgUrl());
        DownloadButton downloadButton = helper.getView(R.id.btDownload);
        // btype 0 binds the button with the list id; any other btype uses the plain button mode.
        if (item.getBtype() == 0) {
            downloadButton.setdata(getContext(), item, listId);
        } else {
            downloadButton.asNomalButton(getContext(), item);
        }
        // Registered on each bind, so onStateChange reports the id of the item bound here;
        // onBookSuccess does nothing in this list.
        downloadButton.setOnStateChangeListener(new DownloadButton.OnStateChangeListener() {
            @Override
            public void onBookSuccess(long num) {

            }

            @Override
            public void onStateChange() {
                MsgUtis.sendMsg2UI(baseActivity, Constants.MSG_BUTTON_STATE_CHANGE,
                        item.getGameid() + "");
            }
        });


    }

    /**
     * Measures with the text view's own paint, counting each space as the wider "字". If str plus
     * textInfo measures under twice width, both are returned whole. Otherwise one trailing
     * character of str is dropped per pass until the shortened str plus "..." fits within width,
     * and textInfo is appended after. For example, "abcdef" tries "abcde...", then "abcd...". The
     * loop leaves textInfo out of its measure.
     */
    private String ellipsizeString(TextView textView, String str, String textInfo, int width) {
        Paint paint = textView.getPaint();
        LogUtis.e("ellipsizeString", str + "//" + paint.measureText(str.replace(" ", "字") + textInfo) + "//" + width * 2);
        if (paint.measureText(str.replace(" ", "字") + textInfo) < width * 2) {
            return str + textInfo;
        }
        String ellipsis = "...";
        String shortened = str;
        int ellipseStringLength = 1;
        while (paint.measureText(shortened + ellipsis) > width) {
            shortened = shortened.substring(0, str.length() - ellipseStringLength);
            ellipseStringLength++;
        }
        return shortened + ellipsis + textInfo;
    }
}
