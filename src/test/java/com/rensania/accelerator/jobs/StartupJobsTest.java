/*
 * Drives the app's start-up paths end to end under Robolectric against a local backend: the
 * start-screen ad, privacy consent, the update check and self-update, notices with the coupon tip,
 * notice polling, AuthService start-up and recovery after going offline. Each test first sets up
 * backend data or saved preferences. It then opens a screen through start, which records the
 * controller so the After method can tear it down. Finally it waits on dialogs, started intents,
 * broadcasts or stored values. restartBackend swaps the running backend for one on the same port
 * that reads an edited temporary copy of the stub data, so the server address the app uses stays
 * valid.
 */
package com.rensania.accelerator.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rensania.accelerator.AppTestCase;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.LoadWebPageInnerActivity;
import com.rensania.accelerator.activity.MainActivity;
import com.rensania.accelerator.activity.SplashActivity;
import com.rensania.accelerator.fragment.HomeLibraryFragment;
import com.rensania.accelerator.service.AuthService;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.DbUtils;
import com.rensania.accelerator.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;

/**
 * context, server and the waitFor, waitForDialog, click, text, install, broadcasts and
 * answeringServer helpers are inherited rather than declared here.
 */
public class StartupJobsTest extends AppTestCase {

    /**
     * notice() writes this as link_url, and the tests expect it as the url extra of every page the
     * app opens from an ad or notice.
     */
    private static final String AD_URL = "https://www.accelerator.example/moblie/app/event/summer.html";

