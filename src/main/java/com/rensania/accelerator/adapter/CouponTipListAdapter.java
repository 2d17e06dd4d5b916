/*
 * Binds coupon reminder rows: the amount with a small currency sign and larger digits, the usage
 * condition, the name, and the end time after a fixed prefix. refreshList replaces the data unless
 * the new list is empty, and onDatabaseChange rebinds every row with the data already held.
 */
package com.rensania.accelerator.adapter;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.rensania.accelerator.R;
import com.rensania.accelerator.bean.CouponTipData;
import com.rensania.accelerator.util.AppUtils;

import java.util.List;

/**
 * 代金券提醒
 */
public class CouponTipListAdapter extends BaseQuickAdapter<CouponTipData.ClistBean, BaseViewHolder> implements LoadMoreModule {

    public CouponTipListAdapter() {
        super(R.layout.item_coupon_tip_list);
    }

    public void refreshList(List<CouponTipData.ClistBean> newDataList) {
        // A null or empty list is ignored, so the current coupons stay.
        if (AppUtils.isEmptyCollection(newDataList)) {
            return;
        }
        setNewData(newDataList);
    }

    public void onDatabaseChange(){
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, CouponTipData.ClistBean item) {
        TextView tvMoney = helper.getView(R.id.tvMoney);
        TextView tvCondition = helper.getView(R.id.tvCondition);
        TextView tvName = helper.getView(R.id.tvName);
        TextView tvInfo = helper.getView(R.id.tvInfo);
        // Prefixes the amount with ￥ so changeTextSize can size the sign apart from the digits.
        tvMoney.setText(changeTextSize("￥" + item.getMoney()));
        tvCondition.setText(item.getCtypetip());
        tvName.setText(item.getName());
        tvInfo.setText("有效期至" + item.getEnd_time());
    }

    private Spannable changeTextSize(String string) {
        Spannable sp = new SpannableString(string);
        // The one-argument AbsoluteSizeSpan takes pixels, hence dp2px. Example: for ￥10 the sign,
        // index 0 to 1, gets 13dp and 10, index 1 to the end, gets 22dp.
        sp.setSpan(new AbsoluteSizeSpan(AppUtils.dp2px(getContext(), 13)), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        sp.setSpan(new AbsoluteSizeSpan(AppUtils.dp2px(getContext(), 22)), 1, string.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return sp;
    }

}
