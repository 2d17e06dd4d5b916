/*
 * Drives a launch through Robolectric, where each started activity's intent becomes the next
 * screen. The main looper's clock is stepped until that screen finishes, starts another or is
 * MainActivity. The accelerator.server property is set before any activity is built and points the
 * app at the in-process BackendServer, which the finally block always stops. The last screen's
 * shown text is walked recursively, and the screen is drawn to a bitmap.
 */
package com.rensania.accelerator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;

import backend.BackendServer;

/**
 * The start command (see README): the host's part only. Starts the backend stand-in, launches the
 * manifest's launcher activity, follows the screens it opens until the main screen is up, prints its
 * visible texts and writes target/start-screen.png, then stops.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(0);
        System.setProperty("accelerator.server", server.baseUrl());
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity screen = null;
            // Caps the chain at 100 screens; the loop also stops when a screen starts nothing.
            for (int i = 0; i < 100 && intent != null; i++) {
                // A new activity is built only for the first launch or for an intent naming a
                // class; an intent without a component keeps the current screen.
                if (screen == null || intent.getComponent() != null) {
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    screen = Robolectric.buildActivity(type, intent).setup().get();
                }
                // Cleared so the inner loop can tell whether this screen started another activity.
                intent = null;
                // Waits at most 100 rounds of 100 ms of looper time, about 10 s of simulated time
                // per screen.
                for (int j = 0; j < 100 && intent == null && !screen.isFinishing() && !isMainScreen(screen); j++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(10);
                    intent = shadowOf(screen).getNextStartedActivity();
                }
                if (isMainScreen(screen)) break;
            }
            // One more simulated second lets delayed posts on the main screen run before it is
            // captured.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View root = screen.getWindow().getDecorView();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/start-screen.png");
        } finally {
            server.stop();
        }
    }

    private static boolean isMainScreen(Activity screen) {
        return screen.getClass().getSimpleName().equals("MainActivity");
    }

    private static void printTexts(View view) {
        // Skips hidden subtrees and views with no visible area, so only what would appear on
        // screen is printed.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
