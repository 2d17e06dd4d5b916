/*
 * Holds the server endpoint addresses as string constants. Each one appends a path and query to
 * DO_MAIN, or to H5_DO_MAIN for the H5 entry. Most go through index.php with m, c and a parameters
 * that pick the handler, while the two payment entries use a notify path. HOME_BANNER_COUNT ends
 * with an empty id parameter, and COMMON_IP and H5_COMMON_IP end right after the question mark, so
 * callers append the id or the rest of the query. These are static final Strings built from
 * constants, so Java inlines them into the classes that use them, and a changed address needs
 * those classes recompiled.
 */
package com.rensania.accelerator.bean;

/**
 * 地址
 */
public class ApiUrls {
    /**
     * Private, so only this class can read it. It holds the same host as DO_MAIN, but every
     * endpoint here is built from DO_MAIN or H5_DO_MAIN, so changing this value alone moves no
     * endpoint.
     */
    private static final String TEST_DO_MAIN = "https://api.accelerator.example/";

    /**
     * Public and holds the same host as H5_DO_MAIN. No constant in this class is built from it, so
     * H5_COMMON_IP follows H5_DO_MAIN even if the two values ever differ.
     */
    public static final String TEST_DO_MAIN1 = "https://www.accelerator.example/";

    /**
     * 正式地址
     */
    public static final String DO_MAIN = "https://api.accelerator.example/";

    /**
     * 本地正式链接
     */
    public static final String H5_DO_MAIN = "https://www.accelerator.example/";
    /**
     * 开始
     */
    public static final String START = DO_MAIN + "index.php?c=others&a=start";
    /**
     * 启动页
     */
    public static final String STARTSCREEN = DO_MAIN + "index.php?m=api&c=user&a=startscreen";
    /**
     * 获取通知
     */
    public static final String NOTICE = DO_MAIN + "index.php?m=api&c=common&a=notice";
    /**
     * 检测版本
     */
    public static final String GETVERSION = DO_MAIN + "index.php?m=api&c=common&a=upgrade";
    /**
     * 网络检测
     */
    public static final String NEWCONNECT = DO_MAIN + "index.php?m=api&c=common&a=newconnect";
    /**
     * 流失原因
     */
    public static final String DROPREASON = DO_MAIN + "index.php?c=node&a=dropreason";
    /**
     * 文件上传
     */
    public static final String UP_PIC = DO_MAIN + "index.php?m=api&c=imgup&a=uploadfk";
    /**
     * 测速页面广告
     */
    public static final String SPEED_AD = DO_MAIN + "index.php?m=api&c=appant&a=speedad";

    /**
     * 游戏列表
     */
    public static final String GAME_LIST = DO_MAIN + "index.php?m=api&c=appant&a=game";
    /**
     * 热门搜索
     */
    public static final String HOTSEARCH = DO_MAIN + "index.php?m=api&c=appant&a=hotsearch";

    /**
     * 游戏搜索
     */
    public static final String SEARCH = DO_MAIN + "index.php?m=api&c=appant&a=search";

    /**
     * 登陆
     */
    public static final String LOGIN = DO_MAIN + "index.php?m=api&c=user&a=login";

    /**
     * 注册
     */
    public static final String REGISTER = DO_MAIN + "index.php?m=api&c=user&a=reg";
    /**
     * 重置密码
     */
    public static final String RESETPWD = DO_MAIN + "index.php?m=api&c=user&a=forgotpass";
    /**
     * 短信验证码
     */
    public static final String SENDCODE = DO_MAIN + "index.php?m=api&c=user&a=sendCode";
    /**
     * 修改密码
     */
    public static final String CHANGEPWD = DO_MAIN + "index.php?c=user&a=changePwd";
    /**
     * 获取用户绑定手机号
     */
    public static final String GET_MOBILE = DO_MAIN + "index.php?m=api&c=user&a=getMobile";

    /**
     * 微信登录
     */
    public static final String WXLOGIN = DO_MAIN + "index.php?m=api&c=user&a=wxlogin";
    /**
     * 个人getViptime
     */
    public static final String GET_VIPTIME = DO_MAIN + "index.php?m=api&c=user&a=conviptime";
    /**
     * 游戏详情
     */
    public static final String GAME_INFO = DO_MAIN + "index.php?m=api&c=appant&a=gameinfo";
    /**
     * 游戏分类
     */
    public static final String HOME_GAME_CATEGORY = DO_MAIN + "index.php?m=api&c=appant&a=category";


