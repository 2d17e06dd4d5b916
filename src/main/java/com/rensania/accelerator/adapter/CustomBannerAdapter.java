/*
 * Supplies the Banner widget with slides built from HomeBannerData. Each slide inflates a
 * single-image layout, and the item's image URL is loaded into it with rounded corners through
 * AppUtils.
 */
package com.rensania.accelerator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.bean.HomeBannerData;
import com.rensania.accelerator.util.AppUtils;
import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

public class CustomBannerAdapter extends BannerAdapter<HomeBannerData, CustomBannerAdapter.CustomBannerHolder> {

    /**
     * Captured from the parent in onCreateHolder and reused in onBindView. A holder is created
     * before it is bound, so this is set by the time any bind runs.
     */
    private Context mContext;

    public CustomBannerAdapter(List<HomeBannerData> mDatas) {
        super(mDatas);
    }

    public static class CustomBannerHolder extends RecyclerView.ViewHolder {
        private ImageView ivBanner;

        public CustomBannerHolder(View view) {
            super(view);
            ivBanner = view.findViewById(R.id.ivBanner);
        }
    }

    @Override
    public CustomBannerHolder onCreateHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        return new CustomBannerHolder(LayoutInflater.from(mContext).inflate(R.layout.item_head_banner_layout, parent, false));
    }

    @Override
    public void onBindView(CustomBannerHolder holder, HomeBannerData data, int position, int size) {
        // Only the image URL is used; position and size are ignored.
        AppUtils.displayImageWithConer(mContext, holder.ivBanner, data.getImageurl());
    }

}
