/*
 * Tests the jobs reached from the Mine tab and the in-app web pages it opens: VIP recharge and
 * code exchange, invites, game top-up, messages, help and feedback, coupons, reward videos,
 * sharing and settings. Most tests go through openMine, which may log in, runs the AuthService
 * start path until the settings are stored, then opens MainActivity and switches to the Mine tab.
 * openPage clicks a control and builds the web page activity from the intent it started. Pages are
 * not rendered: tests read the shadow web view's last loaded URL and call the object registered as
 * "Android" through invoke, which also demands @JavascriptInterface on each called method.
 */
package com.rensania.accelerator.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.rensania.accelerator.AppTestCase;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.AboutUsActivity;
import com.rensania.accelerator.adapter.FeedbackPicAdapter;
import com.rensania.accelerator.bean.ImageBean;
import com.rensania.accelerator.activity.ConfigActivity;
import com.rensania.accelerator.activity.FeedbackActivity;
import com.rensania.accelerator.activity.GameDetailActivity;
import com.rensania.accelerator.activity.GameRechargeActivity;
import com.rensania.accelerator.activity.LoadWebPageInnerActivity;
import com.rensania.accelerator.activity.MainActivity;
import com.rensania.accelerator.activity.MessageActivity;
import com.rensania.accelerator.activity.RewardVideoActivity;
import com.rensania.accelerator.activity.SettingActivity;
import com.rensania.accelerator.fragment.MineFragment;
import com.rensania.accelerator.service.AuthService;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs started from the Mine tab and the web pages it opens (jobs 27-38, B6). */
public class MineJobsTest extends AppTestCase {

    /**
     * Phone numbers of the test accounts that logIn accepts. MEMBER shows the member badge,
     * NO_TIME starts with no VIP end date, and ADMIN's login brings the coupon tips and has
     * auto-open on.
     */
    private static final String MEMBER = "13800138000";
    private static final String NO_TIME = "13900139000";
    private static final String ADMIN = "13700137000";

    /**
     * Set by openMine or by the test itself; showMine, exchange and the dialog waits all look
     * inside it, so it must be set first.
     */
    private MainActivity main;

    // ---- jobs ----

    @Test
    public void rechargeVipWithAlipayAnsweredUnpaidAddsNoTime() {
        MineFragment mine = openMine(NO_TIME);
        LoadWebPageInnerActivity page = openPage(mine, R.id.rl_to_recharge);
        WebView web = webView(page);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.accelerator.example/moblie/app/recharge.html?userid=10002"));

        // The bridge object the page's script sees under the name Android.
        Object android = shadowOf(web).getJavascriptInterface("Android");
        invoke(android, "saveTradeId", "{\"trade_no\":\"T20240701001\",\"total_amount\":\"30.00\",\"vipname\":\"月卡\"}");
        // A true return means the app handles the payment URL itself and the web view does not
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://openapi.alipay.com/gateway.do?out_trade_no=T20240701001&total_amount=30.00"));
        // Runs the main-thread work queued by the interception before the outcome is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("recharge.html"));
        assertFalse(AppUtils.getVipEndDate(context) > 0);
    }

    @Test
    public void exchangeVipCodeAddsTimeOnceOnly() {
        MineFragment mine = openMine(NO_TIME);
        assertEquals("立即充值VIP", text(mine.getView(), R.id.tv_recharge));

        DialogFragment dialog = exchange(mine, "VIP7DAYS01");
        waitFor("exchange", () -> "兑换成功".equals(ShadowToast.getTextOfLatestToast()));
        // The bound is six days in seconds (6 × 86400 = 518400).
        assertTrue(AppUtils.getVipEndDate(context) > 6 * 86400);
        assertEquals("移动端会员", text(mine.getView(), R.id.tv_recharge));
        assertFalse(dialog.isAdded());

        DialogFragment again = exchange(mine, "VIP7DAYS01");
        waitFor("refusal", () -> "兑换码已被使用".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(again.isAdded());
        assertEquals(1, server.records("exchange").size());
    }

    @Test
    public void inviteCodeIsAccepted() {
        MineFragment mine = openMine(MEMBER);
        assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.tvInvite).getVisibility());
        click(mine, R.id.tvInvite);
        DialogFragment dialog = waitForDialog(main, "InviteCodeDialog");
        ((EditText) dialog.getView().findViewById(R.id.etCode)).setText("INV10002");
        // performClick returns true only when a click listener is attached, so this also shows the
        // confirm button is wired up.
        assertTrue(dialog.getView().findViewById(R.id.tv_comfirm).performClick());