    /**
     * 游戏加速
     */
    public static final String T_SPEEDUP = DO_MAIN + "index.php?m=api&c=tjan&a=speedup";
    /**
     * 游戏滚动条
     */
    public static final String HOME_GAME = DO_MAIN + "index.php?c=appan&a=game";
    /**
     * 游戏bnner
     */
    public static final String HOME_BANNER = DO_MAIN + "index.php?m=api&c=appant&a=banner";
    /**
     * banner 点击次数
     */
    public static final String HOME_BANNER_COUNT = DO_MAIN + "index.php?m=poster&c=index&a=app_click&id=";
    /**
     * 游戏公告
     */
    public static final String AN_NOTICE = DO_MAIN + "index.php?m=api&c=notice_app&a=an_notice";
    /**
     * 游戏排行榜
     */
    public static final String HOME_GAME_TOP = DO_MAIN + "index.php?m=api&c=appant&a=toplist";
    /**
     * 游戏专题
     */
    public static final String HOME_GAME_TOPIC = DO_MAIN + "index.php?m=api&c=appant&a=ztlists";
    /**
     * 个人中心提交反馈
     */
    public static final String UP_FEEDBACK = DO_MAIN + "index.php?m=suggestions&c=an&a=apppost";

    /**
     * 是否显示新闻
     */
    public static final String NEWS_RED = DO_MAIN + "index.php?m=suggestions&c=an&a=newsred";
    /**
     * 激活统计
     */
    public static final String STATS_OPEN_APP = DO_MAIN + "index.php?m=api&c=appant&a=activate";

    /**
     * 页面点击统计
     */
    public static final String STATS_PAGE_CLICK = DO_MAIN + "index.php?m=api&c=tjan&a=pageclick";

    /**
     * 游戏下载
     */
    public static final String GAMEDOWN = DO_MAIN + "index.php?m=api&c=appant&a=gamedown";

    /**
     * 渠道号
     */
    public static final String GET_CHANNEL = DO_MAIN + "index.php?m=api&c=appant&a=appupdate";

    /**
     * 协议
     */
    public static final String PRIVACY = DO_MAIN + "index.php?m=api&c=user&a=privacy";

    /**
     * sdk 登录
     */
    public static final String T_LOGIN = DO_MAIN + "index.php?m=api&c=tjan&a=tlogin";

    /**
     * sdk config
     */
    public static final String CONFIG = DO_MAIN + "index.php?m=api&c=appant&a=config";
    /**
     * 下载配置
     */
    public static final String DOWNCONFIG = DO_MAIN + "index.php?m=api&c=appant&a=downconfig";

    /**
     * tabGame
     */
    public static final String TABGAME = DO_MAIN + "index.php?m=api&c=appant&a=tabgame";

    /**
     * 优惠券
     */
    public static final String GET_CODE = DO_MAIN + "index.php?m=api&c=appant&a=getcode";

    /**
     * 流水订单
     */
    public static final String BOOKLIST = DO_MAIN + "index.php?m=api&c=appant&a=bookids";
    /**
     * 预约流水
     */
    public static final String BOOK = DO_MAIN + "index.php?m=api&c=appant&a=book";
    /**
     * 获取代金券
     */
    public static final String FZGAME = DO_MAIN + "index.php?m=api&c=appant&a=fzgame";
    /**
     * 我的预约
     */
    public static final String MYBOOKS = DO_MAIN + "index.php?m=api&c=appant&a=mybooks";
    /**
     * H5
     */
    public static final String H5_COMMON_IP = H5_DO_MAIN + "index.php?";
    /**
     * 域名+地址
     */
    public static final String COMMON_IP = DO_MAIN + "index.php?";
    /**
     * 支付宝商品下单
     */
    public static final String ALIPAY = DO_MAIN + "notify/mobile/alipay";
    /**
     * 微信商品下单
     */
    public static final String WE_CHAT_PAY = DO_MAIN + "notify/mobile/wechatpay";
    /**
     * 本地游戏
     */
    public static final String LOCALGAME = DO_MAIN + "index.php?m=api&c=appant&a=localgame";

    /**
     * 邀请码
     */
    public static final String INVITE_CODE = DO_MAIN + "index.php?m=api&c=user&a=invitecode";
    /**
     * 退出登录
     */
    public static final String LOGOUT = DO_MAIN + "index.php?m=api&c=user&a=logout";
}
