/*
 * Models one game both as a network response object and as an xUtils table row whose key is
 * gameid, which is assigned by hand rather than generated. Only fields marked @Column are stored.
 * The server-list, opening-event and news JSON arrive as JsonElement, and saveData copies them
 * into string columns. The three list getters read the JsonElement when it is present and
 * otherwise the stored string, so the same calls work for fresh and reloaded objects. compareTo
 * orders games by lastUseTime, most recent first.
 */
package com.rensania.accelerator.bean;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.rensania.accelerator.util.GsonTool;
import com.rensania.accelerator.util.LogUtis;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Describe: 游戏数据
 */
@Table(name = "GameData")
public class GameData implements Serializable, Comparable<GameData> {
    private int btype;
    private long onlinenum;
    private int dstate;
    private int isup;

    private String gametypename;
    private long urluptime;
    private String onlinetime;
    private List<String> imgsurl;//游戏轮播图
    private String newzx;//游戏最新资讯
    private String content;//内容
    /**
     * gametype and gametab share the HomeCategoryListData element type and, like their neighbours,
     * are not stored.
     */
    private List<HomeCategoryListData> gametype;
    private List<HomeCategoryListData> gametab;
    private String puburl;//游戏攻略地址
    /**
     * Parsed JSON from a response. It is not stored itself; saveData keeps its text in svrlist1.
     */
    private JsonElement svrlist;
    /**
     * Starts at -1 rather than 0 and changes only through setAccelerateTime. It is not a column.
     */
    private int accelerateTime = -1;

    public long getUrluptime() {
        return urluptime;
    }

    public void setUrluptime(long urluptime) {
        this.urluptime = urluptime;
    }
    private JsonElement openlist;//开服活动
    private JsonElement newslist;//游戏开服时间 活动时间 新闻
    private String subtitle;//游戏副标题
    /**
     * Stored text of svrlist under the column name svrlist. saveData fills it and getServerList
     * reads it as the fallback. openlist1 and newslist1 pair with their JSON fields in the same
     * way.
     */
    @Column(name = "svrlist")
    private String svrlist1;
    @Column(name = "openlist")
    private String openlist1;
    @Column(name = "newslist")
    private String newslist1;
    @Column(name = "bigImgUrl")
    private String BigImgUrl;
    @Column(name = "smallImgUrl")
    private String SmallImgUrl;
    /**
     * 游戏id
     */
    @Column(name = "gameid", isId = true, autoGen = false)
    private long gameid;
    /**
     * 游戏中文名
     */
    @Column(name = "name")
    private String name;
    /**
     * 游戏中文名标题
     */
    @Column(name = "title")
    private String title;


    /**
     * 游戏最新版本号
     */
    @Column(name = "version")
    private String version;
    /**
     * 游戏下载地址
     */
    @Column(name = "gamedown")
    private String gamedown;
    /**
     * 游戏大小
     */
    @Column(name = "filesize")
    private String filesize;
    /**
     * 游戏包名
     */
    @Column(name = "packname")
    private String packname;
    /**
     * 游戏跳转表单
     */
    @Column(name = "openurl")
    private String openurl;
    /**
     * 个性在线
     */
    @Column(name = "isOnline")
    private boolean isOnline;
    /**
     * 攻略名称
     */
    @Column(name = "jctitle")
    private String jctitle;
    /**
     * 攻略地址
     */
    @Column(name = "jcurl")
    private String jcurl;
    /**
     * 游戏时间
     */
    @Column(name = "lastUseTime")
    private long lastUseTime;
    /**
     * 游戏支持加速服务器ID
     */
    @Column(name = "lastAccId")
    private int lastAccId;

    @Column(name = "bookUid")
    private String bookUid;

    @Column(name = "type")
    private int type;
    /**
     * 上次加速服务器
     */
    @Column(name = "lastAccServer")
    private String lastAccServer;
    @Column(name = "def_acc_id")
    private int def_acc_id;
    /**
     * There is no setter, so this value comes only from deserialization or from the table.
     */
    @Column(name = "state")
    private int state;//游戏繁忙状态

