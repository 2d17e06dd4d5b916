package com.valmeza.mno.utils;

import android.content.Context;

import com.valmeza.mno.bean.MNOBizContent;

public class CommUtil {

    /** Packs the operator token, the number (null for one-click login) and the app's package. */
    public static MNOBizContent getData(Context context, String token, String phoneNumber) {
        return new MNOBizContent(token, phoneNumber, context.getPackageName());
    }
}