    /**
     * Holds the controller of each activity opened through start, in start order, so
     * destroyActivities can close the ones still alive.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void destroyActivities() {
        // DiologManager keeps one instance of each dialog: the next test's screen must get it back.
        for (ActivityController<?> c : started) {
            // Activities that are already destroyed are skipped, so each controller runs its
            // pause-stop-destroy chain at most once.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    // ---- job 1: launch with the start-screen ad ----

    @Test
    public void splashAdTapOpensAdPageOverMainScreen() {
        // splashWithAd returns only after the skip view is visible and the started-activity queue
        // has been emptied, so the intents read below come from this tap.
        SplashActivity splash = splashWithAd();
        click(splash, R.id.activity_splash_iv);

        // getNextStartedActivity gives the latest first: the ad page was started over the main screen
        Intent ad = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoadWebPageInnerActivity.class.getName(), ad.getComponent().getClassName());
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The ad page must receive the ad's link unchanged in its url extra.
        assertEquals(AD_URL, ad.getStringExtra("url"));
        // After starting both screens, the splash screen finishes itself.
        assertTrue(splash.isFinishing());
        // The tap must also lead to an activate record on the backend, which is polled for because
        // it can arrive after the click returns.
        waitFor("activate stat", () -> !server.records("activate").isEmpty());
    }

    @Test
    public void splashSkipOpensMainScreenOnce() {
        SplashActivity splash = splashWithAd();
        // Skipping must start the main screen directly, without showing the ad page.
        click(splash, R.id.activity_splash_skip_tv);

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // the ad's own timer (show_time 1 s) was cancelled and does not open it again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void lateStartScreenReplyAfterFallbackOpensNothingMore() throws Exception {
        // Port 0 lets the system pick a free port, and the unaccepted connection keeps the app's
        // request pending.
        try (ServerSocket silent = new ServerSocket(0)) { // takes the request and never answers
            // The property is set before the splash screen starts, so its start-screen request
            // goes to the silent socket.
            System.setProperty("accelerator.server", "http://127.0.0.1:" + silent.getLocalPort());
            SplashActivity splash = start(SplashActivity.class);
            // The splash screen must finish through its own fallback while the request is still
            // unanswered.
            waitFor("3 s fallback", splash::isFinishing);
            assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

            // Delivers a failure reply (code 9, false) after the fallback has fired. Over 2 s of
            // idled main looper, this late reply must start no second screen.
            splash.onResponseObject("网络连接失败，请检查网络后重试", 9, false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNull(shadowOf(splash).getNextStartedActivity());
        }
    }

    // ---- job 2: privacy terms, then the start flow ----

    @Test
    public void acceptingPrivacyRunsVersionCheckThenNoticeOnHomeTab() {
        // The ad flag starts as true and no privacy consent is saved, so the false check further
        // down shows that this start flow cleared it.
        AppUtils.setShouldShowAd(context, true);
        MainActivity main = start(MainActivity.class);

        // Because is_show_privacy is not saved, the privacy dialog is expected before anything
        // else.
        DialogFragment privacy = waitForDialog(main, "PrivacyDialog");
        assertEquals("用户协议和隐私政策", text(privacy.getView(), R.id.tv_title));
        // performClick returns true only when a click listener is attached, so this also checks
        // that the confirm button is wired.
        assertTrue(privacy.getView().findViewById(R.id.tv_comfirm).performClick());
        // Consent is stored under is_show_privacy; the other tests save this key as true to skip
        // the dialog.
        assertTrue(PreferenceUtil.getBoolean(context, "is_show_privacy", false));

        // key 60 -> upgrade (version_id 1, not above versionCode 1) -> notice (type 1)
        DialogFragment notice = waitForDialog(main, "TextNoticeDialog");
        assertTrue(text(notice.getView(), R.id.tv_content).startsWith("欢迎使用加速器"));
        assertFalse(AppUtils.shouldShowAd(context));
        // With no installed game stored, the home tab is the one selected at start.
        assertTrue(((RadioButton) main.findViewById(R.id.home_bottom_bar_main_page_rb)).isChecked());
    }

    // ---- job 3: update check and self-update ----

    @Test
    public void newerVersionShowsUpdateDialogThatDownloadsAndOpensInstaller() {
        // Version 2 is above the app's versionCode 1, so an update dialog is expected instead of
        // going straight to the notice.
        server.setUpgradeVersion("2");
        PreferenceUtil.save(context, "is_show_privacy", true);
        AppUtils.setShouldShowAd(context, true);
        MainActivity main = start(MainActivity.class);

        DialogFragment update = waitForDialog(main, "UpdateDialog");
        assertTrue(text(update.getView(), R.id.tv_content).contains("优化加速稳定性"));
        TextView confirm = update.getView().findViewById(R.id.tv_comfirm);
        assertEquals("立即更新", confirm.getText().toString());
        confirm.performClick();

        // The installer is started from the application context, so its queue is read rather than
        // the activity's.
        Application app = (Application) context;
        // peek leaves the intent queued, so the get on the next line returns that same installer
        // intent.
        waitFor("installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The APK is passed as a content URI through the app's FileProvider authority.
        assertEquals("com.rensania.accelerator.fileprovider", installer.getData().getAuthority());
        // After the tap, the button label switches to a downloading state.
        assertTrue(confirm.getText().toString().startsWith("正在下载"));
        waitFor("update dialog closed", () -> !update.isAdded());
        // no notice while an update is pending
        assertNull(main.getFragmentManager().findFragmentByTag("TextNoticeDialog"));
        // The download must leave exactly one non-empty APK in the external Caches directory.
        File[] apks = context.getExternalFilesDir("Caches").listFiles((d, n) -> n.endsWith(".apk"));
        assertEquals(1, apks.length);
        assertTrue(apks[0].length() > 0);
    }

    // ---- job 4: announcements and the coupon tip ----

    @Test
    public void imageNoticeTapOpensItsLinkAndClosingShowsCouponTipToLoggedInUser() throws Exception {
        // Type 2 is an image notice whose data is an image URL, with next_interval 0. The coupon
        // JSON goes on the first user in users.json.
        restartBackend(notice(21, 2, "https://www.accelerator.example/files/img/notice-600x800.png", 0),
                "[{\"money\":\"5\",\"ctypetip\":\"满30元可用\",\"name\":\"新人加速券\",\"end_time\":\"2030-12-31\"}]");
        // logIn returns only once sp_coupon_tip has been stored.
        logIn();
        PreferenceUtil.save(context, "is_show_privacy", true);
        AppUtils.setShouldShowAd(context, true);
        MainActivity main = start(MainActivity.class);

        DialogFragment notice = waitForDialog(main, "ImgNoticeDialog");
        // Tapping the image opens the notice's link_url, which is AD_URL.
        assertTrue(notice.getView().findViewById(R.id.iv_conpon).performClick());
        Intent page = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(LoadWebPageInnerActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(AD_URL, page.getStringExtra("url"));

        DialogFragment coupon = waitForDialog(main, "CouponTipDialog");
        // The coupon tip appears only once the image notice is no longer attached.
        assertFalse(notice.isAdded());
        assertTrue(coupon.getView().findViewById(R.id.rvList) != null);
    }

    // ---- B5: notice polling ----

    @Test
    public void noticeIsAskedForAgainAfterNextInterval() throws Exception {
        // Text notice 31 asks the app to poll again after 2 s.
        restartBackend(notice(31, 1, "第一条公告", 2), null);
        PreferenceUtil.save(context, "is_show_privacy", true);
        AppUtils.setShouldShowAd(context, true);
        MainActivity main = start(MainActivity.class);

        DialogFragment first = waitForDialog(main, "TextNoticeDialog");
        assertEquals("第一条公告", text(first.getView(), R.id.tv_content));
        // the server gets a new notice before the next poll (2 s later)
        restartBackend(notice(32, 1, "第二条公告", 0), null);
        assertTrue(first.getView().findViewById(R.id.tv_cancel).performClick());
        // Both notices use the same dialog tag, so the content is compared to tell the second one
        // from the first.
        waitFor("second notice", () -> {
            Fragment f = main.getFragmentManager().findFragmentByTag("TextNoticeDialog");
            return f != null && f.isAdded() && f.getView() != null && "第二条公告".equals(text(f.getView(), R.id.tv_content));
        });
        // The id of the latest notice shown, 32, is what AppUtils.getAd returns afterwards.
        assertEquals(32L, AppUtils.getAd(context));
    }

    // ---- B1: AuthService start-up ----

    @Test
    public void authServiceLoadsConfigAndPicksUpAGameInstalledLater() {
        logIn();
        start(MainActivity.class); // its base registers the package-added receiver
        // Flags 0 and startId 1; the service then loads config and downconfig and stores the
        // channel.
        Robolectric.buildService(AuthService.class).create().startCommand(0, 1);
        waitFor("config and downconfig", () -> !TextUtils.isEmpty(AppUtils.getSettingData(context))
                && !TextUtils.isEmpty(AppUtils.getOtherConfig(context)));
        waitFor("channel", () -> !TextUtils.isEmpty(PreferenceUtil.getString(context, "channel_")));
        // keysSent(30) counts the app-action broadcasts carrying key 30.
        assertEquals(0, keysSent(30)); // nothing of the catalogue installed yet

        String pack = "com.example.game.starsea";
        install(pack, "1.1.0");
        // Simulates the system announcing the new package so the registered receiver reacts.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pack)));

        // Exactly one key-30 broadcast follows the install, and game 1001 then stores the
        // installed package name.
        waitFor("local game list", () -> keysSent(30) == 1);
        assertEquals(pack, DbUtils.getInstance().findGameById(1001).getPackname());

        // job 2's start-tab rule: with an installed game stored, the next launch opens "my games"
        PreferenceUtil.save(context, "is_show_privacy", true);
        AppUtils.setShouldShowAd(context, true);
        MainActivity next = start(MainActivity.class);
        assertTrue(((RadioButton) next.findViewById(R.id.home_bottom_bar_info_rb)).isChecked());
        assertFalse(((RadioButton) next.findViewById(R.id.home_bottom_bar_main_page_rb)).isChecked());
    }

    @Test
    public void serverListIsNotAskedForAgainAtOnceWhileBackendIsDown() {
        // With the backend stopped, the server-list request fails and shows a toast.
        server.stop();
        Robolectric.buildService(AuthService.class).create().startCommand(0, 1);
        waitFor("server list failed", () -> ShadowToast.shownToastCount() > 0);
        // The deadline is fixed once, so this waitFor returns only after a full second has passed.
        long end = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > end);
        // A single toast after that second shows the failed list was not requested again at once.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void ipLookupThatKeepsFailingIsNotAskedForAgainAtOnce() throws Exception {
        // The IP lookup service (ip-api.com), reached through this proxy, answers "too many requests".
        AtomicInteger lookups = new AtomicInteger();
        // The stub answers every request with 429 and an empty body, and counts the requests in
        // lookups.
        HttpServer ipApi = answeringServer(429, "", lookups);
        // These JVM-wide proxy properties send plain HTTP requests that use the default proxy
        // settings to the stub.
        System.setProperty("http.proxyHost", ipApi.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(ipApi.getAddress().getPort()));
        try {
            Robolectric.buildService(AuthService.class).create().startCommand(0, 1);
            waitFor("ip lookup", () -> lookups.get() > 0);
            // Real time passes here, so a quick retry would raise the count above one.
            Thread.sleep(1000);
            assertEquals(1, lookups.get());
        } finally {
            // The properties are cleared even on failure, so later tests are not proxied.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            ipApi.stop(0);
        }
    }

    // ---- B8: connectivity watchers ----

    @Test
    public void offlineStartShowsNoNetworkPageThenNetworkBackReloadsHomeAndSettings() {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The port is kept so the backend can come back at the same address later.
        int port = server.port();
        server.stop();
        PreferenceUtil.save(context, "is_show_privacy", true);
        Robolectric.buildService(AuthService.class).create().startCommand(0, 1);
        MainActivity main = start(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // get() throws if the home fragment is missing, which fails the test.
        View home = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HomeLibraryFragment).findFirst().get().getView();
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_empty).getVisibility());
        assertEquals("当前网络不可用", ((TextView) home.findViewById(R.id.tv_description_empty)).getText().toString());
        // Settings stay empty because they could not be fetched while offline.
        assertTrue(TextUtils.isEmpty(AppUtils.getSettingData(context)));

        server = BackendServer.start(port);
        // Reports a connected Wi-Fi network before the connectivity broadcast, so the watchers see
        // the network as back.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        RecyclerView list = home.findViewById(R.id.rv_list);
        // More than three items means the home feed was reloaded from the restarted backend.
        waitFor("home feed", () -> list.getAdapter().getItemCount() > 3);
        assertEquals(View.GONE, home.findViewById(R.id.ll_empty).getVisibility());
        // key 61 -> AuthService fetches what failed offline
        waitFor("settings", () -> !TextUtils.isEmpty(AppUtils.getSettingData(context)));
    }

    // ---- helpers ----

    private int keysSent(int key) {
        // getIntExtra falls back to 0, so broadcasts without a key extra match only when key is 0.
        return (int) broadcasts().stream()
                .filter(i -> "com.rensania.action.activity".equals(i.getAction()) && i.getIntExtra("key", 0) == key).count();
    }

    /** Logs in 13800138000 through the login screen. */
    private void logIn() {
        // Delegates to the inherited logIn(String) and then waits until the login reply has stored
        // sp_coupon_tip.
        logIn("13800138000");
        waitFor("tlogin", () -> !TextUtils.isEmpty(PreferenceUtil.getString(context, "sp_coupon_tip")));
    }

