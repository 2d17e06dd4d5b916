package com.rensania.accelerator.bean;

import java.io.Serializable;

/**
 * 加速页广告: top is the scrolling text ad, bottom the game card. Either is null when absent.
 */
public class SpeedAdData implements Serializable {
    private TopBean top;
    private BottomBean bottom;

    public TopBean getTop() {
        return top;
    }

    public BottomBean getBottom() {
        return bottom;
    }

    /**
     * Text ad: link_mode 3 opens the detail of gameid; any other mode opens link_url.
     */
    public static class TopBean implements Serializable {
        private String title;
        private int link_mode;
        private long gameid;
        private String link_url;

        public String getTitle() {
            return title;
        }

        public int getLink_mode() {
            return link_mode;
        }

        public long getGameid() {
            return gameid;
        }

        public String getLink_url() {
            return link_url;
        }
    }

    /**
     * Game card: icon smallImgUrl, title and code text; a tap opens the detail of gameid.
     */
    public static class BottomBean implements Serializable {
        private String smallImgUrl;
        private String title;
        private String code;
        private long gameid;

        public String getSmallImgUrl() {
            return smallImgUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getCode() {
            return code;
        }

        public long getGameid() {
            return gameid;
        }
    }
}
