package com.rensania.accelerator.util;

import android.content.Context;
import android.content.Intent;

/**
 * 界面消息广播: int extra "key", String extra "content", only to this app.
 */
public class MsgUtis {

    /** To the screens' receivers (Constants.BROADCAST_ACTION_ACTIVITY). */
    public static void sendMsg2UI(Context context, int key, String content) {
        send(context, Constants.BROADCAST_ACTION_ACTIVITY, key, content);
    }

    /** To BaseWithAccDiologActivity (Constants.BROADCAST_ACTION_ACTIVITY1), which shows the dialogs. */
    public static void sendMsg2UI1(Context context, int key, String content) {
        send(context, Constants.BROADCAST_ACTION_ACTIVITY1, key, content);
    }

    private static void send(Context context, String action, int key, String content) {
        Intent intent = new Intent(action);
        intent.putExtra("key", key);
        intent.putExtra("content", content);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