    @Column(name = "packtype")
    private String packtype;

    /**
     * isfree reads this field, and any positive value counts as free.
     */
    @Column(name = "freetime")
    private long freetime;//免费加速时间字段

    /**
     * Copies each JSON field's text into its column string, but only when the JSON is present and
     * its text is not empty. Otherwise the earlier string is kept, so a game loaded from the table
     * keeps its stored lists when saveData runs again. The columns get these values only here, so
     * a row written without this call stores whatever the strings held before.
     */
    public void saveData() {
        if (svrlist != null && !TextUtils.isEmpty(svrlist.toString())) {
            svrlist1 = svrlist.toString();
        }
        if (openlist != null && !TextUtils.isEmpty(openlist.toString())) {
            openlist1 = openlist.toString();
        }
        if (newslist != null && !TextUtils.isEmpty(newslist.toString())) {
            newslist1 = newslist.toString();
        }
    }


    /**
     * 游戏服务器列表
     *
     * @return 服务器列表
     */
    public List<GameServer> getServerList() {
        // Prefers the live svrlist from a response and falls back to svrlist1 from the table. If
        // neither holds text it returns null, not an empty list. Each call parses the text again
        // with a new GsonTool.
        String json = svrlist != null && !TextUtils.isEmpty(svrlist.toString())
                ? svrlist.toString()
                : svrlist1;
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        Type listType = new TypeToken<List<GameServer>>() {
        }.getType();
        return new GsonTool().parseResultJsonArray(json, listType);

    }

    /**
     * 开服活动
     *
     * @return 开服活动列表
     */
    public List<ToWebData> getOpenList() {
        // Uses the same fallback as getServerList, parsing openlist or else openlist1 into
        // ToWebData items, and returns null when neither holds text.
        String json = openlist != null && !TextUtils.isEmpty(openlist.toString())
                ? openlist.toString()
                : openlist1;
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        Type listType = new TypeToken<List<ToWebData>>() {
        }.getType();
        return new GsonTool().parseResultJsonArray(json, listType);

    }

    /**
     * 游戏新闻
     *
     * @return 新闻
     */
    public NewsData getNewsList() {
        // Uses the same fallback, but reads the text as one NewsData object rather than a list.
        String json = newslist != null && !TextUtils.isEmpty(newslist.toString())
                ? newslist.toString()
                : newslist1;
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return new GsonTool().parseResultJson(json, NewsData.class);
    }

    public String getBookUid() {
        return bookUid;
    }

    public void setBookUid(String bookUid) {
        this.bookUid = bookUid;
    }

    public void setGameid(long gameid) {
        this.gameid = gameid;
    }

