/*
 * Starts activities through one shared instance that remembers the last target component and when
 * it was started, and drops a start of that same component that comes less than INTERVAL ms after
 * it.
 */
package com.rensania.accelerator.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Starts screens, ignoring a second start of the same screen within 500 ms (a double tap).
 */
public class ClickUtils {

    private static final long INTERVAL = 500;
    private static ClickUtils instance;

    private ComponentName lastTarget;
    private long lastTime;

    public static synchronized ClickUtils getInstance() {
        if (instance == null) {
            instance = new ClickUtils();
        }
        return instance;
    }

    public void startActivity(Context context, Intent intent) {
        ComponentName target = intent.getComponent();
        long now = SystemClock.elapsedRealtime();
        // An intent with no explicit component is never dropped, because a null target fails the
        // first test. For example, the same screen at 0 ms and 300 ms starts only once, and
        // another start at 600 ms goes through. A dropped start leaves lastTime alone, so the
        // window counts from the last start that happened.
        if (target != null && target.equals(lastTarget) && now - lastTime < INTERVAL) {
            return;
        }
        lastTarget = target;
        lastTime = now;
        context.startActivity(intent);
    }
}
