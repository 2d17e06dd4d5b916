/*
 * Runs the app's main screen: three tabs (library, accelerate, mine) sit in a pager that cannot be
 * swiped, and the bottom bar switches between them. At launch it uploads cached click stats. The
 * first resume after launch runs a chain: privacy dialog or upgrade check, then the notice
 * request, with every network reply routed back through onResponseObject by request id. A receiver
 * registered only for this activity's lifetime takes in-app messages and connectivity changes,
 * refreshing fragments or continuing the chain. curShowIndex, isFirstRun and isOpenNoNet are the
 * state these paths share.
 */
package com.rensania.accelerator.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valmeza.mno.bean.MNOResult;
import com.google.gson.reflect.TypeToken;
import com.rensania.accelerator.R;
import com.rensania.accelerator.adapter.MainViewPagerAdapter;
import com.rensania.accelerator.bean.AppCheckData;
import com.rensania.accelerator.bean.CouponTipData;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.bean.NoticeData;
import com.rensania.accelerator.bean.StatsClickData;
import com.rensania.accelerator.bean.UserData;
import com.rensania.accelerator.dialog.DiologManager;
import com.rensania.accelerator.fragment.AccelerateGameFragment;
import com.rensania.accelerator.fragment.HomeLibraryFragment;
import com.rensania.accelerator.fragment.MineFragment;
import com.rensania.accelerator.util.ActivityManager;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.DbUtils;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.MsgUtis;
import com.rensania.accelerator.util.PreferenceUtil;
import com.rensania.accelerator.util.mno.MNOUtils;
import com.rensania.accelerator.views.CustomViewPager;
import com.rensania.jni.ProxyCreator;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.RequestCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

/**
 * mGsonTool, requestUtil, toast and onInstallCallback used below are not declared here, so they
 * come from the superclass chain.
 */
public class MainActivity extends BaseWithAccDiologActivity implements View.OnClickListener {
    /**
     * The tab constants are both pager positions and indexes into the three bottom-bar arrays, so
     * they must match the order fragments are added in initView.
     */
    public static final int ACCELERATE_INDEX = 1;
    public static final int HOME_MAIN_PAGE_INDEX = 0;
    private static final int MINE_INDEX = 2;
    /**
     * Used as the loop bound when the bar views are looked up and as the pager's offscreen limit,
     * which keeps all three pages alive.
     */
    private static final int BOTTOM_TAB_SIZE = 3;
    private AccelerateGameFragment accelerateGameFm;
    private HomeLibraryFragment homeLibraryFragment;

    private MineFragment mineFm;
    private static final String CURRENT_SHOW_INDEX = "current_show_index";

    private static final String HOME_MAIN_PAGE_FRAGMENT_TAG = "home_main_page_tag";
    private static final String HOME_ACCELERATE_FRAGMENT_TAG = "accelerate_fragment_tag";
    private static final String HOME_MAIN_LIBRARY_TAG = "home_main_library_tag";
    private static final String MINE_FRAGMENT_TAG = "mine_tag";

    /**
     * Stays null when onCreate finishes early, which is why onDestroy checks it before
     * unregistering.
     */
    private ReceiveMessageHandler mMsgReceive;

    private CustomViewPager viewPager;

    /**
     * Request ids handed to requestUtil; onResponseObject switches on them to know which reply it
     * is handling.
     */
    private static final int UPDATE_APK = 0;
    private static final int GET_AD = 3;
    private static final int STATS_CLICK = 4;
    private static final int HEARTBEAT = 5;
    private static final int VIPINFO = 6;

    private static final int DROPREASON = 10007;

