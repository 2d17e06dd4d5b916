package com.rensania.accelerator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.rensania.accelerator.activity.LoginActivity;
import com.rensania.accelerator.dialog.DiologManager;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.DbUtils;
import com.rensania.accelerator.util.download.DownloadManager;
import com.rensania.jni.ProxyCreator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xutils.x;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs each test against a fresh backend stand-in in this JVM, with the app's server setting
 * pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected BackendServer server;
    protected Context context;

    @Before
    public void startBackend() {
        server = BackendServer.start(0);
        System.setProperty("accelerator.server", server.baseUrl());
        context = RuntimeEnvironment.getApplication();
        // Each test starts as a new process would: the process-wide singletons are dropped.
        setStatic(x.Ext.class, "app", context);
        setStatic(DiologManager.class, "mDiologManager", null);
        setStatic(ClickUtils.class, "instance", null);
        setStatic(DbUtils.class, "dbUtils", null);
        setStatic(DownloadManager.class, "downloadManager", null);
        // The file provider keeps the roots it first resolved, and each test has its own files directory.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppUtils.updateInstallAppInfos();
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stopBackend() {
        ProxyCreator.getProxyInterface().accDoStopGame();
        server.stop();
        System.clearProperty("accelerator.server");
        System.clearProperty("device.wechat.account");
        System.clearProperty("device.sim.number");
    }

    /** Installs an app with a launcher activity on the device, and refreshes the app's list of installed apps. */
    protected void install(String packageName, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        AppUtils.updateInstallAppInfos();
    }

    /** The WeChat app (the app checks for it before WeChat login or a share). */
    protected void installWeChat() {
        install("com.tencent.mm", "8.0.0");
    }

    /** Runs the main looper, with its clock, until the condition holds (requests answer on other threads). */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("not clickable: " + activity.getResources().getResourceEntryName(id), view.performClick());
    }

    /** Logs a seeded user in through the login screen, with the seeded password. */
    protected void logIn(String phone) {
        logIn(phone, "abc12345");
    }

    /** Logs in through the login screen, as the user does. */
    protected void logIn(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_password, password);
        click(login, R.id.tv_comfirm);
        waitFor("login " + phone, login::isFinishing);
        assertTrue(AppUtils.isLogin(context));
    }

    /** Waits until the dialog with this tag is shown on the screen, and returns it. */
    protected DialogFragment waitForDialog(Activity activity, String tag) {
        waitFor(tag, () -> {
            Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.isAdded() && f.getView() != null;
        });
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The broadcasts sent so far, copied under the list's lock: the engine's threads may still be sending. */
    protected static List<Intent> broadcasts() {
        return new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
    }

    /** Calls into a web page's bridge as the page's script does: on another thread than the main one. */
    protected static void onBridgeThread(Runnable call) throws InterruptedException {
        Throwable[] failure = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        }, "JavaBridge");
        bridge.start();
        bridge.join();
        if (failure[0] != null) {
            throw new AssertionError("the bridge call failed", failure[0]);
        }
    }

    /** A server on this machine that answers every request with the status and body given, and counts the answered requests. */
    protected static HttpServer answeringServer(int status, String body, AtomicInteger requests) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
            requests.incrementAndGet();
        });
        http.start();
        return http;
    }

    /** Posts one API call to the backend as another device would: the JSON in the encoded "info" field. */
    protected String post(String query, String json) throws Exception {
        String info = ProxyCreator.getProxyInterface().encOrDecPostData(json, true);
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/index.php?" + query).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("info=" + URLEncoder.encode(info, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString("UTF-8");
        }
    }
}
