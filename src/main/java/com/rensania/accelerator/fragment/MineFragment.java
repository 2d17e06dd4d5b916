/*
 * Builds the account screen: a membership card, recharge and benefit entries, and badge dots for
 * feedback, messages and the activity center. refreshUI reads the stored config JSON and login
 * state, fills the views, and then starts a badge poll. The reply comes back through
 * onResponseObject, which compares the server's timestamps with last-seen timestamps kept in
 * preferences. Clicking the message or activity-center entry saves the current server timestamp,
 * which clears that badge until a newer one arrives. A broadcast receiver on the host activity
 * reruns refreshUI when it gets the user-data key.
 */
package com.rensania.accelerator.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.GameRechargeActivity;
import com.rensania.accelerator.activity.LoadWebPageInnerActivity;
import com.rensania.accelerator.activity.MainActivity;
import com.rensania.accelerator.activity.MessageActivity;
import com.rensania.accelerator.activity.SettingActivity;
import com.rensania.accelerator.bean.FeedbackRedData;
import com.rensania.accelerator.bean.SettingData;
import com.rensania.accelerator.dialog.DiologManager;
import com.rensania.accelerator.dialog.ExchangeVipDialog;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.DataUtil;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.PreferenceUtil;
import com.rensania.accelerator.util.StatUtils;

