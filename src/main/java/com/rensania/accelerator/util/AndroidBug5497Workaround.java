package com.rensania.accelerator.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Android bug 5497: with a full-screen or translucent window, adjustResize does not shrink the
 * content when the soft keyboard opens. This keeps the content view's height at the visible part
 * of the window while the keyboard covers more than a quarter of it, and gives the content its
 * own height back when the keyboard closes.
 */
public class AndroidBug5497Workaround {

    public static void assistActivity(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        final View child = content.getChildAt(0);
        if (child == null) {
            return;
        }
        final int originalHeight = child.getLayoutParams().height;
        child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                child.getWindowVisibleDisplayFrame(visible);
                int rootHeight = child.getRootView().getHeight();
                int height = originalHeight;
                if (rootHeight - visible.bottom > rootHeight / 4) {
                    int[] location = new int[2];
                    child.getLocationOnScreen(location);
                    height = visible.bottom - location[1];
                }
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params.height != height) {
                    params.height = height;
                    child.requestLayout();
                }
            }
        });
    }
}
