/*
 * Shows a web page named by the "url" intent extra in a WebView, gives page script this activity
 * as the "Android" bridge, and turns page requests into native actions such as payment, sharing,
 * reward videos, feedback and login. init reads the URL, sets up the WebView and loads the start
 * URL as decorated by AppUtils.getExtraParams. addListener then installs the clients that catch
 * payment links, track the host of the current page and recover from load errors. rawUrl is the
 * start URL that back handling, error recovery and the Handler reload. isAppPage is set on each
 * page start and gates each bridge method that does more than log. Alipay interception and the
 * WeChat pay broadcast both end in requestFeedback, refreshVipTime and statPay, which read the
 * order values saved earlier by saveTradeId.
 */
package com.rensania.accelerator.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.rensania.accelerator.R;
import com.rensania.accelerator.bean.ActFeedBackData;
import com.rensania.accelerator.bean.AppCheckData;
import com.rensania.accelerator.bean.BaseEntity;
import com.rensania.accelerator.bean.OpenQQData;
import com.rensania.accelerator.bean.ShareDate;
import com.rensania.accelerator.bean.UserData;
import com.rensania.accelerator.dialog.DiologManager;
import com.rensania.accelerator.util.AndroidBug5497Workaround;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.StatUtils;
import com.rensania.jni.ProxyCreator;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.xutils.x;

/**
 * 描述: 加载外链页面的 Activity
 * <p>
 */
public class LoadWebPageInnerActivity extends BaseWithAccDiologActivity implements View.OnClickListener {

    /**
     * Action that WeChatPayCallbackReceiver handles; receiving it runs the post-payment steps: the
     * order callback, the VIP-time refresh and the recharge stat event.
     */
    public static final String ACTION_WE_CHAT_PAY_CALL_BACK = "com.rensania.accelerator.WE_CHAT_PAY_RESULT";
    /**
     * URL of the page being loaded. It starts as the "url" extra, becomes the decorated start URL
     * in init, and is then replaced by each URL passed to onPageStarted; handleBack checks it
     * against the privacy and protocol pages.
     */
    protected String loadingUrl;
    private WebView loadWebView;
    private LinearLayout llEmpty;

    protected TextView  tvTitle;
    /**
     * Set by page script through getPageType. The value "1" makes onResume reload the start page,
     * and "1" or "2" make back close the activity instead of going back in history.
     */
    private String pageType = "";
    /**
     * When non-empty, it is shown as the title and onReceivedTitle leaves the title bar alone;
     * when empty, the page's own title is used.
     */
    protected String mTitle;
    /**
     * Request id of the VIP-time POST, matched in onResponseObject; it is also the message code
     * sent to handler, which reloads the start page whatever the code.
     */
    public static final int GET_VIPTIME = 0;
    /**
     * Request code for FeedbackActivity; a RESULT_OK reply reloads the page if openFeedback
     * recorded a URL.
     */
    public static final int REQUEST_FEEDBACK = 1000;

    /**
     * Request code for RewardVideoActivity; a RESULT_OK reply calls the page's jsvideocall().
     */
    public static final int REQUEST_VEDIO_TASK = 10086;

    private boolean isToReward = true;//是否可以进入领取时长页面

    /**
     * Registered only in feedback mode and null otherwise, so onDestroy unregisters it only when
     * it exists.
     */
    private ReceiveMessageHandler mMsgReceive;

    /**
     * True only when the "url" extra is exactly the feedback page URL; back handling and the
     * refresh overlay depend on it.
     */
    private boolean isSuggestions;
    /**
     * Start URL without the extra params. toRecharge can replace it, and the new value then drives
     * reloads and the isAppPage host check.
     */
    private String rawUrl;
    /** Whether the page now showing is on the site of rawUrl: only such a page may use the "Android" bridge. */
    private volatile boolean isAppPage = true;
    //微信支付AppId
    public static final String WE_CHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Registered in onCreate for two actions and unregistered in onDestroy.
     */
    private WeChatPayCallbackReceiver weChatPayCallbackReceiver;
    private IWXAPI     iwxapi;
    /**
     * Set by openFeedback; a non-empty value makes a successful feedback result reload the
     * WebView.
     */
    private String feedbackUrl;

