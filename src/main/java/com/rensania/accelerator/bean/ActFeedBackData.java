/*
 * Carries an activity notice as three strings: a version id, a type and a URL. It extends the raw
 * BaseEntity, so the inherited getBeanObject returns Object here and callers must cast the result.
 */
package com.rensania.accelerator.bean;

/**
 * Describe:活动通知
 */
public class ActFeedBackData extends BaseEntity {
    private String act_versionid;
    private String act_type;
    private String act_url;

    public String getAct_url() {
        return act_url;
    }

    public void setAct_url(String act_url) {
        this.act_url = act_url;
    }

    public String getAct_type() {
        return act_type;
    }

    public void setAct_type(String act_type) {
        this.act_type = act_type;
    }

    public String getAct_versionid() {
        return act_versionid;
    }

    public void setAct_versionid(String act_versionid) {
        this.act_versionid = act_versionid;
    }
}
