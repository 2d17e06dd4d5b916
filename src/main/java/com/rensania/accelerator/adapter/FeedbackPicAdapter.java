/*
 * Renders the feedback screen's image grid. Each ImageBean is either an add-image placeholder or a
 * picked bitmap, and its upload flags decide which status overlays show. The re-upload and delete
 * views are registered as child-click targets, so the hosting screen receives their taps through
 * the library's child-click listener rather than a whole-item click.
 */
package com.rensania.accelerator.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.BaseActivity;
import com.rensania.accelerator.bean.ImageBean;

public class FeedbackPicAdapter extends BaseQuickAdapter<ImageBean, BaseViewHolder> implements LoadMoreModule {
    private BaseActivity baseActivity;

    public FeedbackPicAdapter(BaseActivity baseActivity) {
        super(R.layout.item_feedback_pic);
        this.baseActivity = baseActivity;
        addChildClickViewIds(R.id.tvReUpload);
        addChildClickViewIds(R.id.flDelete);
    }

    @Override
    protected void convert(BaseViewHolder helper, ImageBean item) {
        TextView tvReUpload = helper.getView(R.id.tvReUpload);
        TextView tvUploadSuccess = helper.getView(R.id.tvUploadSuccess);
        FrameLayout flDelete = helper.getView(R.id.flDelete);
        FrameLayout flAddImg = helper.getView(R.id.flAddImg);
        ImageView ivIcon = helper.getView(R.id.ivIcon);
        // Placeholder rows clear the bitmap so a recycled view does not keep showing an earlier
        // picture.
        if (item.isPlaceholder()) {
            ivIcon.setImageBitmap(null);
            ivIcon.setVisibility(View.GONE);
            flDelete.setVisibility(View.GONE);
            flAddImg.setVisibility(View.VISIBLE);
        } else {
            ivIcon.setImageBitmap(item.getBitmap());
            ivIcon.setVisibility(View.VISIBLE);
            flDelete.setVisibility(View.VISIBLE);
            flAddImg.setVisibility(View.GONE);
        }
        // This runs after the branch above, so the delete button ends up visible only when
        // isUploaded is true, whatever the placeholder branch set.
        flDelete.setVisibility(item.isUploaded() ? View.VISIBLE : View.GONE);
        tvReUpload.setVisibility(item.isUploadFail() ? View.VISIBLE : View.GONE);
        // The success badge needs both the uploaded flag and a non-empty network URL.
        tvUploadSuccess.setVisibility((item.isUploaded() && !TextUtils.isEmpty(item.getNetUrl())) ? View.VISIBLE : View.GONE);
    }
}
