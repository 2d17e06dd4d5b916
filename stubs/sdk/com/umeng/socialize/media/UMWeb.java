// Stand-in for the Umeng share SDK's web-link item (com.umeng.socialize.media.UMWeb). The share
// stand-in sends nothing, so the link's parts are taken and not kept.
package com.umeng.socialize.media;

public class UMWeb {

    public UMWeb(String url) {
    }

    public void setThumb(UMImage thumb) {
    }

    public void setTitle(String title) {
    }

    public void setDescription(String description) {
    }
}