    /**
     * show_time 0 and link_mode 2 are fixed; only id, type, data and next_interval vary between
     * tests.
     */
    private static String notice(long id, int type, String data, int nextInterval) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("type", type);
        o.addProperty("data", data);
        o.addProperty("show_time", 0);
        o.addProperty("link_mode", 2);
        o.addProperty("link_url", AD_URL);
        o.addProperty("next_interval", nextInterval);
        return o.toString();
    }

    /**
     * Starts the backend again on the same port from a copy of its data with this notice (and,
     * when given, these coupons for user 10001).
     */
    private void restartBackend(String notice, String coupons) throws Exception {
        // Each call makes a new temporary directory, so every restart reads its own copy.
        Path dir = Files.createTempDirectory("backend-data");
        // The path is resolved against the working directory, so tests must run from the project
        // root.
        for (File f : new File("stubs/server/data").listFiles()) {
            Files.copy(f.toPath(), dir.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
        }
        // Replaces the notice property of notices.json with the given notice object.
        edit(dir.resolve("notices.json"), o -> o.add("notice", JsonParser.parseString(notice)));
        if (coupons != null) {
            edit(dir.resolve("users.json"), o -> o.getAsJsonArray("users").get(0).getAsJsonObject()
                    .add("coupons", JsonParser.parseString(coupons)));
        }
        // The port is read before stopping so the new backend listens where the app already
        // points.
        int port = server.port();
        server.stop();
        // backend.data is set only around start and cleared in finally, so later plain starts use
        // the stub data again.
        System.setProperty("backend.data", dir.toString());
        try {
            server = BackendServer.start(port);
        } finally {
            System.clearProperty("backend.data");
        }
    }

    /**
     * Reads the whole file as UTF-8, applies the change in memory and writes it back as compact
     * JSON.
     */
    private static void edit(Path file, java.util.function.Consumer<JsonObject> change) throws Exception {
        JsonObject o = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(o);
        Files.write(file, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The wait ends only once the ad is showing, so the skip view is visible.
     */
    private SplashActivity splashWithAd() {
        SplashActivity splash = start(SplashActivity.class);
        waitFor("start-screen ad", () -> splash.findViewById(R.id.activity_splash_skip_tv).getVisibility() == View.VISIBLE);
        // On a slow host the 3 s fallback may already have opened the main screen: forget it.
        while (shadowOf(splash).getNextStartedActivity() != null) {
            // drain
        }
        return splash;
    }

    private <T extends Activity> T start(Class<T> cls) {
        // setup takes the activity through create, start and resume, and makes it visible.
        ActivityController<T> c = Robolectric.buildActivity(cls).setup();
        // The controller is recorded so destroyActivities can close this activity after the test.
        started.add(c);
        return c.get();
    }
}
