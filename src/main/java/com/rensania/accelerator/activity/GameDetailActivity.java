/*
 * Shows the detail page for one game, whose id arrives as an Intent extra, and lets the user
 * reserve or download it. onCreate binds the views and immediately posts a gameinfo request. The
 * response is parsed into gameData, which fills the header, tags, description, update notes,
 * screenshots and action buttons. A later tap on the reserve button posts a book request. Its
 * response updates the reservation count, marks the game as reserved in per-user preferences and
 * saves it locally. Both responses arrive through onResponseObject, keyed by the GET_INFO and BOOK
 * request codes.
 */
package com.rensania.accelerator.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.adapter.GameDetailScreenshotAdapter;
import com.rensania.accelerator.adapter.GameTabAdapter;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.bean.HomeCategoryListData;
import com.rensania.accelerator.dialog.DiologManager;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.DataUtil;
import com.rensania.accelerator.util.DbUtils;
import com.rensania.accelerator.util.GsonTool;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.PreferenceUtil;
import com.rensania.accelerator.views.DownloadButton;
import com.rensania.accelerator.views.FlowLayoutManager;
import com.rensania.accelerator.views.GradationScrollView;
import com.rensania.jni.ProxyCreator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameDetailActivity extends BaseWithAccDiologActivity implements View.OnClickListener {

    /**
     * Request codes passed to postRequest and switched on in onResponseObject, so each response
     * reaches its own handler.
     */
    private final static int GET_INFO = 0;
    private final static int BOOK = 1;

    private Context context;
    public final static String TAG_GAME_ID = "tag_game_id";
    private long gameId;

    private GradationScrollView scrollView;
    private RelativeLayout rlTitle;
    private ImageView ivPic;
    private ImageView ivGame;
    private TextView tvName;
    private TextView tvInfo;
    private TextView tvTip;
    private RecyclerView rvLabel;
    private LinearLayout llReservation;
    private TextView tvReservationTime;
    private TextView tvReservationCount;
    private TextView tvNoContent;
    private TextView tvDescTip;
    private TextView tvDesc;
    private FrameLayout flDesc;
    private FrameLayout flDescMore;
    private TextView tvUpdateTip;
    private TextView tvUpdate;
    private FrameLayout flUpdate;
    private FrameLayout flUpdateMore;
    private TextView tvScreenshotTip;
    private RecyclerView rvScreenshot;
    private TextView tvBottom;
    private View statusBar;
    private DownloadButton btDownload;

    private TextView tvVersion;
    private TextView tvSize;
    private TextView tvTime;
    private LinearLayout llButton;
    private TextView tvReserve;

    /**
     * Counts checkBottomShow calls since the last gameinfo response; onResponseObject resets it to
     * 0 before any section is built.
     */
    private int count;
    private GameData gameData;
    /**
     * Guards against sending a second book request while one is pending; it is cleared in the BOOK
     * response handler whether or not the request succeeded.
     */
    private boolean canClick = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_game_detail);
        // Falls back to 0 when the extra is missing, and that 0 is still sent as the game id.
        gameId = getIntent().getLongExtra(TAG_GAME_ID, 0);
        initWidget();
    }

    private void initWidget() {
        scrollView = findViewById(R.id.scrollView);
        ivPic = findViewById(R.id.ivPic);
        ivGame = findViewById(R.id.ivGame);
        tvName = findViewById(R.id.tvName);
        tvInfo = findViewById(R.id.tvInfo);
        tvTip = findViewById(R.id.tvTip);
        rvLabel = findViewById(R.id.rvLabel);
        llReservation = findViewById(R.id.llReservation);
        tvReservationTime = findViewById(R.id.tvReservationTime);
        tvReservationCount = findViewById(R.id.tvReservationCount);
        tvNoContent = findViewById(R.id.tvNoContent);
        tvDescTip = findViewById(R.id.tvDescTip);
        tvDesc = findViewById(R.id.tvDesc);
        flDesc = findViewById(R.id.flDesc);
        flDescMore = findViewById(R.id.flDescMore);
        tvUpdateTip = findViewById(R.id.tvUpdateTip);
        tvUpdate = findViewById(R.id.tvUpdate);
        flUpdate = findViewById(R.id.flUpdate);
        flUpdateMore = findViewById(R.id.flUpdateMore);
        tvScreenshotTip = findViewById(R.id.tvScreenshotTip);
        rvScreenshot = findViewById(R.id.rvScreenshot);
        tvBottom = findViewById(R.id.tvBottom);
        statusBar = findViewById(R.id.v_stastsbar);
        rlTitle = findViewById(R.id.rlTitle);
        btDownload = findViewById(R.id.btDownload);

        tvVersion = findViewById(R.id.tvVersion);
        tvSize = findViewById(R.id.tvSize);
        tvTime = findViewById(R.id.tvTime);
        llButton = findViewById(R.id.llButton);
        tvReserve = findViewById(R.id.tvReserve);

        findViewById(R.id.iv_back).setOnClickListener(this);
        flDescMore.setOnClickListener(this);
        flUpdateMore.setOnClickListener(this);
        tvReserve.setOnClickListener(this);

        // Keeps the title bar and status bar transparent while the content is at the top (y <= 0)
        // and makes both opaque once it scrolls, so the header image shows through only when
        // unscrolled.
        scrollView.setScrollViewListener(new GradationScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(GradationScrollView gradationScrollView, int x, int y, int oldx, int oldy) {
                if (y <= 0) {
                    rlTitle.setBackgroundColor(Color.parseColor("#00000000"));
                    statusBar.setBackgroundColor(Color.parseColor("#00000000"));
                } else {
                    rlTitle.setBackgroundColor(Color.parseColor("#1A1F26"));
                    statusBar.setBackgroundColor(Color.parseColor("#1A1F26"));
                }
            }
        });
        // Runs after all views are bound, because the response handler writes straight into these
        // fields.
        getGameInfo();
    }

    //游戏详情
    private void getGameInfo() {
        // A put failure is only printed, so the request is still sent with whatever the object
        // holds.
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("gameid", gameId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtis.e("GET_INFO", jObj.toString());
        // The JSON text goes through encOrDecPostData with the flag true, and the result is sent
        // as the single info parameter of the POST.
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        requestUtil.postRequest("https://api.appserver.example/index.php?m=api&c=appant&a=gameinfo", params, String.class, GET_INFO);
    }

    @Override
    public void onResponseObject(Object beanData, int requestType, boolean isSuccess) {
        switch (requestType) {
            case GET_INFO:
                if (isSuccess) {
                    if (beanData == null)
                        return;
                    count = 0;
                    LogUtis.e("GET_INFO","" + beanData);
                    gameData = mGsonTool.parseResultJson((String) beanData, GameData.class);
                    if (gameData == null)
                        return;

                    llButton.setVisibility(View.VISIBLE);
                    //gamedown为空表示预约 ，非空表示下载
                    if (gameData.getState() == 2 && TextUtils.isEmpty(gameData.getGamedown())) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvReserve.getLayoutParams();
                        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        layoutParams.rightMargin = 0;
                        tvReserve.setLayoutParams(layoutParams);
                        tvReserve.setVisibility(View.VISIBLE);

                        if (AppUtils.isLogin(this)) {
                            // Reserved ids are stored as one string per user id, each wrapped in
                            // parentheses. For example, "(12)(45)" contains "(45)", but searching
                            // for id 4 looks for "(4)", so 4 does not falsely match 45.
                            String reservedGames = PreferenceUtil.getString(this, AppUtils.getUserId(this));
                            if (reservedGames.contains("(" + gameData.getGameid() + ")")) {
                                tvReserve.setText("已预约");
                                tvReserve.setEnabled(false);
                            } else {
                                tvReserve.setText("预约");
                                tvReserve.setEnabled(true);
                            }
                        } else {
                            tvReserve.setText("预约");
                            tvReserve.setEnabled(true);
                        }
                    } else {
                        // A state of 2 with a download link shows the reserve button beside the
                        // download button. Any other state shows only the download button.
                        if (gameData.getState() == 2 && !TextUtils.isEmpty(gameData.getGamedown())) {
                            tvReserve.setVisibility(View.VISIBLE);

                            if (AppUtils.isLogin(this)) {
                                String reservedGames = PreferenceUtil.getString(this, AppUtils.getUserId(this));
                                if (reservedGames.contains("(" + gameData.getGameid() + ")")) {
                                    tvReserve.setText("已预约");
                                    tvReserve.setEnabled(false);
                                } else {
                                    tvReserve.setText("预约");
                                    tvReserve.setEnabled(true);
                                }
                            } else {
                                tvReserve.setText("预约");
                                tvReserve.setEnabled(true);
                            }
                        }

                        btDownload.setVisibility(View.VISIBLE);
                        btDownload.setShowServerlistRes(R.mipmap.ic_show_serverlist_big);
                        // Hands the whole gameData to the download button, which decides its own
                        // label and action from it.
                        btDownload.setdata(this, true, gameData);
                    }
                    AppUtils.displayImage(this, ivPic, gameData.getPuburl(), R.mipmap.h5_top_img_bg);
                    AppUtils.displayImageWithConer(this, ivGame, gameData.getSmallImgUrl());
                    tvName.setText(gameData.getName());
                    tvInfo.setText(gameData.getSubtitle());
                    // A positive free-time value is shown as a day count, so 3 becomes "限免3天".
                    // Zero or a negative value hides the tip.
                    if (gameData.getFreetime() > 0) {
                        tvTip.setText("限免" + gameData.getFreetime() + "天");
                        tvTip.setVisibility(View.VISIBLE);
                    } else {
                        tvTip.setVisibility(View.GONE);
                    }

                    // Tags are laid out by the flow layout manager. Tapping one opens
                    // GameTabActivity with that tag's type id and name.
                    List<HomeCategoryListData> gametab = gameData.getGametab();
                    if(gametab != null && gametab.size() > 0){
                        GameTabAdapter gameTabAdapter = new GameTabAdapter();
                        rvLabel.setAdapter(gameTabAdapter);
                        FlowLayoutManager flowLayoutManager = new FlowLayoutManager();
                        rvLabel.setLayoutManager(flowLayoutManager);
                        gameTabAdapter.fillList(gametab);

                        gameTabAdapter.setOnItemClickListener(new GameTabAdapter.OnItemClickListener(){
                            @Override
                            public void onItemClick(HomeCategoryListData bean) {
                                Intent intent = new Intent(GameDetailActivity.this,GameTabActivity.class);
                                intent.putExtra("tag_type_id",bean.getTypeid());
                                intent.putExtra("tag_type_title",bean.getTypename());
                                ClickUtils.getInstance().startActivity(GameDetailActivity.this,intent);
                            }
                        });
                    }else {
                        rvLabel.setVisibility(View.GONE);
                    }

                    // The pre-launch block appears only when an online time is given. Both of its
                    // lines use changeTextColor so the values stand out.
                    if (!TextUtils.isEmpty(gameData.getOnlinetime())) {
                        llReservation.setVisibility(View.VISIBLE);
                        tvReservationTime.setText(changeTextColor("预上线：", gameData.getOnlinetime()));
                        tvReservationCount.setText(changeTextColor("已预约：", gameData.getOnlinenum() + "人"));
                    } else {
                        llReservation.setVisibility(View.GONE);
                    }

                    // The download button can also complete a reservation itself; onBookSuccess
                    // then reports the new total, which replaces the stored count and the shown
                    // text.
                    btDownload.setOnStateChangeListener(new DownloadButton.OnStateChangeListener() {
                        @Override
                        public void onStateChange() {

                        }

                        //预约成功后更新预约人数
                        @Override
                        public void onBookSuccess(long num) {
                            gameData.setOnlinenum(num);
                            tvReservationCount.setText(changeTextColor("已预约：", gameData.getOnlinenum() + "人"));
                        }
                    });

                    if (!TextUtils.isEmpty(gameData.getContent())) {
                        tvDescTip.setVisibility(View.VISIBLE);
                        flDesc.setVisibility(View.VISIBLE);
                        tvDesc.setText(Html.fromHtml(gameData.getContent()));
                        // The line count is known only after layout, so it is checked in a
                        // one-shot pre-draw listener. The listener removes itself first so it runs
                        // once, and returning true lets the frame draw.
                        tvDesc.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                tvDesc.getViewTreeObserver().removeOnPreDrawListener(this);
                                // More than 6 lines are clipped to 6 and the "more" control is
                                // shown. Otherwise the section counts toward checkBottomShow.
                                if (tvDesc.getLineCount() > 6) {
                                    tvDesc.setMaxLines(6);
                                    flDescMore.setVisibility(View.VISIBLE);
                                } else {
                                    checkBottomShow();
                                    flDescMore.setVisibility(View.GONE);
                                }
                                return true;
                            }
                        });
                    } else {
                        // An empty description also counts toward checkBottomShow, so each of the
                        // two text sections calls it at most once per response.
                        checkBottomShow();
                        tvDescTip.setVisibility(View.GONE);
                        flDesc.setVisibility(View.GONE);
                    }


                    if (!TextUtils.isEmpty(gameData.getNewzx())) {
                        tvUpdateTip.setVisibility(View.VISIBLE);
                        flUpdate.setVisibility(View.VISIBLE);
                        tvUpdate.setText(Html.fromHtml(gameData.getNewzx()));
                        // Same one-shot measurement as the description, applied to the update
                        // notes, with the same 6-line limit.
                        tvUpdate.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                tvUpdate.getViewTreeObserver().removeOnPreDrawListener(this);
                                if (tvUpdate.getLineCount() > 6) {
                                    tvUpdate.setMaxLines(6);
                                    flUpdateMore.setVisibility(View.VISIBLE);
                                } else {
                                    checkBottomShow();
                                    flUpdateMore.setVisibility(View.GONE);
                                }
                                return true;
                            }
                        });
                    } else {
                        checkBottomShow();
                        tvUpdateTip.setVisibility(View.GONE);
                        flUpdate.setVisibility(View.GONE);
                    }

                    // Empty version or size values are shown as blank text.
                    tvVersion.setText(TextUtils.isEmpty(gameData.getVersion()) ? "" : gameData.getVersion());
                    tvSize.setText(TextUtils.isEmpty(gameData.getFilesize()) ? "" : gameData.getFilesize());
                    // Formats the upload time with a year-month-day pattern that uses Chinese unit
                    // characters.
                    tvTime.setText(DataUtil.getTime(gameData.getUrluptime(), "yyyy年MM月dd日"));

                    // Screenshots scroll horizontally. With no URLs, both the list and its heading
                    // are hidden.
                    List<String> imgsurl = gameData.getImgsurl();
                    if (imgsurl != null && imgsurl.size() > 0) {
                        rvScreenshot.setVisibility(View.VISIBLE);
                        tvScreenshotTip.setVisibility(View.VISIBLE);
                        rvScreenshot.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                        GameDetailScreenshotAdapter screenshotAdapter = new GameDetailScreenshotAdapter(this);
                        rvScreenshot.setAdapter(screenshotAdapter);
                        screenshotAdapter.refreshList(imgsurl);
                    } else {
                        rvScreenshot.setVisibility(View.GONE);
                        tvScreenshotTip.setVisibility(View.GONE);
                    }

                    // A dstate of 0 hides every content section shown above, including the bottom
                    // text, and resets the header image to the placeholder by passing an empty
                    // URL.
                    if (gameData.getDstate() == 0) {
                        tvNoContent.setVisibility(View.VISIBLE);
                        tvBottom.setVisibility(View.GONE);

                        llReservation.setVisibility(View.GONE);
                        tvDescTip.setVisibility(View.GONE);
                        flDesc.setVisibility(View.GONE);
                        tvUpdateTip.setVisibility(View.GONE);
                        flUpdate.setVisibility(View.GONE);
                        tvScreenshotTip.setVisibility(View.GONE);
                        rvScreenshot.setVisibility(View.GONE);
                        AppUtils.displayImage(this, ivPic, "", R.mipmap.h5_top_img_bg);
                    } else {
                        tvNoContent.setVisibility(View.GONE);
                        tvBottom.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case BOOK:
                // Re-enables reserve taps before any result check, so a failed or empty response
                // still allows a retry.
                canClick = true;
                LogUtis.e("GET_RESERVE",(String) beanData);
                if (isSuccess) {
                    // Only the returned count and game id are read from this response; all other
                    // fields still come from the gameData loaded earlier.
                    GameData gameDataBean = new GsonTool().parseResultJson((String) beanData, GameData.class);
                    if (gameDataBean == null) {
                        break;
                    }
                    gameData.setOnlinenum(gameDataBean.getOnlinenum());
                    tvReservationCount.setText(changeTextColor("已预约：", gameData.getOnlinenum() + "人"));
                    tvReserve.setText("已预约");
                    tvReserve.setEnabled(false);

                    String reservedGames = PreferenceUtil.getString(this, AppUtils.getUserId(this));
                    // Appends "(id)" to this user's reserved string. For example, "(12)" becomes
                    // "(12)(45)", which the contains check in the GET_INFO handler then matches.
                    PreferenceUtil.save(this, AppUtils.getUserId(this), reservedGames + "(" + gameDataBean.getGameid() + ")");
                    DbUtils.getInstance().saveGame(gameData);
                    DiologManager.getInstance().showBookSuccess(this, gameData);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.flDescMore:
                flDescMore.setVisibility(View.GONE);
                // Integer.MAX_VALUE removes the 6-line clip set in the pre-draw listener, so the
                // full text is shown.
                tvDesc.setMaxLines(Integer.MAX_VALUE);
                break;
            case R.id.flUpdateMore:
                flUpdateMore.setVisibility(View.GONE);
                tvUpdate.setMaxLines(Integer.MAX_VALUE);
                break;
            case R.id.tvReserve:
                // Logged-out users are sent to login with no request. Logged-in taps are dropped
                // while canClick is false.
                if (AppUtils.isLogin(this)) {
                    if(!canClick){
                        return;
                    }
                    canClick = false;
                    JSONObject jObj = new JSONObject();
                    try {
                        // Reads the game id from gameData, which only the gameinfo response sets.
                        jObj.put("gameid", gameData.getGameid());
                        jObj.put("userid", AppUtils.getUserId(this));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
                    Map<String, Object> params = new HashMap<>();
                    params.put("info", sPost);
                    LogUtis.e("GET_RESERVE", sPost);
                    requestUtil.postRequest("https://api.appserver.example/index.php?m=api&c=appant&a=book", params, String.class, BOOK);
                } else {
                    AppUtils.toLogin(this);
                }
                break;
        }
    }

    /**
     * Builds a rounded tag label 20dp high with 10dp side padding and a 10dp right margin. Tapping
     * it opens AllGameActivity filtered by the tag's type id.
     */
    private View createLabelView(HomeCategoryListData type) {
        TextView tv = new TextView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUtils.dp2px(this, 20));
        layoutParams.rightMargin = AppUtils.dp2px(this, 10);
        tv.setLayoutParams(layoutParams);
        tv.setText(type.getTypename());
        tv.setBackgroundResource(R.drawable.shape_oval_dark);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(AppUtils.dp2px(this, 10), 0, AppUtils.dp2px(this, 10), 0);
        tv.setTextColor(Color.parseColor("#FFD591"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GameDetailActivity.this, AllGameActivity.class);
                intent.putExtra("tag_game_type", type.getTypeid());
                ClickUtils.getInstance().startActivity(GameDetailActivity.this, intent);
            }
        });
        return tv;
    }

    /**
     * Keeps the prefix in the default colour and renders the value in #FFD591 through an HTML font
     * tag. For example, "已预约：" with "35人" shows only "35人" in that colour.
     */
    private SpannableStringBuilder changeTextColor(String normalStr, String changeStr) {
        String coloredHtml = "<font color=\"#FFD591\">" + changeStr + "</font>";
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(normalStr);
        builder.append(Html.fromHtml(coloredHtml));
        return builder;
    }

    /**
     * Each call adds 1 to count. With dstate 0 the bottom text is always hidden. Otherwise a count
     * of 2 hides it and any other count shows it. So when both text sections are short or empty,
     * count reaches 2 and the text hides; when only one is, count is 1 and it shows.
     */
    private void checkBottomShow() {
        count++;
        if (gameData != null) {
            if (gameData.getDstate() == 0) {
                tvBottom.setVisibility(View.GONE);
            } else {
                if (count == 2) {
                    tvBottom.setVisibility(View.GONE);
                } else {
                    tvBottom.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onInstallCallback() {
        if(gameData != null){
            btDownload.setShowServerlistRes(R.mipmap.ic_show_serverlist_big);
            btDownload.setdata(this, true, gameData);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtis.e("onDestroy", "=======================================");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(gameData != null) {
            btDownload.setShowServerlistRes(R.mipmap.ic_show_serverlist_big);
            btDownload.setdata(this, true, gameData);
            LogUtis.e("onResume", "=======================================");
        }
    }
}