    /**
     * Order data that mGsonTool parses from page JSON. sendOrderInfoToWeChat copies the first
     * seven fields into a PayReq, and saveTradeId keeps trade_no, total_amount and vipname for the
     * post-payment steps.
     */
    private static class WeChatPayRequestParams extends BaseEntity {
        private String appid;
        private String partnerid;
        private String prepayid;
        private String packageValue;
        private String noncestr;
        private String timestamp;
        private String sign;

        private String total_amount;
        private String trade_no;

        private String vipname;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init must run before addListener because addListener uses the WebView that init finds;
        // the WeChat API and the pay receiver are set up after the first load has been started.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_web_page);
        AndroidBug5497Workaround.assistActivity(this);
        init();
        addListener();
        iwxapi = WXAPIFactory.createWXAPI(this, WE_CHAT_APP_ID);
        registerWeChatPayCallBackReceiver();
    }

    private void registerWeChatPayCallBackReceiver() {
        // Both actions share one receiver. The second action carries no pay result here; it can
        // only trigger the "key" equals 52 check inside the receiver.
        weChatPayCallbackReceiver = new WeChatPayCallbackReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_WE_CHAT_PAY_CALL_BACK);
        filter.addAction("com.rensania.action.activity");
        registerReceiver(weChatPayCallbackReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connectivity receiver exists only in feedback mode, so it is unregistered only when
        // it was created.
        if (mMsgReceive != null) {
            unregisterReceiver(mMsgReceive);
        }
        if (weChatPayCallbackReceiver != null) {
            unregisterReceiver(weChatPayCallbackReceiver);
        }
    }

