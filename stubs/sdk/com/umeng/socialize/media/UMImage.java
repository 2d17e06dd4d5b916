// Stand-in for the Umeng share SDK's image item (com.umeng.socialize.media.UMImage).
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, String url) {
    }
}