        waitFor("invite", () -> "邀请码填写成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("INV10002", server.records("invite").get(0).get("invite_code").getAsString());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void gameTopUpListSearchesAndOpensTopUpPage() {
        MineFragment mine = openMine(null);
        click(mine, R.id.tv_to_recharge);
        GameRechargeActivity list = Robolectric.buildActivity(GameRechargeActivity.class, nextStarted(GameRechargeActivity.class)).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv_list);
        // gameCount gives -1 until an adapter is set, so waiting for 4 also covers the time before
        // the adapter exists.
        waitFor("top-up list", () -> gameCount(rv) == 4);

        EditText keywords = list.findViewById(R.id.etKeywords);
        keywords.setText("斗地主");
        // A full key press, down then up, is sent as a hardware Enter would send it.
        keywords.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        keywords.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor("search result", () -> gameCount(rv) == 1);

        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(((TextView) row.findViewById(R.id.tvName)).getText().toString().startsWith("欢乐斗地主"));
        TextView open = row.findViewById(R.id.tv_status);
        assertEquals("打开", open.getText().toString());
        open.performClick();
        Intent page = nextStarted(LoadWebPageInnerActivity.class);
        assertEquals("https://www.accelerator.example/moblie/app/recharge/1011.html", page.getStringExtra("url"));
    }

    @Test
    public void messagesShowRedDotAndOpenGameDetail() {
        PreferenceUtil.save(context, "sp_message_new", 1L);
        MineFragment mine = openMine(null);
        View dot = mine.getView().findViewById(R.id.msgPoint);
        waitFor("red dot", () -> dot.getVisibility() == View.VISIBLE);

        click(mine, R.id.flMsg);
        assertEquals(View.GONE, dot.getVisibility());
        assertTrue(PreferenceUtil.getLong(context, "sp_message_new", 0) > 1L);
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class, nextStarted(MessageActivity.class)).setup().get();
        assertEquals("消息中心", ((TextView) messages.findViewById(R.id.tv_title)).getText().toString());
        RecyclerView rv = messages.findViewById(R.id.rv_list);
        // The second row must be bound, not only counted, because findViewHolderForAdapterPosition
        // returns null for rows that are not laid out.
        waitFor("messages", () -> rv.getAdapter().getItemCount() > 2 && rv.findViewHolderForAdapterPosition(1) != null);

        // The second message tells of a game (typeid 2): its detail opens the game's page.
        assertTrue(rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvDetail).performClick());
        assertEquals(1027L, nextStarted(GameDetailActivity.class).getLongExtra("tag_game_id", 0));
    }

    @Test
    public void badgePollAnsweredWithoutDataKeepsMineTab() throws Exception {
        MineFragment mine = openMine(MEMBER);
        // The next badge poll is answered with success but no badge data.
        AtomicInteger polls = new AtomicInteger();
        HttpServer empty = answeringServer(200, "{\"status\":\"0\",\"msg\":\"\",\"info\":[]}", polls);
        // Redirects the app's base URL to the empty-answer server so the next poll reaches it
        // instead of the shared one.
        System.setProperty("accelerator.server", "http://localhost:" + empty.getAddress().getPort());
        mine.refreshUI();
        waitFor("badge poll", () -> polls.get() > 0);
        empty.stop(0);
        // The pause gives a reply still in flight time to be posted before the main looper is
        // drained.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("移动端会员", text(mine.getView(), R.id.tv_recharge));
    }

    @Test
    public void activityCentreOpensEventsPage() {
        MineFragment mine = openMine(null);
        LoadWebPageInnerActivity page = openPage(mine, R.id.tvActivityCenter);
        assertEquals("https://www.speedapp.example/index.php?m=api&c=hd_app&a=ancent", shadowOf(webView(page)).getLastLoadedUrl());
        assertTrue(PreferenceUtil.getLong(context, "sp_activity_center_new", 0) > 0);
    }

    @Test
    public void feedbackWithPictureIsPostedFromHelpPage() throws Exception {
        MineFragment mine = openMine(MEMBER);
        LoadWebPageInnerActivity help = openPage(mine, R.id.tv_faq);
        WebView web = webView(help);
        String helpUrl = shadowOf(web).getLastLoadedUrl();
        assertTrue(helpUrl.startsWith("https://www.speedapp.example/index.php?m=suggestions&c=an&a=feedback&userid=10001"));

        invoke(shadowOf(web).getJavascriptInterface("Android"), "openFeedback", helpUrl);
        Intent open = shadowOf(help).getNextStartedActivityForResult().intent;
        assertEquals(FeedbackActivity.class.getName(), open.getComponent().getClassName());
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();

        // The user taps the "add" cell and picks a picture from the gallery.
        RecyclerView pics = feedback.findViewById(R.id.rv_pic);
        // Idling lets the picture list lay out its first cell, the add cell, before its view
        // holder is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        pics.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent pick = shadowOf(feedback).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The stream must be registered before the result is delivered, so reading the picked URI
        // yields the PNG bytes.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png()));
        shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        waitFor("picture upload", () -> !server.records("pictures").isEmpty());
        // The URL the server gave the upload, later compared with the feedback's imgs field.
        String pictureUrl = server.records("pictures").get(0).get("url").getAsString();

        ImageBean uploaded = ((FeedbackPicAdapter) pics.getAdapter()).getData().get(0);
        // Waiting on the first ImageBean's uploaded flag keeps the submit from running ahead of
        // the upload reply.
        waitFor("upload answered", uploaded::isUploaded);

        type(feedback, R.id.et_content, "加速后仍然卡顿");
        click(feedback, R.id.tv_submit);
        waitFor("feedback posted", () -> !server.records("feedback").isEmpty());
        JsonObject posted = server.records("feedback").get(0);
        assertEquals("加速后仍然卡顿", posted.get("content").getAsString());
        // With one picture, imgs is exactly that picture's URL.
        assertEquals(pictureUrl, posted.get("imgs").getAsString());
        waitFor("feedback closes", feedback::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void couponTipAfterLoginAndCardBagPage() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        logIn(ADMIN);
        DialogFragment tip = waitForDialog(main, "CouponTipDialog");
        assertEquals("获得优惠券", ((TextView) tip.getView().findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(2, ((RecyclerView) tip.getView().findViewById(R.id.rvList)).getAdapter().getItemCount());
        assertTrue(tip.getView().findViewById(R.id.rlClose).performClick());

        // At the next login the same coupons are a reminder.
        AppUtils.clearUserdata(context);
        logIn(ADMIN);
        tip = waitForDialog(main, "CouponTipDialog");
        assertEquals("优惠券提醒", ((TextView) tip.getView().findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(tip.getView().findViewById(R.id.rlClose).performClick());
        MineFragment mine = showMine();
        LoadWebPageInnerActivity page = openPage(mine, R.id.tvCard);
        assertTrue(shadowOf(webView(page)).getLastLoadedUrl().startsWith("https://www.speedapp.example/index.php?m=api&c=appant&a=cardbag&userid=10003"));
    }

    @Test
    public void rewardVideoTellsPageToGrantTime() {
        MineFragment mine = openMine(MEMBER);
        LoadWebPageInnerActivity page = openPage(mine, R.id.tv_get_free_time);
        WebView web = webView(page);
        invoke(shadowOf(web).getJavascriptInterface("Android"), "toDoTask");
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(RewardVideoActivity.class.getName(), started.intent.getComponent().getClassName());

        RewardVideoActivity video = Robolectric.buildActivity(RewardVideoActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());

        // Hands back the video's own result code and intent, as the framework would deliver them.
        shadowOf(page).receiveResult(started.intent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        assertEquals("javascript:jsvideocall()", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void rewardVideoGivesNoResultWithoutAdOrVerifiedReward() {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored for the second case.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        RewardVideoActivity noAd = Robolectric.buildActivity(RewardVideoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(noAd.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noAd).getResultCode());

        // The ad loads, then the network drops before the ad network verifies the reward.
        shadowOf(cm).setActiveNetworkInfo(online);
        RewardVideoActivity unverified = Robolectric.buildActivity(RewardVideoActivity.class).create().get();
        // Runs only the first queued main-thread task, so the network can be dropped between that
        // step and the rest.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unverified.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unverified).getResultCode());
    }

    @Test
    public void webPageBridgeServesOnlyItsOwnSite() {
        MineFragment mine = openMine(MEMBER);
        LoadWebPageInnerActivity page = openPage(mine, R.id.tvActivityCenter);
        WebView web = webView(page);
        assertNotEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, web.getSettings().getMixedContentMode());
        Object android = shadowOf(web).getJavascriptInterface("Android");

        // A page of another site, reached from this one, gets nothing from the bridge.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://ads.other.example/landing.html", null);
        // toBrowser is called after the foreign page started, so no intent may be started.
        invoke(android, "toBrowser", "https://ads.other.example/app.apk");
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void failingPageIsNotReloadedAgainAndLeavingWhileLoadingReleasesIt() {
        MineFragment mine = openMine(MEMBER);
        LoadWebPageInnerActivity page = openPage(mine, R.id.tvActivityCenter);
        WebView web = webView(page);
        String start = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "timeout", "https://www.speedapp.example/index.php?m=api&c=hd_app&a=detail");
        assertEquals(start, shadowOf(web).getLastLoadedUrl());
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", start);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());

        // The user leaves while a page loads (the web view hidden until it is done).
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        // Progress 40 leaves the page mid-load when back is tapped; wasDestroyCalled checks that
        // WebView.destroy ran.
        click(page, R.id.iv_back);
        waitFor("page closed", page::isFinishing);
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void shareToWeChatTellsPageAndQqMissingShowsTip() {
        installWeChat();
        MineFragment mine = openMine(MEMBER);
        LoadWebPageInnerActivity page = openPage(mine, R.id.tvActivityCenter);
        WebView web = webView(page);
        Object android = shadowOf(web).getJavascriptInterface("Android");

        invoke(android, "toShare", "{\"type\":\"wx\",\"title\":\"活动\",\"description\":\"领时长\",\"host\":\"https://www.speedapp.example/\",\"shareImg\":\"\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page.getFragmentManager().findFragmentByTag("TipsDialog12"));
        assertEquals("javascript:jssharewxcall()", shadowOf(web).getLastLoadedUrl());
        // QQ is not installed: the user is told so.
        invoke(android, "toShare", "{\"type\":\"qq\",\"title\":\"活动\",\"description\":\"领时长\",\"host\":\"https://www.speedapp.example/\",\"shareImg\":\"\"}");
        waitForDialog(page, "TipsDialog11");
    }

    @Test
    public void contactOnQqWithoutQqShowsTip() {
        MineFragment mine = openMine(MEMBER);
        LoadWebPageInnerActivity help = openPage(mine, R.id.tv_faq);
        invoke(shadowOf(webView(help)).getJavascriptInterface("Android"), "openQQ", "{\"type\":1,\"num\":\"10001000\"}");
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment tip = waitForDialog(help, "TipsDialog11");
        assertEquals("QQ未安装，无法打开QQ", ((TextView) tip.getView().findViewById(R.id.tv_content)).getText().toString());
        assertNull(shadowOf(help).getNextStartedActivity());
    }

    @Test
    public void settingsSwitchesAboutAndEngineConfig() {
        MineFragment mine = openMine(ADMIN);
        click(mine, R.id.ivSetting);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, nextStarted(SettingActivity.class)).setup().get();

        CheckBox autoOpen = settings.findViewById(R.id.cb_auto_open_game);
        assertTrue(autoOpen.isChecked());
        autoOpen.performClick();
        assertFalse(AppUtils.isAutoOpen(context));

        // Multipath goes on only through its dialog, and off at once.
        View multipath = settings.findViewById(R.id.ivEnableMultPath);
        click(settings, R.id.ivEnableMultPath);
        DialogFragment explain = waitForDialog(settings, "MultPathDialog");
        assertFalse(PreferenceUtil.getBoolean(context, "sp_multipath_enable"));
        assertTrue(explain.getView().findViewById(R.id.tv_comfirm).performClick());
        assertTrue(PreferenceUtil.getBoolean(context, "sp_multipath_enable"));
        assertTrue(multipath.isSelected());
        // After confirming, a plain Dialog is left showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(settings, R.id.ivEnableMultPath);
        assertFalse(PreferenceUtil.getBoolean(context, "sp_multipath_enable"));
        assertFalse(multipath.isSelected());

        click(settings, R.id.tv_about_us);
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, nextStarted(AboutUsActivity.class)).setup().get();
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        click(settings, R.id.tv_to_param_edit);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, nextStarted(ConfigActivity.class)).setup().get();
        type(config, R.id.et_config, "multi_path=1");
        click(config, R.id.tv_save);
        // The config text is stored exactly as typed.
        assertEquals("multi_path=1", AppUtils.getConfigData(context));
        assertTrue(config.isFinishing());
    }

    @Test
    public void webPageResumeRefreshesVipTimeGrantedElsewhere() throws Exception {
        MineFragment mine = openMine(NO_TIME);
        assertFalse(AppUtils.getVipEndDate(context) > 0);
        post("m=api&c=appant&a=getcode", "{\"cdkey\":\"VIP30DAYS1\",\"userid\":\"10002\",\"phone\":\"" + NO_TIME + "\"}");
        openPage(mine, R.id.tvActivityCenter);
        waitFor("conviptime", () -> AppUtils.getVipEndDate(context) > 29 * 86400);
    }

    // ---- helpers ----

    /** Logs in (unless phone is null), lets the start-up service fetch the settings, opens the Mine tab. */
    private MineFragment openMine(String phone) {
        // With a null phone the Mine tab opens for a logged-out user.
        if (phone != null) {
            logIn(phone);
        }
        // Runs the service's start path once, with flags 0 and start id 1, so it fetches the
        // settings.
        Robolectric.buildService(AuthService.class).create().startCommand(0, 1);
        // Both stored strings are awaited, so the Mine tab opens with them already in place.
        waitFor("settings", () -> !TextUtils.isEmpty(AppUtils.getSettingData(context))
                && !TextUtils.isEmpty(AppUtils.getOtherConfig(context)));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return showMine();
    }

    private MineFragment showMine() {
        // Idling commits the tab switch before the fragment lookup.
        click(main, R.id.home_bottom_bar_mine_layout);
        shadowOf(Looper.getMainLooper()).idle();
        // Finds the tab by type in the support fragment manager and fails the test if it is
        // missing.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) {
                return (MineFragment) f;
            }
        }
        throw new AssertionError("no Mine tab");
    }

    private LoadWebPageInnerActivity openPage(MineFragment mine, int control) {
        click(mine, control);
        return Robolectric.buildActivity(LoadWebPageInnerActivity.class, nextStarted(LoadWebPageInnerActivity.class)).setup().get();
    }

    private void click(MineFragment mine, int id) {
        assertTrue(mine.getView().findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Class<? extends Activity> screen) {
        // Pops the next intent started through the application and requires that it target exactly
        // the given screen, package and class alike.
        Intent next = shadowOf((Application) context).getNextStartedActivity();
        assertNotNull("nothing started, wanted " + screen.getSimpleName(), next);
        assertEquals(new ComponentName(context, screen), next.getComponent());
        return next;
    }

    private DialogFragment exchange(MineFragment mine, String code) {
        // Returns the dialog so the caller can check whether it is still added after the reply.
        click(mine, R.id.tvExchangeVip);
        DialogFragment dialog = waitForDialog(main, "ExchangeVipDialog");
        ((EditText) dialog.getView().findViewById(R.id.etCode)).setText(code);
        assertTrue(dialog.getView().findViewById(R.id.tv_comfirm).performClick());
        return dialog;
    }

    private static WebView webView(Activity page) {
        return page.findViewById(R.id.load_web_page_webView);
    }

    private static int gameCount(RecyclerView rv) {
        // -1 means there is no adapter yet, unlike 0, an empty list.
        return rv.getAdapter() == null ? -1 : ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) rv.getAdapter()).getData().size();
    }

    /** Calls a method of the page's JavaScript interface object as the page's script would. */
    private static void invoke(Object bridge, String method, String... args) {
        try {
            // Every parameter is typed as String, so only bridge methods taking strings alone can
            // be called this way.
            Class<?>[] types = new Class<?>[args.length];
            java.util.Arrays.fill(types, String.class);
            Method m = bridge.getClass().getMethod(method, types);
            // Since API 17 only methods carrying @JavascriptInterface are reachable from page
            // script, so a method without it fails the test even though reflection could call it.
            assertNotNull(method + " is not exposed to the page", m.getAnnotation(android.webkit.JavascriptInterface.class));
            m.invoke(bridge, (Object[]) args);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become test failures and are not rethrown as checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static byte[] png() {
        // A 64×48 bitmap of one colour is compressed to PNG; PNG is lossless and ignores the
        // quality argument, and the bytes serve as the picked gallery image.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
