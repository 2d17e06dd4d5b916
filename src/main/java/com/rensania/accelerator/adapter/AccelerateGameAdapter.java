/*
 * Binds the home screen's accelerate rows for GameData items. Each row gets a new badge, a
 * download button, an icon and a name. It also gets a status line showing download progress, an
 * update prompt or the game title, a strip of link labels, an optional guide link and, while
 * connected, an acceleration time in place of the download button. For rows with an active
 * download, convert hands the download button a DownloadRequestListener that redraws progress
 * through refreshDownload. Clicks on registered child views reach onItemChildClick.
 */
package com.rensania.accelerator.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.BaseActivity;
import com.rensania.accelerator.activity.LoadWebPageInnerActivity;
import com.rensania.accelerator.bean.DownloadInfo;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.dialog.DiologManager;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.DataUtil;
import com.rensania.accelerator.util.DbUtils;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.download.DownloadManager;
import com.rensania.accelerator.util.download.DownloadState;
import com.rensania.accelerator.views.DownloadButton;
import com.rensania.jni.ProxyCreator;

import java.util.List;

/**
 * 首页加速
 */
public class AccelerateGameAdapter extends BaseQuickAdapter<GameData, BaseViewHolder> implements OnItemChildClickListener {

    /**
     * Activity used for image loading, dialogs, dp conversion and starting activities.
     */
    private BaseActivity context;

    public AccelerateGameAdapter(BaseActivity context) {
        super(R.layout.item_accelerate);
        this.context = context;
        // The adapter handles its own child clicks, and only the ids added below deliver clicks to
        // onItemChildClick.
        setOnItemChildClickListener(this);
        addChildClickViewIds(R.id.tv_strategy);
        addChildClickViewIds(R.id.iv_close);
        addChildClickViewIds(R.id.tvTime);
    }


