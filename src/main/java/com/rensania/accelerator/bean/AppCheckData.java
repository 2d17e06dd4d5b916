/*
 * Holds a version-check result: the update text, download link, version id and channel, plus two
 * integer flags that are read as booleans.
 */
package com.rensania.accelerator.bean;

/**
 * 版本检测更新  */

public class AppCheckData extends BaseEntity {


    private String content;
    private String download_url;
    private String version_id;
    private String channel;
    private int isdown;
    private int vfree_isdown;//0：验证 1：不验证


    /**
     * 获取下载链接
     *
     * @return String
     */

    public String getUrl() {
        return download_url;
    }

    /**
     * 获取更新内容
     *
     * @return String
     */

    public String getContent() {
        return content;
    }

    /**
     * 获取版本号
     *
     * @return String
     */
    public String getVersioncode() {
        return version_id;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * True only when isdown is exactly 1. A value of 0, any other number, or a field never set
     * (which stays 0) gives false.
     */
    public boolean isDown() {
        return isdown == 1;
    }

    /**
     * True only when vfree_isdown is 0, the value the field comment marks as needing verification.
     * Because an unset int is also 0, a missing flag reads as limited.
     */
    public boolean hasLimit() {
        return vfree_isdown == 0;
    }

}
