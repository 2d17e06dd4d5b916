/*
 * Shows either a coupon reminder or a coupon-received dialog, listing the coupons from data set
 * before showing, with the isget flag choosing the wording. Tapping any list item opens the pay
 * page in an in-app web activity and closes the dialog. The close button also closes it, while
 * Back, Menu and outside touches are ignored.
 */
package com.rensania.accelerator.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.LoadWebPageInnerActivity;
import com.rensania.accelerator.adapter.CouponTipListAdapter;
import com.rensania.accelerator.bean.CouponTipData;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;

import org.xutils.x;

public class CouponTipDialog extends BaseDiologFragment implements View.OnClickListener {

    private TextView tvTitle;
    private TextView tvTip;
    private RecyclerView rvList;
    private CouponTipData data;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View view= inflater.inflate(R.layout.dialog_coupon_tip, container);
        init(view);
        return view;
    }

    private void init(View view) {
        tvTitle = view.findViewById(R.id.tvTitle);
        tvTip = view.findViewById(R.id.tvTip);
        rvList = view.findViewById(R.id.rvList);
        view.findViewById(R.id.rlClose).setOnClickListener(this);
        CouponTipListAdapter rvListAdapter=new CouponTipListAdapter();
        rvList.setAdapter(rvListAdapter);
        // The xUtils application context is used for the layout manager and the launched activity,
        // so neither depends on this fragment's activity.
        rvList.setLayoutManager(new LinearLayoutManager(x.app()));
        rvListAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // The clicked position is ignored, so every item leads to the same pay URL.
                Intent intent = new Intent(x.app(), LoadWebPageInnerActivity.class);
                intent.putExtra("url", AppUtils.getPayUrl(x.app()));
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ClickUtils.getInstance().startActivity(x.app(), intent);
                dismiss();
            }
        });

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        // With no data, the title and tip keep the layout's text and the list stays empty; with
        // data but a null list, only the title changes.
        if (data != null) {
            tvTitle.setText( data.getIsget() == 0 ? "优惠券提醒" : "获得优惠券");
            if (data.getClist() != null) {
                // An isget of 0 means unused coupons: for example, a list of 3 gives a gold
                // reminder counting 3 coupons. Any other value shows, in grey, where the received
                // coupons are stored.
                tvTip.setText(data.getIsget() == 0 ? "您还有" + data.getClist().size() + "张未使用的优惠券，使用可享会员加速体验" : "优惠券已存放至【我的】-【我的卡包】");
                tvTip.setTextColor(Color.parseColor(data.getIsget() == 0 ? "#FFD591" : "#808DA0"));
                rvListAdapter.refreshList(data.getClist());
            }

        }


    }

    /**
     * Must be called before the dialog is shown, because init reads data only once, when the view
     * is created.
     */
    public void setData(CouponTipData data) {
        this.data = data;
    }

    @Override
    public void onClick(View view) {
      // Only rlClose is registered with this listener, so no other id arrives here.
      switch (view.getId()){
          case R.id.rlClose:
              dismiss();
              break;
      }
    }
}