    public long getGameid() {
        return gameid;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getSmallImgUrl() {
        return SmallImgUrl;
    }

    /**
     * 获取大图
     *
     * @return 大图地址
     */
    public String getBigImgUrl() {
        return BigImgUrl;
    }

    public String getPackname() {
        return packname;
    }

    /**
     * 当前游戏是否免费
     *
     * @return 是否免费
     */
    public boolean isfree() {
        // Logs freetime on every call. Zero or a negative value counts as not free.
        LogUtis.e("isfree", "" + freetime);
        return freetime > 0;
    }

    public long getLastUseTime() {
        return lastUseTime;
    }

    public void setLastUseTime(long lastUseTime) {
        this.lastUseTime = lastUseTime;
    }

    @Override
    public int compareTo(GameData o) {
        //降序排列
        long diff = this.lastUseTime - o.lastUseTime;
        // diff is a long and can fall outside the int range, where a plain cast would wrap and
        // could flip the sign. It is clamped to plus or minus Integer.MAX_VALUE, not
        // Integer.MIN_VALUE, so the negation below cannot overflow. For example, a diff of
        // 3,000,000,000 becomes Integer.MAX_VALUE and the method returns -Integer.MAX_VALUE.
        int clamped;
        if (diff > Integer.MAX_VALUE) {
            clamped = Integer.MAX_VALUE;
        } else if (diff < -Integer.MAX_VALUE) {
            clamped = -Integer.MAX_VALUE;
        } else {
            clamped = (int) (diff);
        }
        // Negated to get descending order. With this at 100 and o at 300, diff is -200 and the
        // method returns 200, so the more recently used game comes first.
        return -clamped;
    }


    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    /**
     * Joins the name and the online flag with no separator, so name Foo while online gives
     * Footrue. A null name prints as null.
     */
    @Override
    public String toString() {
        return name + isOnline;
    }

    public String getJcurl() {
        return jcurl;
    }

    public String getJctitle() {
        return jctitle;
    }

    public void setJcurl(String jcurl) {
        this.jcurl = jcurl;
    }

    public void setJctitle(String jctitle) {
        this.jctitle = jctitle;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getGamedown() {
        return gamedown;
    }

    public void setGamedown(String gamedown) {
        this.gamedown = gamedown;
    }

    public String getFilesize() {
        return filesize;
    }

    public String getOpenurl() {
        return openurl;
    }

    public String getContent() {
        return content;
    }

    public String getPackType() {
        return packtype;
    }

    public long getFreetime() {
        return freetime;
    }

    public void setFreetime(long freetime) {
        this.freetime = freetime;
    }

    public int getBtype() {
        return btype;
    }

    public void setBtype(int btype) {
        this.btype = btype;
    }

    public String getOnlinetime() {
        return onlinetime;
    }

    public void setOnlinetime(String onlinetime) {
        this.onlinetime = onlinetime;
    }

    public long getOnlinenum() {
        return onlinenum;
    }

    public void setOnlinenum(long onlinenum) {
        this.onlinenum = onlinenum;
    }

    public String getGametypename() {
        return gametypename;
    }

    public int getState() {
        return state;
    }

    public int getLastAccId() {
        return lastAccId;
    }

    public void setLastAccId(int lastAccId) {
        this.lastAccId = lastAccId;
    }

    public String getLastAccServer() {
        return lastAccServer;
    }

    public void setLastAccServer(String lastAccServer) {
        this.lastAccServer = lastAccServer;
    }

    /**
     * The names differ from the field's: this setter and getDefAccid read and write def_acc_id.
     */
    public void setDefAccid(int defAccid) {
        def_acc_id = defAccid;
    }

    public int getDefAccid() {
        return def_acc_id;
    }

    public int getAccelerateTime() {
        return accelerateTime;
    }

    public void setAccelerateTime(int accelerateTime) {
        this.accelerateTime = accelerateTime;
    }

    public String getPuburl() {
        return puburl;
    }

    public void setPuburl(String puburl) {
        this.puburl = puburl;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getNewzx() {
        return newzx;
    }

    public void setNewzx(String newzx) {
        this.newzx = newzx;
    }

    public List<String> getImgsurl() {
        return imgsurl;
    }

    public void setImgsurl(List<String> imgsurl) {
        this.imgsurl = imgsurl;
    }

    public List<HomeCategoryListData> getGametype() {
        return gametype;
    }

    public void setGametype(List<HomeCategoryListData> gametype) {
        this.gametype = gametype;
    }

    public List<HomeCategoryListData> getGametab() {
        return gametab;
    }

    public void setGametab(List<HomeCategoryListData> gametab) {
        this.gametab = gametab;
    }

    public int getDstate() {
        return dstate;
    }

    public void setDstate(int dstate) {
        this.dstate = dstate;
    }

    public int getIsup() {
        return isup;
    }

    public void setIsup(int isup) {
        this.isup = isup;
    }

    /**
     * 开服信息
     */
    public class ToWebData {

        /**
         * Name and link of one opening event, read from the entries parsed by getOpenList.
         */
        private String openname;
        private String openurl;

        public String getOpenname() {
            return openname;
        }

        public String getOpenurl() {
            return openurl;
        }
    }


    /**
     * 游戏新闻
     */
    public class NewsData {

        /**
         * Title and link of the single news entry that getNewsList parses.
         */
        private String title;
        private String url;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }
}