    private void init() {
        loadingUrl = getIntent().getStringExtra("url");
        // finish() does not return from this method, so setup goes on after it; the null check
        // inside finish covers the WebView not having been found yet.
        if (loadingUrl == null) {
            finish();
        }

        // The feedback page is recognised only by an exact match on the full URL. It registers the
        // connectivity receiver and turns the empty-state overlay into a "network gone" view whose
        // refresh button is routed to onClick.
        if ("https://www.speedapp.example/index.php?m=suggestions&c=an&a=feedback".equals(loadingUrl)) {//用于加载反馈页面，
            isSuggestions = true;
            registerReceiver();
            llEmpty = findViewById(R.id.ll_empty);
            llEmpty.setBackgroundColor(getResources().getColor(R.color.appbackgroundcolor));
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) llEmpty.getLayoutParams();
            // A zero bottom margin lets the overlay reach the bottom edge of its parent frame.
            layoutParams.bottomMargin = 0;
            llEmpty.setLayoutParams(layoutParams);
            ((TextView) findViewById(R.id.tv_description_empty)).setText("页面走丢了，刷新重试下");
            ((TextView) findViewById(R.id.tv_description_empty)).setTextColor(getResources().getColor(R.color.white));
            ((TextView) findViewById(R.id.tv_comfirm_empty)).setText("刷新");
            ((TextView) findViewById(R.id.tv_comfirm_empty)).setTextColor(getResources().getColor(R.color.main_text));
            findViewById(R.id.tv_comfirm_empty).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.iv_empty)).setImageResource(R.mipmap.ic_network_gone);
            findViewById(R.id.tv_comfirm_empty).setOnClickListener(this);
        }
        // Saved before loadingUrl gets the extra params, so later code can decorate rawUrl again
        // when it rebuilds the start URL.
        rawUrl = loadingUrl;
        LogUtis.e("init", loadingUrl + "--------");

        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(mTitle);
        loadWebView = findViewById(R.id.load_web_page_webView);

        WebSettings webSet = loadWebView.getSettings();
        webSet.setSupportZoom(true);//设置是否支持缩放功能
        // In compatibility mode, plain-http images on an https page are still shown, but
        // plain-http scripts are not loaded.
        webSet.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);//https页面里的http图片照常显示，http脚本不加载
        webSet.setJavaScriptEnabled(true);//设置支持javascript
        webSet.setAllowFileAccess(true);//设置可以访问文件

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSet.setAllowFileAccessFromFileURLs(true);
        }

        webSet.setCacheMode(WebSettings.LOAD_NO_CACHE);//设置webview加载是否使用离线缓存
        // MyWebChromeClient unblocks network images once progress reaches 100, so images load only
        // after the page itself.
        webSet.setBlockNetworkImage(true);//设置是否加载网络图片,true为不加载，false为加载
        webSet.setBuiltInZoomControls(true);//设置是否显示缩放按钮，默认false不显示
        webSet.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);//设置布局算法
        webSet.setUseWideViewPort(true);//设置时候使用广角模式。
        webSet.setDefaultTextEncodingName("UTF-8");//设置网页编码
        webSet.setLoadWithOverviewMode(true);

        webSet.setDomStorageEnabled(true);//启用DOM存储

        // The activity itself is the bridge, so every @JavascriptInterface method here can be
        // called by any page the WebView shows; the methods that check isAppPage do nothing on
        // other hosts.
        loadWebView.addJavascriptInterface(this, "Android");
        // Software rendering stays on until the page calls useHardwareType.
        loadWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        findViewById(R.id.iv_back).setOnClickListener(this);

        // onReceivedError and handleBack rebuild this same string and compare it with the WebView
        // URL, so those checks match only if getExtraParams gives the same result for the same
        // input.
        loadingUrl = AppUtils.getExtraParams(this, rawUrl);

        loadWebView.loadUrl(loadingUrl);
    }

    private void addListener() {
        loadWebView.setWebChromeClient(new MyWebChromeClient());

        // shouldOverrideUrlLoading decides in order: the WeChat wap-pay scheme goes to the system,
        // tenpay URLs reload with a Referer, other http(s) URLs are offered to the Alipay
        // interceptor, and any other scheme is swallowed.
        loadWebView.setWebViewClient(new WebViewClient() {


            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时不继续加载
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Handed to the system as ACTION_VIEW so that the app registered for this scheme
                // handles the payment.
                if (url.startsWith("weixin://wap/pay?")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                if (url.contains("wx.tenpay")) {
                    String refer = "";
                    // The Referer is picked by which of two hosts rawUrl contains. If it contains
                    // neither, the header is sent with an empty value.
                    if (rawUrl.contains("bigplayers.com")) {
                        refer = "http://www.bigplayers.com";
                    }
                    if (rawUrl.contains("m.haishagame.com")) {
                        refer = "http://m.haishagame.com";
                    }
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Referer", refer);
                    view.loadUrl(url, extraHeaders);
                    return true;
                }

                // The "https" test never adds a case, because any https URL already starts with
                // "http".
                if (url.startsWith("http") || url.startsWith("https")) {
                    // payInterceptorWithUrl returns true when it takes the URL over as an Alipay
                    // payment; the callback then posts to the UI thread before it touches the
                    // WebView or any view.
                    final PayTask task = new PayTask(LoadWebPageInnerActivity.this);
                    boolean
                            isIntercepted =
                            task.payInterceptorWithUrl(url, true, new H5PayCallback() {
                                @Override
                                public void onPayResult(final H5PayResultModel result) {
                                    final String url = result.getReturnUrl();
                                    final String resultCode = result.getResultCode();

                                    // The return URL is loaded only when the SDK gives one; the
                                    // result code is handled either way.
                                    if (!TextUtils.isEmpty(url)) {
                                        LoadWebPageInnerActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                view.loadUrl(url);
                                            }
                                        });
                                    }


                                    // 判断resultCode 是否为 9000则代表支付成功
                                    LoadWebPageInnerActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On success, the order callback, the VIP-time refresh
                                            // and the stat event all run. On any other code,
                                            // handler reloads the start page and a failure toast
                                            // is shown.
                                            if (TextUtils.equals(resultCode, "9000")) {
                                                //支付成功
                                                requestFeedback();
                                                toast("支付成功");
                                                refreshVipTime();
                                                statPay();
                                            } else {
                                                handler.sendEmptyMessage(GET_VIPTIME);
                                                //支付失败
                                                toast("支付失败");

                                            }
                                        }
                                    });
                                }
                            });
                    LogUtis.e("shouldOverrideUrlLoading", "" + isIntercepted);
                    // Returning false lets the WebView load the URL itself; returning true means
                    // Alipay has taken it.
                    if (!isIntercepted) {
                        LogUtis.e("isIntercepted",
                                "===============");
                        return false;
                    } else {
                        return true;
                    }
                }
                // Any scheme that is not http, weixin or tenpay is consumed without loading
                // anything.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Logs the previous URL, because loadingUrl is replaced only on the next line.
                LogUtis.e("onPageStarted", loadingUrl);

                loadingUrl = url;
                isAppPage = TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(rawUrl).getHost());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtis.e("onPageFinished", loadingUrl);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                LogUtis.e("onReceivedError", errorCode + "");
                // A page reached from the start page goes back to the start page; the start page
                // itself failing is not loaded again.
                String startUrl = AppUtils.getExtraParams(LoadWebPageInnerActivity.this, rawUrl);
                // A DNS failure, or a failure of the start page itself, leaves a blank page, which
                // the refresh button in onClick knows how to reload. Any other failed page sends
                // the user back to the start URL, so an error on the start page cannot cause a
                // reload loop.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || startUrl.equals(failingUrl)) {
                    loadWebView.loadUrl("about:blank");
                    return;
                }
                loadingUrl = startUrl;
                view.loadUrl(loadingUrl);
            }

        });

    }

    private void handleBack() {
        // The page's jsusercall() runs first. The decision waits 200 ms on a Timer thread and then
        // returns to the UI thread, where WebView calls are allowed.
        loadWebView.loadUrl("javascript:jsusercall()");
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // History back is used only when history exists, pageType is not "1" or
                        // "2", rawUrl is not on either of two game hosts, the privacy or protocol
                        // page is not showing, and the feedback start page is not showing; in
                        // every other case the activity finishes.
                        if (loadWebView.canGoBack()
                                && !"1".equals(pageType)
                                && !"2".equals(pageType)
                                && !rawUrl.contains("bigplayers.com")
                                && !rawUrl.contains("haishagame.com")
                                && !loadingUrl.contains("https://www.speedapp.example/moblie/app/privacy.html")
                                && !loadingUrl.contains("https://www.speedapp.example/moblie/app/protocol.html")
                                && !(isSuggestions && (loadWebView.getUrl().equals(AppUtils.getExtraParams(LoadWebPageInnerActivity.this, rawUrl))))//客服中心回退至主页时直接finish
                                ) {

                            // A blank page means load recovery has run, so back closes the
                            // activity instead of stepping into the history behind it.
                            if (loadWebView.canGoBack() && !loadWebView.getUrl().equals("about:blank")) {
                                // In feedback mode, pages that AppUtils.isTargetPage matches with
                                // "a" and "sugg" go back to the feedback start page rather than
                                // one step back in history.
                                if (isSuggestions && AppUtils.isTargetPage(loadWebView.getUrl(), "a", "sugg")) {
                                    loadWebView.loadUrl(AppUtils.getExtraParams(LoadWebPageInnerActivity.this, rawUrl));
                                } else {
                                    loadWebView.goBack();
                                }
                            } else {
                                finish();
                            }
                        } else {
                            finish();
                        }
                    }
                });
            }
        }, 200);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                handleBack();
                break;
            case R.id.tv_comfirm_empty:
                // Refresh works only while a network is connected; if not, the overlay stays. A
                // blank page is reloaded from the start URL, because reload() would only reload
                // the blank page.
                if (AppUtils.isNetworkConnected(this)) {
                    llEmpty.setVisibility(View.GONE);
                    if ("about:blank".equals(loadWebView.getUrl())) {
                        loadWebView.loadUrl(AppUtils.getExtraParams(this, rawUrl));
                    } else {
                        loadWebView.reload();
                    }

                }
                break;
        }
    }

    private void refreshVipTime() {
        LogUtis.e("refreshVipTime",
                "=========15========" + AppUtils.getUserId(LoadWebPageInnerActivity.this));
        // Body is {"userid": id}, passed through ProxyCreator's encOrDecPostData with true and
        // posted as the "info" field. The reply comes back to onResponseObject under GET_VIPTIME.
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("userid", AppUtils.getUserId(LoadWebPageInnerActivity.this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        LogUtis.e("GET_LIST", sPost);
        requestUtil.postRequest("https://api.speedapp.example/index.php?m=api&c=user&a=conviptime", params, String.class, GET_VIPTIME);
    }

    /**
     * VIP name from saveTradeId. While it is empty, statPay records nothing.
     */
    private String vipSet = "";

    private void statPay() {
        if (TextUtils.isEmpty(vipSet)) {
            return;
        }

        // Records one "recharge" event whose "recharge_type" is the saved VIP name.
        HashMap<String, Object> statMap = new HashMap<>();
        statMap.put("recharge_type", vipSet);
        StatUtils.addEvent(this, "recharge", statMap);
    }

    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {

        switch (requestId) {
            case GET_VIPTIME:
                LogUtis.e("GET_VIPTIME", (String) beanData);
                // The request asked for String.class, so a successful reply is the raw JSON text.
                // It is parsed into UserData, and both remaining-time values are stored through
                // AppUtils.
                if (isRequestOk && beanData != null) {
                    UserData data = mGsonTool.parseResultJson((String) beanData, UserData.class);
                    if (data != null) {
                        AppUtils.refreshVipTime(this, data.getRemain(), data.getTotalRemain());
                    }
                }
                break;
        }

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Resetting here lets a new reward video start after the user returns from
        // RewardVideoActivity.
        isToReward = true;
        // Pages that report type "1" are reloaded from the start URL on every resume, and the VIP
        // time is fetched again each time.
        if ("1".equals(pageType)) {
            loadWebView.loadUrl(AppUtils.getExtraParams(this, rawUrl));
        }
        loadWebView.onResume();
        //获取用户信息接口
        refreshVipTime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused only when it is visible; onProgressChanged keeps it hidden until
        // loading is done.
        if (loadWebView.getVisibility()==View.VISIBLE){
            loadWebView.onPause();
        }
    }


    @Override
    public void finish() {
        // Detaching, stopping and destroying the WebView here frees it as soon as the activity
        // closes. The null check covers finish() being called from init before the view has been
        // found.
        if (loadWebView != null) {
            ViewGroup viewGroup = (ViewGroup) loadWebView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(loadWebView);
            }
            loadWebView.removeAllViews();
            loadWebView.stopLoading();
            loadWebView.freeMemory();
            loadWebView.destroy();
        }
        super.finish();
    }

    /**
     * 处理视频任务、反馈页面等返回的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Share results are forwarded to the Umeng SDK first, so that ShareAction can deliver its
        // callback.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VEDIO_TASK && resultCode == RESULT_OK) {
            loadWebView.loadUrl("javascript:jsvideocall()");
        } else if (requestCode == REQUEST_FEEDBACK
                && resultCode == RESULT_OK) {
            // Only a URL recorded by openFeedback causes a reload; an empty one leaves the page as
            // it is.
            if (!TextUtils.isEmpty(feedbackUrl)) {
                loadWebView.reload();
            }

        }
    }

    /**
     * Created on the UI thread, so bridge methods can send it messages from the JavaScript thread,
     * and the start-page reload still runs where WebView calls are allowed; message content is
     * ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            loadWebView.loadUrl(AppUtils.getExtraParams(LoadWebPageInnerActivity.this, rawUrl));
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through the same page callback and 200 ms delay as the back icon, and
        // the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 分享 描述
     */
    private void share(Activity context, final ShareDate shareData) {
        // A null here means the share JSON failed to parse, and the share is dropped.
        if (shareData == null) {
            return;
        }
        // "qq" needs the QQ app and every other type needs WeChat; if the app is missing, a tips
        // dialog is shown and nothing is shared.
        if (shareData.getType().equals("qq")) {
            if (!AppUtils.isInstall("com.tencent.mobileqq")) {
                DiologManager.getInstance().showTips(this, 11);
                return;
            }
        } else {
            if (!AppUtils.isInstall("com.tencent.mm")) {
                DiologManager.getInstance().showTips(this, 12);
                return;
            }
        }
        UMImage thumb = new UMImage(context, shareData.getShareImg());
        UMWeb
                umWeb =
                new UMWeb(shareData.getHost());
        umWeb.setThumb(thumb);
        umWeb.setTitle(shareData.getTitle());
        umWeb.setDescription(shareData.getDescription());
        // "qq" goes to QQ, "pyq" to WeChat moments, and any other type to a WeChat chat.
        new ShareAction(context)
                .withText("极速加速器")
                .setPlatform(shareData.getType().equals("qq") ? SHARE_MEDIA.QQ :
                        shareData.getType().equals("pyq") ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN)
                .withMedia(umWeb)
                .setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        // Only a completed share notifies the page, through jsshareqqcall() or
                        // jssharewxcall(); an error or a cancel sends nothing.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (shareData.getType().equals("qq")) {
                                    loadWebView.loadUrl("javascript:jsshareqqcall()");
                                } else {
                                    loadWebView.loadUrl("javascript:jssharewxcall()");
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                    }
                })
                .share();
    }

    /**
     * 由html页面调起，观看广告，获得加速时长
     */
    @JavascriptInterface
    public synchronized void toDoTask() {
        // synchronized so that two quick script calls cannot both find isToReward true and start
        // two videos.
        if (!isAppPage) {
            return;
        }
        if (isToReward) {
            isToReward = false;
            Intent intent = new Intent(this, RewardVideoActivity.class);
            startActivityForResult(intent, REQUEST_VEDIO_TASK);
        }
    }

    @JavascriptInterface
    public void getPageType(String pageType) {
        if (!isAppPage) {
            return;
        }
        // Stored for handleBack and onResume; script can change it at any time.
        this.pageType = pageType;
        LogUtis.e("getPageType", pageType + "==============");
    }

    @JavascriptInterface
    public void toRecharge(String url) {
        if (!isAppPage) {
            return;
        }
        // A non-empty URL becomes the new start URL, and the isAppPage host check follows it too.
        // handler then loads it, or reloads the current start URL if none was given.
        if (!TextUtils.isEmpty(url)) {
            rawUrl = url;
        }
        handler.sendEmptyMessage(GET_VIPTIME);
    }

    @JavascriptInterface
    public void toShare(String data) {
        if (!isAppPage) {
            return;
        }
        LogUtis.e("toShare", data);
        // Parse failure gives null, which share ignores.
        final ShareDate shareData = mGsonTool.parseResultJson(data, ShareDate.class);
        share(LoadWebPageInnerActivity.this, shareData);
    }

    @JavascriptInterface
    public void refreshVipTime1(String data) {
    }

    @JavascriptInterface
    public void refreshVipTime2(String uData) {
        if (!isAppPage) {
            return;
        }
        LogUtis.e("refreshVipTime2", uData);
        // Remaining-time values come straight from the page. When isRefresh is set, the start page
        // is also reloaded through handler.
        UserData data = mGsonTool.parseResultJson(uData, UserData.class);
        if (data == null) {
            return;
        }
        AppUtils.refreshVipTime(this, data.getRemain(), data.getTotalRemain());
        if (data.isRefresh()) {
            handler.sendEmptyMessage(GET_VIPTIME);
        }
    }

    @JavascriptInterface
    public void registerCallback(String data) {
        // Only logs, so it needs no isAppPage check.
        LogUtis.e("registerCallback", data + "=====");
    }

    @JavascriptInterface
    public void logc(String data) {
        LogUtis.e("logc", data);
        LogUtis.e("registerCallback", data + "=====");
    }

    @JavascriptInterface
    public void login() {
        if (!isAppPage) {
            return;
        }
        AppUtils.toLogin(this);
    }

    @JavascriptInterface
    public void toDetail(String gameId) {
        if (!isAppPage) {
            return;
        }
        Intent intent = new Intent(this, GameDetailActivity.class);
        // The id must be plain decimal text that fits in a long for GameDetailActivity to receive
        // it.
        intent.putExtra("tag_game_id", Long.parseLong(gameId));
        startActivity(intent);
    }

    @JavascriptInterface
    public void toBrowser(String data) {
        if (!isAppPage) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(data));
        startActivity(intent);
    }

    @JavascriptInterface
    public void openFeedback(String data) {
        if (!isAppPage) {
            return;
        }
        LogUtis.e("openFeedback", data);
        Intent intent = new Intent(this, FeedbackActivity.class);
        // JSON holding "act_type" gives an act_url to reload later, and the raw JSON is passed on
        // as "feedback_up_data". Any other text is itself stored as the reload URL. If parsing
        // fails, feedbackUrl is left unchanged.
        if (!TextUtils.isEmpty(data) && data.contains("act_type")) {
            ActFeedBackData actData = mGsonTool.parseResultJson(data, ActFeedBackData.class);
            if (actData != null) {
                feedbackUrl = actData.getAct_url();
                intent.putExtra("feedback_up_data", data);
            }
        } else {
            feedbackUrl = data;
        }
        startActivityForResult(intent, REQUEST_FEEDBACK);
    }

    @JavascriptInterface
    public void loginInvalid() {
        if (!isAppPage) {
            return;
        }
        // Bridge calls arrive off the UI thread, so clearing user data, showing the toast and
        // finishing are posted. The toast uses the application context because the activity is
        // closing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.clearUserdata(LoadWebPageInnerActivity.this);
                AppUtils.toast(x.app(), "登录失效，请重新登录");
                finish();
            }
        });
    }

    @JavascriptInterface
    public void useHardwareType() {
        if (!isAppPage) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Switches off the software layer set in init, only when the page asks for it.
                loadWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        });
    }

    /**
     * Set by saveTradeId and sent by requestFeedback; each new order overwrites the previous
     * values.
     */
    private String mTradeId;
    private String mAmount;//最终支付金额

    @JavascriptInterface
    public void saveTradeId(String detail) {
        if (!isAppPage) {
            return;
        }
        // Keeps trade number, amount and VIP name so that the payment callback and stat event can
        // use them after the pay flow returns.
        WeChatPayRequestParams
                params =
                mGsonTool.parseResultJson(detail, WeChatPayRequestParams.class);
        mTradeId =
                params.trade_no;
        mAmount =
                params.total_amount;
        vipSet = ((WeChatPayRequestParams) params).vipname;
    }

    @JavascriptInterface
    public void updateVersion(String data) {
        if (!isAppPage) {
            return;
        }
        LogUtis.e("updateVersion", data);
        final AppCheckData checkData = mGsonTool.parseResultJson(data, AppCheckData.class);
        // Example: a version code of "120" against an installed 118 stores the update data and
        // shows the dialog; an equal or lower code, an empty one or the text "null" does nothing.
        if (checkData != null && !TextUtils.isEmpty(checkData.getVersioncode()) && !"null".equals(checkData.getVersioncode())
                && AppUtils.isNumericOnly(checkData.getVersioncode())) {
            int versionCode = Integer.parseInt(checkData.getVersioncode());
            int currentVersionCode = AppUtils.getAppVersionCode(this);
            if (versionCode > currentVersionCode) {
                AppUtils.saveUpdateData(this, checkData);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shown on the UI thread because bridge calls come from another thread.
                        DiologManager.getInstance().showUpdate(LoadWebPageInnerActivity.this, checkData.getContent(), false);
                    }
                });

            }
        }
    }

    @JavascriptInterface
    public void openQQ(String data) {
        if (!isAppPage) {
            return;
        }
        if (AppUtils.isInstall("com.tencent.mobileqq")) {
            OpenQQData qqData = mGsonTool.parseResultJson(data, OpenQQData.class);
            // Type 1 opens a chat with the number; any other type joins the group with that
            // number.
            if (qqData.getType() == 1) {
                AppUtils.toQQ(this, qqData.getNum());
            } else {
                AppUtils.joinQQGroup(this, qqData.getNum());
            }
        } else {
            DiologManager.getInstance().showTips(this, 11);
        }
    }

    /**
     * 获取到微信支付接口传回的订单信息，并调起微信支付
     */
    @JavascriptInterface
    public void sendOrderInfoToWeChat(String data) {
        if (!isAppPage) {
            return;
        }
        if (!AppUtils.isInstall("com.tencent.mm")) {
            toast("未安装微信，无法进行微信支付");
            return;
        }
        WeChatPayRequestParams
                params =
                mGsonTool.parseResultJson(data, WeChatPayRequestParams.class);
        // Each signed field is copied as the page sent it. The outcome arrives later as the
        // ACTION_WE_CHAT_PAY_CALL_BACK broadcast, which WeChatPayCallbackReceiver handles.
        PayReq request = new PayReq();
        request.appId = params.appid;
        request.partnerId = params.partnerid;
        request.prepayId = params.prepayid;
        request.packageValue = params.packageValue;
        request.nonceStr = params.noncestr;
        request.timeStamp = params.timestamp;
        request.sign = params.sign;
        iwxapi.sendReq(request);

    }

    private void requestFeedback() {
        // Runs on a new thread because Android rejects network I/O on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The saved trade number and amount are sent as query parameters; the response
                    // is read only to make the GET complete, and any error is printed and ignored.
                    URL url = new URL("https://www.speedapp.example/api.php?op=alipay&action=return2&out_trade_no=" + mTradeId + "&total_amount=" + mAmount);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10 * 1000);
                    // 发出请求
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Example: progress 60 hides the WebView and 100 shows it, so a half-loaded page is
            // never visible; network images are unblocked only at 100.
            loadWebView.setVisibility(newProgress == 100 ? View.VISIBLE : View.GONE);
            if (100 == newProgress) {
                loadWebView.getSettings().setBlockNetworkImage(false);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The page title is used only when no title was set, and it is kept to one ellipsized
            // line.
            if (TextUtils.isEmpty(mTitle)) {
                tvTitle.setText(title);
                tvTitle.setMaxLines(1);
                tvTitle.setEllipsize(TextUtils.TruncateAt.END);
            }
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
        }
    }

    private void registerReceiver() {
        mMsgReceive = new ReceiveMessageHandler();
        IntentFilter mFilter = new IntentFilter();
        // Watches connectivity changes so that losing the network shows the refresh overlay.
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mMsgReceive, mFilter);
    }

    private class ReceiveMessageHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtis.e("ReceiveMessageHandler", intent.getIntExtra("key", 0) + "===============" + intent.getAction());
            // Only a lost connection shows the overlay; regaining it does not hide it, so the user
            // has to tap refresh.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                    && !AppUtils.isNetworkConnected(context)) {
                llEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    private class WeChatPayCallbackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtis.e("onReceive","----1-------"+intent.getAction());
            // A pay callback runs the same steps as an Alipay success, except for the toast.
            if (intent != null && TextUtils.equals(ACTION_WE_CHAT_PAY_CALL_BACK, intent.getAction())) {
                //微信支付回调
                requestFeedback();
                refreshVipTime();
                statPay();
            }
            // This check runs for either registered action: an int extra "key" of 52 reloads the
            // start page through handler.
            if(intent.getIntExtra("key",0)==52){
                handler.sendEmptyMessage(GET_VIPTIME);
            }
        }
    }

}
