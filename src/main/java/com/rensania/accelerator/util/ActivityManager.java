package com.rensania.accelerator.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity 栈: BaseActivity adds itself in onCreate, moves itself on top in onResume and removes
 * itself in onDestroy; getLastActivity is the one on top, or null.
 */
public class ActivityManager {

    private static ActivityManager instance;
    private final List<Activity> activities = new ArrayList<>();

    public static synchronized ActivityManager getInstance() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    public synchronized void add(Activity activity) {
        activities.remove(activity);
        activities.add(activity);
    }

    public synchronized void setCurrent(Activity activity) {
        add(activity);
    }

    public synchronized void remove(Activity activity) {
        activities.remove(activity);
    }

    public synchronized Activity getLastActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }
}