    /**
     * Selected tab, written by setNavigationBarSelected and saved and restored through the
     * instance-state bundle.
     */
    private int curShowIndex;
    private FragmentManager fragmentManager;
    private TextView[] bottomBarTextViews;
    private LinearLayout[] bottomBarLayouts;
    private RadioButton[] bottomBarRadioButtons;
    /**
     * Starts at 0, so the first back press is always more than the interval after it and shows the
     * hint.
     */
    private long mExitClickTime;
    private static final int EXIT_BACK_PRESS_INTERVAL_TIME = 2000;
    /**
     * Sent as firstrun 1 until a notice request succeeds, then 0 for the rest of this activity's
     * life.
     */
    private boolean isFirstRun = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A second copy started on top of an existing task closes itself before any layout,
        // receiver or fragment is set up.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        registerReceiver();
        fragmentManager = getSupportFragmentManager();
        // Runs before the views exist because it only reads preferences and posts; its reply
        // clears the cache in onResponseObject.
        updateClickStats();
        initView();
        addListener();
    }

    /**
     * Asks for storage access; a refusal only shows a toast warning that installation may fail,
     * and nothing else in the flow waits on the result.
     */
    private void requestPermission() {
        PermissionX.init(this)
                .permissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                        if (!allGranted) {
                            toast("安装将可能失败");
                        }
                    }
                });
    }

    /**
     * Reads the cached click list under sp_stats_click, rebuilds each entry with type, tid, userid
     * and addtime, and passes the array through encOrDecPostData with true before posting it as
     * info. An empty preference, or a list that parses to null or nothing, sends no request.
     */
    private void updateClickStats() {
        String clickDatas = PreferenceUtil.getString(this, "sp_stats_click");
        if (!TextUtils.isEmpty(clickDatas)) {
            List<StatsClickData> datas = mGsonTool.parseResultJsonArray(clickDatas, new TypeToken<List<StatsClickData>>() {
            }.getType());
            if (datas != null && datas.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < datas.size(); i++) {
                    StatsClickData data = datas.get(i);
                    JSONObject jObj = new JSONObject();
                    try {
                        jObj.put("type", data.getType());
                        jObj.put("tid", data.getTid());
                        jObj.put("userid", data.getUserid());
                        jObj.put("addtime", data.getAddtime());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Appended even when a put threw, so an entry can go out with only the fields
                    // set before the failure.
                    jsonArray.put(jObj);
                }
                String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jsonArray.toString(), true);
                LogUtis.e("STATS_CLICK", jsonArray.toString());
                Map<String, Object> params = new HashMap<>();
                params.put("info", sPost);
                requestUtil.postRequest("https://api.accelerator.example/index.php?m=api&c=tjan&a=pageclick", params, String.class, STATS_CLICK);
            }
        }
    }

    /**
     * Clears the flag onResume reads through shouldShowAd, so later resumes skip the chain. It
     * sends the last saved notice id and the firstrun state. The reply lands in the GET_AD case.
     */
    private void getAd() {
        AppUtils.setShouldShowAd(this, false);
        requestPermission();
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("firstrun", isFirstRun ? 1 : 0);
            jObj.put("id", AppUtils.getAd(this));
            jObj.put("notice_ver", 3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        LogUtis.e("getAd", sPost);
        requestUtil.postRequest("https://api.accelerator.example/index.php?m=api&c=common&a=notice", params, String.class, GET_AD);
    }

    /**
     * True when the last upgrade request was sent while offline; the connectivity branch of the
     * receiver uses it to retry.
     */
    private boolean isOpenNoNet = false;

    /**
     * Start of the upgrade-then-notice chain: the UPDATE_APK reply either shows the update dialog
     * or calls getAd.
     */
    private void getVersion() {
        isOpenNoNet = !AppUtils.isNetworkConnected(x.app());
        requestUtil.getRequest("https://api.accelerator.example/index.php?m=api&c=common&a=upgrade", String.class, UPDATE_APK);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtis.e("onResume", "=============================");
        // Refreshes installed-app data before the isInstall checks below rely on it.
        AppUtils.updateInstallAppInfos();
        // While the flag is set, an unaccepted privacy policy shows its dialog and the chain
        // resumes only through MSG_PRIVACY_DISMISS; otherwise the upgrade check starts right away.
        if (AppUtils.shouldShowAd(this)) {
            if (!PreferenceUtil.getBoolean(this, "is_show_privacy", false)) {
                DiologManager.getInstance().showPrivacy(this);
            } else {
                getVersion();
            }

            // Opens the accelerate tab when a logged-in user has at least one stored game that is
            // installed, downloaded, or online and booked under their user id. Example: one game,
            // not installed or downloaded, online with bookUid equal to the user id, gives myGames
            // size 1, so tab 1 opens.
            if (AppUtils.isLogin(this)) {
                List<GameData> list = DbUtils.getInstance().findAllGame();
                List<GameData> myGames = new ArrayList<>();
                if (list != null && list.size() > 0) {
                    for (GameData gameData : list) {
                        if (AppUtils.isInstall(gameData.getPackname()) || ((AppUtils.isLogin(x.app()) && gameData.isOnline() && AppUtils.getUserId(x.app()).equals(gameData.getBookUid()))
                                || AppUtils.isDownload(gameData.getGameid()))) {
                            myGames.add(gameData);
                        }
                    }
                }
                if (myGames.size() > 0) {
                    setNavigationBarSelected(ACCELERATE_INDEX);
                } else {
                    setNavigationBarSelected(HOME_MAIN_PAGE_INDEX);
                }
            } else {
                setNavigationBarSelected(HOME_MAIN_PAGE_INDEX);
            }
        } else {
            // Without the flag the tab stays as it was, including an index put back by
            // onRestoreInstanceState, which the platform calls before onResume.
            setNavigationBarSelected(curShowIndex);
        }
        // Reloads the visible fragment on each resume; the accelerate tab is not refreshed here.
        if (curShowIndex == MINE_INDEX) {
            if (mineFm != null) {
                mineFm.refreshUI();
            }
        }
        if (curShowIndex == HOME_MAIN_PAGE_INDEX) {
            if (homeLibraryFragment != null) {
                homeLibraryFragment.refresh();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        curShowIndex = savedInstanceState.getInt(CURRENT_SHOW_INDEX);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_SHOW_INDEX, curShowIndex);
    }

    /**
     * The list order fixes which fragment each index constant shows. Swiping is off, so only
     * setNavigationBarSelected moves the pager.
     */
    private void initView() {
        homeLibraryFragment = new HomeLibraryFragment();
        accelerateGameFm = new AccelerateGameFragment();
        mineFm = new MineFragment();
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(homeLibraryFragment);
        fragments.add(accelerateGameFm);
        fragments.add(mineFm);
        viewPager = findViewById(R.id.viewPager);
        MainViewPagerAdapter viewPagerAdapter = new MainViewPagerAdapter(fragmentManager, fragments);
        viewPager.setCanScroll(false);
        viewPager.setOffscreenPageLimit(BOTTOM_TAB_SIZE);
        viewPager.setAdapter(viewPagerAdapter);

        int[] bottomBarTextResIds = {R.id.home_bottom_bar_main_page_tv,
                R.id.home_bottom_bar_info_tv, R.id.home_bottom_bar_mine_tv};
        int[] bottomBarLayoutResIds = {R.id.home_bottom_bar_main_page_layout,
                R.id.home_bottom_bar_info_layout, R.id.home_bottom_bar_mine_layout};
        int[] bottomBarRbResIds = {R.id.home_bottom_bar_main_page_rb,
                R.id.home_bottom_bar_info_rb, R.id.home_bottom_bar_mine_rb};
        bottomBarTextViews = new TextView[bottomBarTextResIds.length];
        bottomBarLayouts = new LinearLayout[bottomBarLayoutResIds.length];
        bottomBarRadioButtons = new RadioButton[bottomBarRbResIds.length];
        // Fills all three arrays at the same index, so element i of each belongs to tab i.
        for (int i = 0; i < BOTTOM_TAB_SIZE; i++) {
            bottomBarTextViews[i] = findViewById(bottomBarTextResIds[i]);
            bottomBarLayouts[i] = findViewById(bottomBarLayoutResIds[i]);
            bottomBarRadioButtons[i] = findViewById(bottomBarRbResIds[i]);
        }
    }

    /**
     * Every bar layout shares this activity as its listener; onClick tells them apart by view id.
     */
    private void addListener() {
        for (LinearLayout bottomBarLayout : bottomBarLayouts) {
            bottomBarLayout.setOnClickListener(this);
        }
    }


    private void hideFragments(FragmentTransaction transaction) {
        if (homeLibraryFragment != null) {
            transaction.hide(homeLibraryFragment);
        }
        if (accelerateGameFm != null) {
            transaction.hide(accelerateGameFm);
        }

        if (mineFm != null) {
            transaction.hide(mineFm);
        }
    }


    /**
     * Logs the index, then delegates with false.
     */
    public void setNavigationBarSelected(int selectIndex) {
        LogUtis.e("setNavigationBarSelected", selectIndex + "");
        setNavigationBarSelected(selectIndex, false);
    }

    public int getIndex() {
        return curShowIndex;
    }

    /**
     * Records the index and repaints the bar before moving the pager without animation. An index
     * outside 0 to 2 still changes curShowIndex and unchecks the whole bar but leaves the pager
     * alone. Example: 5 matches no i, so every label turns gray and every button is unchecked.
     */
    public void setNavigationBarSelected(int selectIndex, boolean isAllowCommitAfterOnSaveInstance) {
        this.curShowIndex = selectIndex;
        changeCheckedState(selectIndex);
        switch (selectIndex) {
            case HOME_MAIN_PAGE_INDEX:
                if (viewPager != null) {
                    viewPager.setCurrentItem(HOME_MAIN_PAGE_INDEX, false);
                }
                break;
            case ACCELERATE_INDEX:
                if (viewPager != null) {
                    viewPager.setCurrentItem(ACCELERATE_INDEX, false);
                }
                break;
            case MINE_INDEX:
                if (viewPager != null) {
                    viewPager.setCurrentItem(MINE_INDEX, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The selected label turns white and the others gray, and only the selected radio button is
     * checked.
     */
    private void changeCheckedState(int selectIndex) {
        for (int i = 0; i < bottomBarTextViews.length; i++) {
            bottomBarTextViews[i].setTextColor(getResources().getColor(i == selectIndex ? R.color.white : R.color.gray_808DA0));
        }
        for (int i = 0; i < bottomBarRadioButtons.length; i++) {
            bottomBarRadioButtons[i].setChecked(i == selectIndex);
        }
    }

    private boolean curFragmentIsHidden(Fragment curFragment) {
        return curFragment == null || curFragment.isHidden();
    }

    /**
     * Tapping the tab already shown does nothing. Switching tabs selects the new one and refreshes
     * its fragment; for the library tab this means adjusting its banner.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_bottom_bar_main_page_layout:
                if (curShowIndex != HOME_MAIN_PAGE_INDEX) {
                    setNavigationBarSelected(HOME_MAIN_PAGE_INDEX);
                    if (homeLibraryFragment != null) {
                        homeLibraryFragment.adjustBanner();
                    }
                }
                break;
            case R.id.home_bottom_bar_info_layout:
                if (curShowIndex != ACCELERATE_INDEX) {
                    setNavigationBarSelected(ACCELERATE_INDEX);
                    if (accelerateGameFm != null) {
                        accelerateGameFm.refreshUI();
                    }
                }
                break;
            case R.id.home_bottom_bar_mine_layout:
                if (curShowIndex != MINE_INDEX) {
                    setNavigationBarSelected(MINE_INDEX);
                    if (mineFm != null) {
                        mineFm.refreshUI();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and home key-downs are consumed by moving the whole task to the background, so the
        // activity is kept rather than finished.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtis.e("onDestroy", "=======================================");
        // Only unregisters when onCreate got far enough to register the receiver.
        if (mMsgReceive != null) {
            unregisterReceiver(mMsgReceive);
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms are needed to finish. Example: a press at 10000 shows the
        // hint and stores 10000. A press at 11500 is 1500 ms later, so the activity finishes; one
        // at 12500 is 2500 ms later and shows the hint again.
        if (System.currentTimeMillis() - mExitClickTime > EXIT_BACK_PRESS_INTERVAL_TIME) {
            toast("再按一次返回键退出");
            mExitClickTime = System.currentTimeMillis();
        } else {
            this.finish();
        }
    }

    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
        switch (requestId) {
            case UPDATE_APK:
                LogUtis.e("UPDATE_APK", beanData + "------" + isRequestOk);
                // Parsed whatever isRequestOk says; a null parse falls through to the notice
                // request so the chain still continues.
                AppCheckData data = mGsonTool.parseResultJson((String) beanData, AppCheckData.class);
                if (data != null) {
                    // An update is offered only for a non-empty, non-"null", digits-only code
                    // greater than the installed one. Example: server 120 against installed 118
                    // saves the data and shows the dialog, and no notice request is made on this
                    // path. Server 118 or abc calls getAd.
                    if ((!TextUtils.isEmpty(data.getVersioncode())) && (!"null".equals(data.getVersioncode()))
                            && AppUtils.isNumericOnly(data.getVersioncode())
                            && Integer.parseInt(data.getVersioncode()) > AppUtils.getAppVersionCode(this)) {
                        AppUtils.saveUpdateData(this, data);
                        requestPermission();
                        DiologManager.getInstance().showUpdate(this, data.getContent(), true);
                    } else {
                        getAd();
                    }
                } else {
                    getAd();
                }
                break;
            case GET_AD:
                LogUtis.e("GET_AD", (String) beanData);
                if (isRequestOk) {
                    // Only a successful reply flips firstrun to 0 and saves the notice id that the
                    // next getAd sends.
                    isFirstRun = false;
                    NoticeData noticeData = mGsonTool.parseResultJson((String) beanData, NoticeData.class);
                    if (noticeData != null) {
                        AppUtils.saveAd(this, noticeData.getId());
                        // Type 1 gets a text dialog and type 2 an image dialog, both built from
                        // the raw reply; any other type shows nothing but still saves the id and
                        // can schedule a repeat.
                        if (noticeData.getType() == 1) {
                            DiologManager.getInstance().showTextNotice(this, (String) beanData);
                        } else if (noticeData.getType() == 2) {
                            DiologManager.getInstance().showImgNotice(this, (String) beanData);
                        }
                        // A positive next_interval schedules another notice request that many
                        // seconds later, e.g. 30 becomes 30000 ms. The multiply is done in long.
                        // The Timer hands getAd to the main thread, and each successful
                        // response can schedule the next one.
                        if (noticeData.getNext_interval() > 0) {
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            getAd();
                                        }
                                    });
                                }
                            }, noticeData.getNext_interval() * 1000L);
                        }
                    }
                }
                break;
            case STATS_CLICK:
                LogUtis.e("STATS_CLICK", (String) beanData);
                if (isRequestOk) {
                    // The cache is emptied only after the server accepts the upload, so a failed
                    // upload is sent again on the next launch.
                    PreferenceUtil.save(this, "sp_stats_click", "");
                }
                break;
            // mobile login result
            case Constants.MOBILE_LOGIN_REQUEST_ID:
                // The login animation stops whether or not the request succeeded.
                DiologManager.getInstance().stopLoginAni();
                if (isRequestOk && beanData != null) {
                    LogUtis.e("GET_MOBILE", "" + beanData);
                    UserData userData = mGsonTool.parseResultJson((String) beanData, UserData.class);
                    // Saves the user, then starts tlogin, whose reply arrives as
                    // TLOGIN_REQUEST_ID. The broadcast carries empty content, which the receiver's
                    // MSG_DIOLOG_USER_DATA case ignores.
                    AppUtils.saveUserdata(this, userData);
                    AppUtils.tlogin(this, requestUtil);
                    MsgUtis.sendMsg2UI(getApplicationContext(), Constants.MSG_DIOLOG_USER_DATA, "");
                }
                break;
            // coupon tip result
            case Constants.TLOGIN_REQUEST_ID:
                LogUtis.e("tlogin", (String) beanData);
                if (isRequestOk) {
                    // Stores the coupon payload and broadcasts content 0, which skips the
                    // receiver's login check for content 1.
                    PreferenceUtil.save(x.app(), "sp_coupon_tip", (String) beanData);
                    MsgUtis.sendMsg2UI(x.app(), Constants.MSG_COUPON_TIP, "0");
                }
                break;
            default:
        }
    }

    /**
     * Called when an install event reaches the activity; only the library or accelerate tab is
     * refreshed, and only when it is the one showing.
     */
    @Override
    protected void onInstallCallback() {
        if (curShowIndex == HOME_MAIN_PAGE_INDEX) {
            if (homeLibraryFragment != null) {
                homeLibraryFragment.refresh();
            }
        }
        if (curShowIndex == ACCELERATE_INDEX) {
            if (accelerateGameFm != null) {
                accelerateGameFm.refreshUI();
            }
        }
    }

    /**
     * Listens for the app's own action plus connectivity changes. Because it is not exported,
     * other apps cannot send to it, while system broadcasts such as CONNECTIVITY_ACTION still
     * arrive.
     */
    private void registerReceiver() {
        mMsgReceive = new ReceiveMessageHandler();
        IntentFilter filter = new IntentFilter("com.rensania.action.activity");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ContextCompat.registerReceiver(this, mMsgReceive, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can touch fragments
     * and dialogs directly.
     */
    private class ReceiveMessageHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtis.e("onReceive", "-------------1------------");
            if (action.equals("com.rensania.action.activity")) {
                // A missing key reads as 0 and is matched against the Constants message ids.
                int key = intent.getIntExtra("key", 0);
                switch (key) {
                    case Constants.MSG_TO_ACC_PAGE:
                        if (accelerateGameFm != null) {
                            accelerateGameFm.refreshUI();
                        }
                        break;
                    // An empty payload is dropped. Otherwise the parsed result goes to the
                    // mobile-login post, whose reply comes back as MOBILE_LOGIN_REQUEST_ID.
                    case Constants.MSG_MNO_RESULT:
                        String msg = intent.getStringExtra("content");
                        if (TextUtils.isEmpty(msg)) {
                            return;
                        }
                        MNOResult result = mGsonTool.parseResultJson(msg, MNOResult.class);

                        Activity activity = ActivityManager.getInstance().getLastActivity();
                        BaseActivity baseActivity;
                        // The login dialog goes on the topmost live activity, or this one when
                        // none is tracked or the last is finishing; the cast expects that activity
                        // to be a BaseActivity.
                        if (activity == null || activity.isFinishing()) {
                            baseActivity = MainActivity.this;
                        } else {
                            baseActivity = (BaseActivity) activity;
                        }
                        DiologManager.getInstance().showLoginDialog(baseActivity, "");
                        MNOUtils.getInstance().postMobileLogin(baseActivity, requestUtil, result);
                        break;
                    case Constants.MSG_PRIVACY_DISMISS:
                        // Closing the privacy dialog continues the startup chain with the upgrade
                        // check.
                        getVersion();
                        break;

                    case Constants.MSG_DOWNLOAD_COUNT_CHANGE:
                        if (accelerateGameFm != null) {
                            accelerateGameFm.refreshUI();
                        }
                        break;
                    case Constants.MSG_COUPON_TIP:
                        String value = intent.getStringExtra("content");
                        // Content 1 shows the tip only to a logged-in user; any other value, such
                        // as 0 from the tlogin reply, skips the check.
                        if ("1".equals(value) && !AppUtils.isLogin(MainActivity.this)) {
                            return;
                        }
                        String couponJson = PreferenceUtil.getString(context, "sp_coupon_tip");
                        if (!TextUtils.isEmpty(couponJson)) {
                            CouponTipData tipData = mGsonTool.parseResultJson(couponJson, CouponTipData.class);
                            // The dialog appears only when the stored payload parses and its
                            // coupon list is non-empty, on the same topmost-activity choice as the
                            // login dialog.
                            if (tipData != null && tipData.getClist() != null && tipData.getClist().size() > 0) {
                                Activity lastActivity = ActivityManager.getInstance().getLastActivity();
                                BaseActivity dialogActivity;
                                if (lastActivity == null || lastActivity.isFinishing()) {
                                    dialogActivity = MainActivity.this;
                                } else {
                                    dialogActivity = (BaseActivity) lastActivity;
                                }
                                DiologManager.getInstance().showCouponTip(dialogActivity, tipData);
                            }
                        }
                        break;
                    case Constants.MSG_DIOLOG_USER_DATA:
                        String noticeMsg = intent.getStringExtra("content");
                        if (!TextUtils.isEmpty(noticeMsg)) {
                            DiologManager.getInstance().showTextOnly(MainActivity.this, noticeMsg);
                        }
                        break;
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Retries only when the last upgrade check ran offline and the startup flag is
                // still set. Example: a launch without network sets isOpenNoNet to true; when the
                // network returns, getVersion runs again and sets it back to false.
                if (isOpenNoNet && AppUtils.isNetworkConnected(x.app())) {
                    if (AppUtils.shouldShowAd(MainActivity.this)) {
                        getVersion();
                    }
                }
            }
        }
    }
}
