package com.rensania.accelerator.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 优惠券提示: the tlogin reply kept in pref sp_coupon_tip. isget 0 means the user still holds unused
 * coupons (a reminder); any other value means the coupons in clist were just received.
 */
public class CouponTipData implements Serializable {
    private int isget;
    private List<ClistBean> clist;

    public int getIsget() {
        return isget;
    }

    public List<ClistBean> getClist() {
        return clist;
    }

    /**
     * One coupon row: money (amount), ctypetip (use condition), name, end_time (valid until).
     */
    public static class ClistBean implements Serializable {
        private String money;
        private String ctypetip;
        private String name;
        private String end_time;

        public String getMoney() {
            return money;
        }

        public String getCtypetip() {
            return ctypetip;
        }

        public String getName() {
            return name;
        }

        public String getEnd_time() {
            return end_time;
        }
    }
}