public class MineFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request id passed to getRequest and checked again in onResponseObject, so only the badge
     * poll's reply updates the dots.
     */
    private static final int GET_FAQ_RED = 0x00;

    private ConstraintLayout clContainer;
    private TextView tvDescription, tvUser, tvRecharge, tvToRecharge, tvDes;
    private ImageView ivAvater;
    /**
     * Set only when the host is a MainActivity; while it is null, refreshUI returns before
     * touching any view.
     */
    private MainActivity attachActivity;
    /**
     * Reparsed on every refreshUI; the recharge click reads its payment URL from here and does
     * nothing while this is null.
     */
    private SettingData data;
    private TextView tvExchangeVip, tvCard, tvInvite;
    private View faqPoint, msgPoint, rechargeDivider, inviteDivider;
    private FrameLayout flFaq;
    private TextView tvActivityCenter;
    /**
     * Server timestamps from the latest badge reply, zero until one arrives; clicks persist them
     * only when non-zero, so a click before any reply leaves the stored seen-time untouched.
     */
    private long currentMsgTime, currentActivityCenterTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        autoSize();
        View contentView = inflater.inflate(R.layout.fragment_mine, container, false);
        if (getActivity() instanceof MainActivity) {
            attachActivity = (MainActivity) getActivity();
        }
        initView(contentView);
        // Registered on the activity, so onDestroyView must unregister it through that same
        // activity.
        registerReceiver();
        return contentView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before the view exists, a hide event is dropped, but a show event is still reported to
        // StatUtils.
        if (!isCreated && !isVisibleToUser)
            return;
        if (isVisibleToUser) {
            StatUtils.onPageStart(getClass().getSimpleName());
        } else {
            StatUtils.onPageEnd(getClass().getSimpleName());
        }
    }

    private void initView(View contentView) {
        // rl_to_recharge is the membership card itself; the listener set again further down is
        // this same fragment, so the second call changes nothing.
        clContainer = contentView.findViewById(R.id.rl_to_recharge);
        tvUser = contentView.findViewById(R.id.tv_user);
        tvRecharge = contentView.findViewById(R.id.tv_recharge);
        ivAvater = contentView.findViewById(R.id.iv_avater);
        tvToRecharge = contentView.findViewById(R.id.tv_to_recharge);
        tvExchangeVip = contentView.findViewById(R.id.tvExchangeVip);
        tvCard = contentView.findViewById(R.id.tvCard);
        tvInvite = contentView.findViewById(R.id.tvInvite);

        tvDes = contentView.findViewById(R.id.tv_des);
        tvDescription = contentView.findViewById(R.id.tv_description_empty);
        faqPoint = contentView.findViewById(R.id.faqPoint);
        msgPoint = contentView.findViewById(R.id.msgPoint);
        flFaq = contentView.findViewById(R.id.flFaq);
        rechargeDivider = contentView.findViewById(R.id.rechargeDivider);
        inviteDivider = contentView.findViewById(R.id.inviteDivider);
        tvActivityCenter = contentView.findViewById(R.id.tvActivityCenter);
        clContainer.setOnClickListener(this);
        tvToRecharge.setOnClickListener(this);
        tvExchangeVip.setOnClickListener(this);
        tvCard.setOnClickListener(this);
        tvInvite.setOnClickListener(this);
        contentView.findViewById(R.id.cl_container).setOnClickListener(this);
        contentView.findViewById(R.id.tv_get_free_time).setOnClickListener(this);
        contentView.findViewById(R.id.ivSetting).setOnClickListener(this);
        contentView.findViewById(R.id.tv_faq).setOnClickListener(this);
        contentView.findViewById(R.id.rl_to_recharge).setOnClickListener(this);
        contentView.findViewById(R.id.tvActivityCenter).setOnClickListener(this);
        contentView.findViewById(R.id.flMsg).setOnClickListener(this);
        // Runs last so every view field above is bound before refreshUI writes to it.
        refreshUI();
    }

    public void refreshUI() {
        if (attachActivity == null) {
            return;
        }
        // Game recharge is gated by a separate config JSON; this code only ever shows the entry
        // and its divider, so a false flag or a failed parse leaves them as the layout declares.
        SettingData settingData = mGsonTool.parseResultJson(AppUtils.getOtherConfig(attachActivity), SettingData.class);
        if (settingData != null) {
            if (settingData.isGamePayOpen()) {
                tvToRecharge.setVisibility(View.VISIBLE);
                rechargeDivider.setVisibility(View.VISIBLE);
            }
        }
        LogUtis.e("refreshUI", AppUtils.getSettingData(attachActivity));
        data = mGsonTool.parseResultJson(AppUtils.getSettingData(attachActivity), SettingData.class);
        if (data != null) {
            if (!TextUtils.isEmpty(data.getLogin_viptext())) {
                tvDes.setText(data.getLogin_viptext());
            }
            // The invite entry and its divider need both a login and an invite_code of exactly
            // "1"; any other value, including null, hides them.
            tvInvite.setVisibility(AppUtils.isLogin(attachActivity) && "1".equals(data.getInvite_code()) ? View.VISIBLE : View.GONE);
            inviteDivider.setVisibility(AppUtils.isLogin(attachActivity) && "1".equals(data.getInvite_code()) ? View.VISIBLE : View.GONE);
        }

        if (AppUtils.isLogin(attachActivity)) {
            tvUser.setText(AppUtils.getUserName(attachActivity));
            if (AppUtils.isVip(attachActivity)) {
                tvRecharge.setText("移动端会员");
                ivAvater.setImageResource(R.mipmap.ic_mine_vip);
                clContainer.setBackgroundResource(R.mipmap.bg_mine_img_cz_vip_normal);
                // The stored VIP end date is narrowed to int before DataUtil formats it into the
                // validity line.
                tvDescription.setText(Html.fromHtml("会员有效期：" + DataUtil.getTimeStrBySecond1((int) AppUtils.getVipEndDate(attachActivity))));
                LogUtis.e("getVipEndDate", AppUtils.getVipEndDate(attachActivity) + "");

                // A VIP flag with an end date of zero or less falls back to the same texts and
                // images as the non-VIP branch, overwriting what was just set. For example, an end
                // date of 0 shows the plain card even though isVip returned true.
                if (AppUtils.getVipEndDate(attachActivity) <= 0) {
                    tvRecharge.setText("立即充值VIP");
                    tvDescription.setText("普通用户");
                    ivAvater.setImageResource(R.mipmap.ic_mine_normal);
                    clContainer.setBackgroundResource(R.mipmap.bg_mine_img_cz_vip_default);
                }
            } else {
                ivAvater.setImageResource(R.mipmap.ic_mine_normal);
                tvRecharge.setText("立即充值VIP");
                tvDescription.setText("普通用户");
                clContainer.setBackgroundResource(R.mipmap.bg_mine_img_cz_vip_default);
            }

        } else {
            // Logged out: the description uses login_tovip when present and is otherwise cleared,
            // so text left over from a logged-in refresh does not stay on screen.
            tvRecharge.setText("立即充值VIP");
            ivAvater.setImageResource(R.mipmap.ic_mine_normal);
            clContainer.setBackgroundResource(R.mipmap.bg_mine_img_cz_vip_default);

            tvUser.setText("登录/注册");
            if (data != null && !TextUtils.isEmpty(data.getLogin_tovip())) {
                tvDescription.setText(data.getLogin_tovip());
            } else {
                tvDescription.setText("");
            }
        }
        // The poll runs on every refresh; when logged in, userid and token are appended as query
        // parameters so the reply can carry per-user feedback news.
        String url = "https://api.speedapp.example/index.php?m=suggestions&c=an&a=newsred";
        if (AppUtils.isLogin(attachActivity)) {
            url = url + "&userid=" + AppUtils.getUserId(attachActivity) + "&token=" + AppUtils.getToken(attachActivity);
        }
        // Asynchronous; the body arrives later as a String in onResponseObject under GET_FAQ_RED.
        requestUtil.getRequest(url, String.class, GET_FAQ_RED);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cl_container:
                // The card opens login only for a logged-out user; a logged-in click does nothing
                // here.
                if (!AppUtils.isLogin(attachActivity))
                    AppUtils.toLogin(attachActivity);
                break;
            case R.id.rl_to_recharge:
                if (data == null) {
                    return;
                }

                // Opens the payment URL from the last parsed setting data in the in-app web page.
                Intent intent = new Intent(attachActivity, LoadWebPageInnerActivity.class);
                intent.putExtra("url", data.getPaymenturl());
                ClickUtils.getInstance().startActivity(attachActivity, intent);
                break;
            case R.id.tvActivityCenter:
                Intent activityCenterIntent = new Intent(attachActivity, LoadWebPageInnerActivity.class);
                activityCenterIntent.putExtra("url", "https://www.speedapp.example/index.php?m=api&c=hd_app&a=ancent");
                ClickUtils.getInstance().startActivity(attachActivity, activityCenterIntent);
                // Saving the server time marks the activity center as seen, so later replies show
                // the "new" icon only when the server time is greater. The icon is reset right
                // away instead of waiting for the next poll.
                if (currentActivityCenterTime != 0) {
                    PreferenceUtil.save(attachActivity, "sp_activity_center_new", currentActivityCenterTime);
                }
                tvActivityCenter.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.mine_icon_hdzx), null, null);
                break;
            case R.id.tv_to_recharge:
                Intent gameRechargeIntent = new Intent(attachActivity, GameRechargeActivity.class);
                ClickUtils.getInstance().startActivity(attachActivity, gameRechargeIntent);
                break;
            case R.id.tv_get_free_time:
                Intent freeTimeIntent = new Intent(attachActivity, LoadWebPageInnerActivity.class);
                freeTimeIntent.putExtra("url", "https://api.speedapp.example/index.php?m=api&c=appant&a=vipfree");
                ClickUtils.getInstance().startActivity(attachActivity, freeTimeIntent);
                break;

            case R.id.ivSetting:
                Intent settingIntent = new Intent(attachActivity, SettingActivity.class);
                ClickUtils.getInstance().startActivity(attachActivity, settingIntent);
                break;
            case R.id.tv_faq:
                // FAQ, VIP exchange, card bag and invite all send a logged-out user to login and
                // return without opening anything.
                if (!AppUtils.isLogin(attachActivity)) {
                    AppUtils.toLogin(attachActivity);
                    return;
                }
                Intent faqIntent = new Intent(attachActivity, LoadWebPageInnerActivity.class);
                faqIntent.putExtra("url", "https://www.speedapp.example/index.php?m=suggestions&c=an&a=feedback");
                ClickUtils.getInstance().startActivity(attachActivity, faqIntent);
                break;
            case R.id.tvExchangeVip:
                if (!AppUtils.isLogin(attachActivity)) {
                    AppUtils.toLogin(attachActivity);
                    return;
                }
                // After a successful exchange, refreshUI reloads the stored state so the
                // membership card shows the new VIP status.
                DiologManager.getInstance().showExchangeVip(attachActivity, new ExchangeVipDialog.ExchangeListener() {
                    @Override
                    public void onSuccess() {
                        refreshUI();
                    }
                });
                break;
            case R.id.tvCard:
                if (!AppUtils.isLogin(attachActivity)) {
                    AppUtils.toLogin(attachActivity);
                    return;
                }
                Intent cardIntent = new Intent(attachActivity, LoadWebPageInnerActivity.class);
                cardIntent.putExtra("url", "https://www.speedapp.example/index.php?m=api&c=appant&a=cardbag");
                ClickUtils.getInstance().startActivity(attachActivity, cardIntent);
                break;
            case R.id.tvInvite:
                if (!AppUtils.isLogin(attachActivity)) {
                    AppUtils.toLogin(attachActivity);
                    return;
                }
                DiologManager.getInstance().showInviteCode(attachActivity);
                break;
            case R.id.flMsg:
                Intent messageIntent = new Intent(attachActivity, MessageActivity.class);
                ClickUtils.getInstance().startActivity(attachActivity, messageIntent);
                // Same seen-time rule as the activity center; the dot is hidden at once rather
                // than on the next poll.
                if (currentMsgTime != 0) {
                    PreferenceUtil.save(attachActivity, "sp_message_new", currentMsgTime);
                }
                msgPoint.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
        // Other requests, failed polls and replies without badge data are ignored, so the badges
        // keep their previous state.
        if (requestId == GET_FAQ_RED && isRequestOk && beanData != null) {
            // The poll was registered with String.class, so the body is a raw JSON string that is
            // parsed here.
            LogUtis.e("GET_FAQ_RED", (String) beanData + "");
            FeedbackRedData data = mGsonTool.parseResultJson((String) beanData, FeedbackRedData.class);
            if (data == null) {
                return;
            }
            if (AppUtils.isLogin(attachActivity)) {
                // Any non-zero news count shows the feedback dot, but only while logged in.
                faqPoint.setVisibility(data.getNews() == 0 ? View.GONE : View.VISIBLE);
            } else {
                faqPoint.setVisibility(View.GONE);
            }
            long seenActivityCenterTime = PreferenceUtil.getLong(attachActivity, "sp_activity_center_new", 0);
            currentActivityCenterTime = data.getHdredtime();
            // A badge needs a stored seen-time that is non-zero and older than the server's. With
            // seen 0 (never opened) nothing is shown; seen 100 and server 150 shows the new icon;
            // seen 150 and server 150 shows the plain icon.
            if (seenActivityCenterTime != 0 && seenActivityCenterTime < currentActivityCenterTime) {
                tvActivityCenter.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.mine_tab_sign_new), null, null);
            } else {
                tvActivityCenter.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.mine_icon_hdzx), null, null);
            }


            long seenMsgTime = PreferenceUtil.getLong(attachActivity, "sp_message_new", 0);
            currentMsgTime = data.getNoticetime();
            // Same rule for messages: the dot appears only after the message page has been opened
            // once and the server reports a later notice time.
            if (seenMsgTime != 0 && seenMsgTime < currentMsgTime) {
                msgPoint.setVisibility(View.VISIBLE);
            } else {
                msgPoint.setVisibility(View.GONE);
            }


        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors registerReceiver in onCreateView, which only ran against this activity.
        if (attachActivity != null) {
            attachActivity.unregisterReceiver(mMsgReceive);
        }
    }

    /**
     * Created in registerReceiver; onDestroyView unregisters this same instance.
     */
    private ReceiveMessageHandler mMsgReceive;

    private void registerReceiver() {
        mMsgReceive = new ReceiveMessageHandler();
        // Listens only for this custom action string; the receiver is registered on the host
        // activity, not on the application.
        IntentFilter mFilter = new IntentFilter("com.rensania.action.activity");
        attachActivity.registerReceiver(mMsgReceive, mFilter);
    }

    private class ReceiveMessageHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing key reads as 0; only Constants.MSG_DIOLOG_USER_DATA triggers a refresh,
            // and every other key is ignored.
            int key = intent.getIntExtra("key", 0);
            if (key == Constants.MSG_DIOLOG_USER_DATA) {
                refreshUI();
            }
        }
    }

}