    public void refreshList(List<GameData> newDataList) {
        // A null or empty list is ignored, so the rows already shown stay rather than being
        // cleared.
        if (AppUtils.isEmptyCollection(newDataList)) {
            return;
        }
        LogUtis.e("refreshList", "============");
        setNewData(newDataList);
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder holder, GameData bean) {
        // Each view state is set in both branches because rows are recycled and would otherwise
        // keep the previous game's state.
        if (bean.isOnline()) {
            holder.getView(R.id.iv_new).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.iv_new).setVisibility(View.GONE);
        }
        DownloadButton downloadButton = holder.getView(R.id.bt_download);
        downloadButton.setdata(getContext(), bean, true);
        AppUtils.displayImageWithConer(context, holder.getView(R.id.iv_game), bean.getSmallImgUrl());
        ((TextView) holder.getView(R.id.tv_game)).setText(bean.getName());
        TextView textView = holder.getView(R.id.tv_description_empty);
        ProgressBar progressBar = holder.getView(R.id.progress_bar);
        if (AppUtils.isDownload(bean.getGameid())) {
            progressBar.setVisibility(View.VISIBLE);
            holder.getView(R.id.iv_close).setVisibility(View.VISIBLE);
            // Live info from DownloadManager is preferred, and the stored record from DbUtils is
            // the fallback; refreshDownload skips a null result.
            DownloadInfo downloadInfo = DownloadManager.getInstance().getDownLoadInfoByGameId(bean.getGameid());
            if (downloadInfo == null) {
                downloadInfo = DbUtils.getInstance().findById(bean.getGameid());
            }
            refreshDownload(downloadInfo, textView, progressBar);
            downloadButton.setDownloadRequestListener(new DownloadRequestListener() {
                @Override
                public void onLoading(long total, long current, boolean isDownloading) {
                    // Example: total 200 and current 50 give 25, shown as 下载中(25%); the min keeps
                    // the bar at 100 if current runs past total.
                    int progress = Math.min(100, (int) (current * 100 / total));
                    progressBar.setProgress(progress);
                    textView.setText("下载中(" + progress + "%)");
                }

                @Override
                public void onRefresh() {
                    // Reads the info the same way as at bind time, then redraws the text and the
                    // bar.
                    DownloadInfo downloadInfo = DownloadManager.getInstance().getDownLoadInfoByGameId(bean.getGameid());
                    if (downloadInfo == null) {
                        downloadInfo = DbUtils.getInstance().findById(bean.getGameid());
                    }
                    refreshDownload(downloadInfo, textView, progressBar);
                }
            });
            // Colour, underline and click listener are reset because a recycled view may still
            // carry the update prompt's settings.
            textView.setTextColor(Color.parseColor("#808DA0"));
            textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            textView.setOnClickListener(null);
        } else {
            progressBar.setVisibility(View.GONE);
            holder.getView(R.id.iv_close).setVisibility(View.GONE);
            // Dropping the listener stops a recycled button from writing progress into this row.
            downloadButton.setDownloadRequestListener(null);
            // The update prompt needs an available update and a gamedown value. It is hidden only
            // for the game being accelerated right now, meaning status 2 and a matching acc game
            // id.
            if (AppUtils.needUpdate(bean) && !TextUtils.isEmpty(bean.getGamedown())
                    && (ProxyCreator.getProxyInterface().accGetConnectionStatus() != 2
                    || AppUtils.getAccGameId(getContext()) != bean.getGameid())) {
                textView.setTextColor(Color.parseColor("#FFD591"));
                // OR adds the underline and AND-NOT removes it, leaving the other paint flags as
                // they were.
                textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                textView.setText("有新版本，点击更新 >");
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.handleDownload(context, bean, downloadButton);
                    }
                });
            } else {
                textView.setTextColor(Color.parseColor("#808DA0"));
                textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                textView.setText(bean.getTitle());
                textView.setOnClickListener(null);
            }

        }
        LinearLayout llRecharge = holder.getView(R.id.ll_recharge);
        if (bean.getOpenList() != null && bean.getOpenList().size() > 0) {
            llRecharge.setVisibility(View.VISIBLE);
            holder.getView(R.id.v_recharge).setVisibility(View.VISIBLE);
            // Old labels are removed first because a recycled container still holds the last
            // game's labels.
            llRecharge.removeAllViews();
            for (int i = 0; i < bean.getOpenList().size(); i++) {
                GameData.ToWebData toWebData = bean.getOpenList().get(i);
                addLabelView(llRecharge, toWebData.getOpenname(), toWebData.getOpenurl());
            }
            // addLabelView appends a label and then a divider, so the last child is a trailing
            // divider: three entries give six children, and this leaves five.
            llRecharge.removeViewAt(llRecharge.getChildCount() - 1);
        } else {
            llRecharge.setVisibility(View.GONE);
            holder.getView(R.id.v_recharge).setVisibility(View.GONE);
        }
        TextView tvStrategy = holder.getView(R.id.tv_strategy);
        // tv_strategy is only visible when a news entry exists, which onItemChildClick relies on
        // when it reads the url.
        if (bean.getNewsList() != null) {
            tvStrategy.setVisibility(View.VISIBLE);
            tvStrategy.setText(bean.getNewsList().getTitle());
        } else {
            tvStrategy.setVisibility(View.GONE);
        }
        TextView tvTime = holder.getView(R.id.tvTime);
        // With status 2 and a time other than -1, the formatted time and the accelerating mark
        // replace the download button.
        if (bean.getAccelerateTime() != -1 && ProxyCreator.getProxyInterface().accGetConnectionStatus() == 2) {
            downloadButton.setVisibility(View.GONE);
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText(DataUtil.getTimeStrBySecond(bean.getAccelerateTime()));
            holder.getView(R.id.tvAccelerating).setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.VISIBLE);
            tvTime.setVisibility(View.GONE);
            holder.getView(R.id.tvAccelerating).setVisibility(View.GONE);
        }

        LinearLayout llContent = holder.getView(R.id.ll_content);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) llContent.getLayoutParams();
        // Only the last data row gets a 100dp bottom margin; the else resets it so a recycled row
        // does not keep the gap.
        if (holder.getLayoutPosition() == getData().size() - 1) {
            layoutParams.bottomMargin = AppUtils.dp2px(context, 100);
        } else {
            layoutParams.bottomMargin = 0;
        }
        llContent.setLayoutParams(layoutParams);
    }


    /**
     * Callback set on DownloadButton in convert. onLoading reports total and current for the bar,
     * and onRefresh asks for a full redraw; convert's implementation does not use isDownloading.
     */
    public interface DownloadRequestListener {
        void onLoading(long total, long current, boolean isDownloading);

        void onRefresh();
    }


    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        final GameData bean = (GameData) adapter.getItem(position);
        switch (view.getId()) {
            case R.id.iv_close:
                // Opens the delete dialog with this game's stored download record.
                DiologManager.getInstance().showDeleteNew(context, DbUtils.getInstance().findById(bean.getGameid()));
                break;
            case R.id.tv_accelerate:
            // Both cases open the acceleration screen for this game.
            case R.id.tvTime:
                AppUtils.toAccActivity(context, bean);
                break;
            case R.id.tv_strategy:
                Intent intent = new Intent(context, LoadWebPageInnerActivity.class);
                intent.putExtra("url", bean.getNewsList().getUrl());
                ClickUtils.getInstance().startActivity(context, intent);
                break;
        }
    }

    private void addLabelView(LinearLayout parent, final String label, final String url) {
        TextView tv = new TextView(context);
        // Width 0 with weight 1 gives every label an equal share of the row.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        tv.setLayoutParams(layoutParams);
        tv.setText(label);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.parseColor("#D7DADE"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, LoadWebPageInnerActivity.class);
                intent.putExtra("url", url);
                ClickUtils.getInstance().startActivity(context, intent);
            }
        });

        View line = new View(context);
        // A 1dp divider inset 7dp at top and bottom; convert removes the one after the last label.
        LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(AppUtils.dp2px(context, 1), ViewGroup.LayoutParams.MATCH_PARENT);
        lineLayoutParams.topMargin = AppUtils.dp2px(context, 7);
        lineLayoutParams.bottomMargin = AppUtils.dp2px(context, 7);
        line.setLayoutParams(lineLayoutParams);
        line.setBackgroundColor(Color.parseColor("#11151a"));

        parent.addView(tv);
        parent.addView(line);
    }

    public void refreshDownload(DownloadInfo downloadInfo, TextView textView, ProgressBar progressBar) {
        // Null info returns at once, leaving the text and the bar as they were.
        if (downloadInfo == null) {
            return;
        }
        int progress = AppUtils.getProgress(downloadInfo);
        DownloadState state = downloadInfo.getState();
        LogUtis.e("refresh", "" + state);
        switch (state) {
            case STARTED:
                // A started download counts as running only while its .tmp file exists; otherwise
                // it shows as paused.
                boolean fileIsExists = AppUtils.fileIsExists(downloadInfo.getFileSavePath() + ".tmp");
                if (fileIsExists) {
                    textView.setText("下载中(" + progress + "%)");
                } else {
                    textView.setText("暂停中(" + progress + "%)");
                }
                break;
            case WAITING:
            case ERROR:
            case STOPPED:
                textView.setText("暂停中(" + progress + "%)");
                break;
            // Other states leave the text unchanged and only set the bar.
            default:
                break;
        }
        progressBar.setProgress(progress);

        // Checked last, so an existing finished file overrides whatever the switch wrote, with
        // 100%.
        if (AppUtils.fileIsExists(downloadInfo.getFileSavePath())) {
            progressBar.setProgress(100);
            textView.setText("已完成(100%)");
        }
    }


}
