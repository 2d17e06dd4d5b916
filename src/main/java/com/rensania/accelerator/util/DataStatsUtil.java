/*
 * Sends an app-activation report to the statistics API and keeps a local cache of game click
 * records in SharedPreferences. runApp builds a JSON payload from device and login state, passes
 * it through ProxyCreator's encOrDecPostData and posts the result as the single info parameter.
 * addClickStats reads the cached array, appends one record and writes the whole array back.
 */
package com.rensania.accelerator.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.rensania.accelerator.bean.StatsClickData;
import com.rensania.jni.ProxyCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据统计工具类
 */

public class DataStatsUtil {

    // Request For Activate App
    public static void runApp(Context context, HttpRequestUtil requestUtil) {
        // A JSONException only skips the remaining fields; the partly filled object is still
        // encoded and posted.
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("machine_code", AppUtils.getUniqueId(context)); // 设备号
            // Reported as 1 while the preference has never been written; this method only reads
            // the flag and does not clear it.
            jObj.put("isfirst",
                    PreferenceUtil.getBoolean(context, "STATS_FIRST_OPEN_APP", true) ? 1 : 0); // 是否首次打开
            jObj.put("isbackground", 0); // 是否后台运行
            if (AppUtils.isLogin(context)) {
                jObj.put("userid", AppUtils.getUserId(context)); // 用户id
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("info", sPost);
        requestUtil.postRequest("https://api.accelerator.example/index.php?m=api&c=appant&a=activate", params, String.class, 1);
    }

    // 添加游戏点击到本地缓存
    public static void addClickStats(Context context, int position, long id){
        GsonTool gsonTool = new GsonTool();
        String userId = AppUtils.isLogin(context) ? AppUtils.getUserId(context) : "";
        // Timestamp in whole seconds; for example 1700000000123 ms becomes 1700000000.
        StatsClickData clickData = new StatsClickData(position, id, userId, System.currentTimeMillis()/1000);
        // Read, append, write back: each call rewrites the full stored array rather than adding to
        // it in place.
        String clickDatas = PreferenceUtil.getString(context, Constants.SP_STATS_CLICK);
        List<StatsClickData> list;
        if (TextUtils.isEmpty(clickDatas)) {
            list = new ArrayList<>();
        } else {
            list = gsonTool.parseResultJsonArray(clickDatas, new TypeToken<List<StatsClickData>>() {}.getType());
        }
        list.add(clickData);
        String listJson = gsonTool.toJson(list);
        // Nothing is saved if serialisation yields an empty string, so the previous cache stays in
        // place.
        if (!TextUtils.isEmpty(listJson)) {
            PreferenceUtil.save(context, Constants.SP_STATS_CLICK, listJson);
        }
    }

}
