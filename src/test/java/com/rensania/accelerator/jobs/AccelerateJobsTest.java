/*
 * End-to-end Robolectric tests of the game flows: downloading and installing a game, deleting a
 * download, accelerating an installed game through the VPN service, stopping, switching servers,
 * refused speedups and the my-games tab. The tests run against the backend `server` and `context`
 * from AppTestCase. Every screen is built through a controller kept in `screens`, and closeScreens
 * tears these down after each test together with the one VPN service controller. Acceleration
 * always passes through openAccelerate: it takes the intent the previous screen started, builds
 * AccelerateActivity, grants VPN consent and then creates or re-commands MyVpnService.
 * ShadowVpnBuilder stands in for the system side of the tunnel and records each package let in, in
 * a static list that is cleared before every test.
 */
package com.rensania.accelerator.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rensania.accelerator.AppTestCase;
import com.rensania.accelerator.MyVpnService;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.AccelerateActivity;
import com.rensania.accelerator.activity.GameDetailActivity;
import com.rensania.accelerator.activity.MainActivity;
import com.rensania.accelerator.bean.DownloadInfo;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.dialog.DiologManager;
import com.rensania.accelerator.fragment.AccelerateGameFragment;
import com.rensania.accelerator.service.AuthService;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.DbUtils;
import com.rensania.accelerator.util.PreferenceUtil;
import com.rensania.accelerator.util.download.DownloadState;
import com.rensania.jni.ProxyCreator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers the builder shadow for every test of this class, so each acceleration builds its
 * tunnel through it.
 */
@Config(shadows = AccelerateJobsTest.ShadowVpnBuilder.class)
public class AccelerateJobsTest extends AppTestCase {

    /**
     * The system side of VpnService.Builder, which Robolectric leaves out: an app in the tunnel must
     * be installed, and establish() hands over the tunnel's descriptor.
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        /**
         * The number getFd reports for the tunnel handle, because the real descriptor number
         * cannot be read on the JVM.
         */
        static final int TUN_FD = 100;
        // kept open, as the system keeps the tunnel
        static ParcelFileDescriptor tunnel;
        /**
         * Packages accepted by verifyApp, in call order. The list is static so a test can read it
         * after the service built the tunnel, and it must be cleared before each test or earlier
         * tests' packages would stay; acceleratesInstalledGame expects exactly one entry.
         */
        static final List<String> apps = new ArrayList<>();
        /**
         * The real Builder, returned by the stubbed setters so the app's chained builder calls
         * keep working.
         */
        @RealObject
        private VpnService.Builder builder;

        // The address parsing is libcore's (InetAddress.parseNumericAddress), missing on the JVM.
        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            // Records nothing, so these tests never check the tunnel's addresses.
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            // Skipped for the same parsing reason as addAddress.
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            // Skipped for the same parsing reason as addAddress.
            return builder;
        }

        @Implementation
        protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // so a removed game never reaches `apps` and the exception goes to the app;
            // gameRemovedBeforeItsTunnelIsBuiltEndsTheAttempt relies on this.
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
            apps.add(packageName);
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // Any readable and writable file serves as the tunnel's target; deleteOnExit removes
            // it when the JVM ends.
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            // Robolectric reads a descriptor's number through reflection the JVM refuses here.
            tunnel = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
            // The wrapper shares the open descriptor, so the app's close call on it leaves
            // `tunnel` open.
            return new ParcelFileDescriptor(tunnel) {
                @Override
                public int getFd() {
                    return TUN_FD;
                }

                @Override
                public void close() {
                    // and closes it through the same reflection
                }
            };
        }
    }

    /**
     * Every controller built in a test, in creation order: index 0 is the first detail screen, and
     * the last entry is the most recent accelerate screen.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * One service controller per test, created by the first openAccelerate and reused afterwards
     * so later starts reach the same instance; it stays null in tests that never accelerate.
     */
    private ServiceController<MyVpnService> vpn;

    @Before
    public void freshInstalledList() {
        ShadowVpnBuilder.apps.clear();
        // The accelerate screen spins its loading icon forever: frames come only as the clock runs.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void closeScreens() {
        if (vpn != null) {
            // The service goes down first, before the screens that were bound to its state.
            vpn.destroy();
        }
        for (ActivityController<?> screen : screens) {
            try {
                // Tests that destroy a screen themselves leave its controller in the list, so
                // tearing it down a second time may throw; that exception is ignored.
                screen.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
    }

    @Test
    public void downloadsAndInstallsGame() {
        // Game 1003 is not installed yet, so its button starts in the download state.
        GameDetailActivity detail = openDetail(1003);
        View button = detail.findViewById(R.id.btDownload);
        TextView status = button.findViewById(R.id.tv_status);
        waitFor("download label", () -> "下载".contentEquals(status.getText()));
        List<String> labels = new ArrayList<>();
        // Records every label the status view passes through, because the progress percentages are
        // overwritten before the download finishes.
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(Editable s) {
                labels.add(s.toString());
            }
        });

        assertTrue(status.performClick());
        // The confirmation dialog must name the game before the download starts.
        DialogFragment dialog = waitForDialog(detail, "DownloadDialog");
        assertEquals("极速狂飙", ((TextView) dialog.getView().findViewById(R.id.tv_game)).getText().toString());
        dialog.getView().findViewById(R.id.tv_comfirm).performClick();

        // When the download finishes, the app starts the package installer with a file-provider
        // URI for the saved file.
        waitFor("installer", () -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent installer = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.rensania.accelerator.fileprovider", installer.getData().getAuthority());
        // At least one label such as "37%" must have appeared; the full label list is the failure
        // message.
        assertTrue(labels.toString(), labels.stream().anyMatch(l -> l.matches("\\d+%")));
        // The download record, keyed by game id, must be finished and point to a non-empty file.
        DownloadInfo info = DbUtils.getInstance().findById(1003);
        assertEquals(DownloadState.FINISHED, info.getState());
        assertTrue(new File(info.getFileSavePath()).length() > 0);
        assertNotNull(waitForDialog(detail, "InstallAniDialog"));

        // The system installer finishes: the package-added broadcast closes the install dialog.
        install("com.example.game.speedrush", "1.3.0");
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game.speedrush")));
        waitFor("install dialog closed", () -> detail.getFragmentManager().findFragmentByTag("InstallAniDialog") == null);
        // Once the game is installed, the button shows the server line name instead of the
        // download label; picksServerAndSwitchesWhileAccelerating expects the same name before any
        // server is chosen.
        assertEquals("电信线路", status.getText().toString());
    }

    @Test
    public void deletesDownloadFromMyGames() {
        GameDetailActivity detail = openDetail(1003);
        TextView status = detail.findViewById(R.id.btDownload).findViewById(R.id.tv_status);
        waitFor("download label", () -> "下载".contentEquals(status.getText()));
        assertTrue(status.performClick());
        waitForDialog(detail, "DownloadDialog").getView().findViewById(R.id.tv_comfirm).performClick();
        // Waits until a percentage shows, so the deletion hits a download that is still running.
        waitFor("downloading", () -> status.getText().toString().endsWith("%"));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(controller);
        MainActivity main = controller.get();
        // Opens the my-games tab, which also lists games being downloaded.
        click(main, R.id.home_bottom_bar_info_layout);
        waitFor("my games tab", () -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof AccelerateGameFragment && f.getView() != null));
        RecyclerView rows = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AccelerateGameFragment).findFirst().get().getView().findViewById(R.id.rv_list);
        waitFor("downloading game listed", () -> rowFor(rows, "极速狂飙") != null);
        // The path is read now because the record is gone after the deletion.
        String file = DbUtils.getInstance().findById(1003).getFileSavePath();
        assertTrue(rowFor(rows, "极速狂飙").findViewById(R.id.iv_close).performClick());
        DialogFragment delete = waitForDialog(main, "DeleteDownloadNewDialog");
        assertTrue(((TextView) delete.getView().findViewById(R.id.tv_content)).getText().toString().contains("极速狂飙"));
        delete.getView().findViewById(R.id.tv_comfirm).performClick();

        // Deleting must remove both the database record and the partly downloaded file.
        waitFor("download removed", () -> DbUtils.getInstance().findById(1003) == null);
        assertTrue(!new File(file).exists());
    }

    @Test
    public void acceleratesInstalledGame() {
        GameDetailActivity detail = installedGameDetail("com.example.game.starsea", "1.1.0", 1001);

        AccelerateActivity acc = accelerate(detail);
        // The engine reports 2 while connected; stopsAcceleration expects 0 after a stop.
        assertEquals(2, ProxyCreator.getProxyInterface().accGetConnectionStatus());
        assertEquals("星海征途", text(acc, R.id.tv_game));
        // Exactly the accelerated game's package was let into the tunnel, and nothing else.
        assertEquals(List.of("com.example.game.starsea"), ShadowVpnBuilder.apps);
        // The VPN service has posted a foreground notification.
        assertNotNull(shadowOf(vpn.get()).getLastForegroundNotification());
        assertEquals("星海征途新手攻略", text(acc, R.id.tv_ad));
        waitFor("speedup stat", () -> !server.records("speedup").isEmpty());
        // The speedup stat reports result 1 for a granted speedup, with the game id sent as a
        // string.
        assertEquals(1, server.records("speedup").get(0).get("result").getAsInt());
        assertEquals("1001", server.records("speedup").get(0).get("gameid").getAsString());
        // The connected card: session time and the delay measured by the engine, every second.
        waitFor("session time", () -> acc.findViewById(R.id.tv_acc_time).getVisibility() == View.VISIBLE);
        waitFor("delay", () -> !"0".equals(text(acc, R.id.tv_delay)) && !text(acc, R.id.tv_delay).isEmpty());
        // The loss figure stays at zero while the delay shows a nonzero value.
        assertEquals("0%", text(acc, R.id.tv_lost));
        // The game is launched on its own.
        waitFor("game launched", () -> {
            Intent next = shadowOf(acc).peekNextStartedActivity();
            return next != null && "com.example.game.starsea".equals(next.getComponent().getPackageName());
        });
    }

    @Test
    public void membershipCheckEndsWithTheScreen() throws Exception {
        AccelerateActivity acc = accelerate(installedGameDetail("com.example.game.starsea", "1.1.0", 1001));

        // The network drops and comes back with an hour and a few seconds left: the screen checks
        // the membership again when the last hour begins.
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // The current network is saved so that it can be restored after the simulated outage.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("waiting for network", () -> "等待可用网络".equals(text(acc, R.id.tv_net_tips)));
        // Read with the comment above, 3604 is one hour (3600) plus 4 seconds, so the last hour
        // begins a few seconds after the network returns.
        AppUtils.refreshVipTime(context, 3604, 3604);
        shadowOf(cm).setActiveNetworkInfo(online);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("network tip gone", () -> acc.findViewById(R.id.tv_net_tips).getVisibility() == View.GONE);
        // The banner is captured before the screen goes away, so any later change made on its
        // views would show up.
        String banner = text(acc, R.id.tv_ad);
        // Destroys the latest accelerate screen, the one this test opened.
        screens.get(screens.size() - 1).pause().stop().destroy();
        // Lets real time pass the start of the last hour, then runs whatever the main looper has
        // queued; an unchanged banner means no check updated the destroyed screen.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(banner, text(acc, R.id.tv_ad));
    }

    @Test
    public void gameRemovedBeforeItsTunnelIsBuiltEndsTheAttempt() {
        GameDetailActivity detail = installedGameDetail("com.example.game.starsea", "1.1.0", 1001);
        // The click starts AccelerateActivity, but the service has not built the tunnel yet.
        assertTrue(detail.findViewById(R.id.btDownload).findViewById(R.id.tv_status).performClick());
        // The game is uninstalled while the acceleration starts: the tunnel cannot take it in.
        shadowOf(context.getPackageManager()).removePackage("com.example.game.starsea");
        AccelerateActivity acc = openAccelerate(detail);

        waitFor("screen closed", acc::isFinishing);
        // The failed attempt leaves the stop area hidden, the engine at status 0 and no saved
        // start time, and it shows a prompt on the detail screen.
        assertEquals(View.GONE, acc.findViewById(R.id.ll_stop).getVisibility());
        assertEquals(0, ProxyCreator.getProxyInterface().accGetConnectionStatus());
        assertEquals(0L, PreferenceUtil.getLong(context, "start_time", 0L));
        assertNotNull(waitForDialog(detail, "PrivacyDialog3"));
    }

    @Test
    public void opensInstalledGame() {
        // A game the app opens without accelerating it (type other than 2).
        install("com.example.game.puzzlebox", "1.0.0");
        GameDetailActivity detail = openDetail(1028);
        TextView status = detail.findViewById(R.id.btDownload).findViewById(R.id.tv_status);
        waitFor("open label", () -> "打开".contentEquals(status.getText()));
        assertTrue(status.performClick());
        // The click starts the game at once, so the intent is read without waiting.
        Intent game = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.example.game.puzzlebox.MainActivity", game.getComponent().getClassName());
    }

    @Test
    public void stopsAcceleration() {
        AccelerateActivity acc = accelerate(installedGameDetail("com.example.game.speedrush", "1.3.0", 1003));

        click(acc, R.id.tv_stop);
        // Stopping asks for confirmation first and warns that the game will drop.
        DialogFragment tips = waitForDialog(acc, "TipsDialog7");
        assertEquals("停止加速会使游戏掉线！", ((TextView) tips.getView().findViewById(R.id.tv_content)).getText().toString());
        tips.getView().findViewById(R.id.tv_comfirm).performClick();

        waitFor("screen closed", acc::isFinishing);
        assertEquals(0, ProxyCreator.getProxyInterface().accGetConnectionStatus());
        assertTrue(ShadowToast.showedToast("加速中止"));
        // After the confirmation the screen closes, a toast reports the stop and the service
        // leaves the foreground.
        assertTrue(shadowOf(vpn.get()).isForegroundStopped());
    }

    @Test
    public void refusedSpeedupsEndTheAttempt() throws Exception {
        // 412: no time left. The app warns first; the user goes on anyway.
        logIn("13900139000");
        startAuthService();
        // This account has no time left, which the backend answers with 412.
        install("com.example.game.gunfront", "1.4.0");
        GameDetailActivity detail = openDetail(1004);
        TextView status = detail.findViewById(R.id.btDownload).findViewById(R.id.tv_status);
        assertTrue(status.performClick());
        // Cancelling the warning dialog still goes on to accelerate, which the next line opens.
        waitForDialog(detail, "TipsDialog8").getView().findViewById(R.id.tv_cancel).performClick();
        AccelerateActivity acc = openAccelerate(detail);
        waitFor("screen closed", acc::isFinishing);
        // The refusal resets the stored end date to 0 and reports the speedup with result 0.
        assertEquals(0, AppUtils.getEndDate(context));
        waitFor("speedup stat", () -> !server.records("speedup").isEmpty());
        assertEquals(0, server.records("speedup").get(0).get("result").getAsInt());
        assertNotNull(waitForDialog(detail, "PrivacyDialog3"));

        // 1002: the session ended without a notice (a login under this client key from another machine).
        logIn("13800138000");
        // A login from another machine with this app's client key ends the session on the server,
        // so the next speedup is refused with 1002.
        post("m=api&c=user&a=login", "{\"phone\":\"13800138000\",\"password\":\"abc12345\","
                + "\"machine_code\":\"other-device\",\"client_key\":\"" + AppUtils.getRamdon(context) + "\"}");
        assertTrue(status.performClick());
        AccelerateActivity again = openAccelerate(detail);
        waitFor("screen closed", again::isFinishing);
        // (the first screen, finished but not destroyed under Robolectric, may report it once more)
        waitFor("second error", () -> broadcasts().stream()
                .filter(i -> i.getIntExtra("key", 0) == 59).count() >= 2);
        // After the refusal, the next service the app started is AuthService.
        Intent auth = shadowOf((Application) context).getNextStartedService();
        assertEquals(AuthService.class.getName(), auth.getComponent().getClassName());
    }

    @Test
    public void picksServerAndSwitchesWhileAccelerating() {
        GameDetailActivity detail = installedGameDetail("com.example.game.dragonrealm", "1.2.0", 1002);
        View button = detail.findViewById(R.id.btDownload);
        assertEquals("电信线路", ((TextView) button.findViewById(R.id.tv_status)).getText().toString());

        assertTrue(button.findViewById(R.id.iv_show_serverlist).performClick());
        LinearLayout servers = waitForDialog(detail, "ServerListDialog").getView().findViewById(R.id.ll_servers);
        // Game 1002 has three servers; picking child 1 stores server id 2, so children map to ids
        // one higher than their index.
        assertEquals(3, servers.getChildCount());
        servers.getChildAt(1).performClick();
        assertEquals(2, DbUtils.getInstance().findGameById(1002).getLastAccId());
        AccelerateActivity acc = openAccelerate(detail);
        assertEquals("联通线路", text(acc, R.id.tv_server));
        waitFor("connected", () -> acc.findViewById(R.id.ll_stop).getVisibility() == View.VISIBLE);
        // The engine authenticated with the chosen server's area id, 2.
        assertEquals(2, server.records("engine_auth").get(0).get("area_id").getAsInt());
        // The game opens a second after the connection.
        waitFor("game opened", () -> shadowOf(detail).getNextStartedActivity() != null);

        // Another server while accelerating: the service stops (key 8) and the switch restarts it.
        acc.onBackPressed();
        assertTrue(button.findViewById(R.id.iv_show_serverlist).performClick());
        servers = waitForDialog(detail, "ServerListDialog").getView().findViewById(R.id.ll_servers);
        // Child 2 is server id 3, confirmed by the second engine_auth record below.
        servers.getChildAt(2).performClick();
        waitFor("switched", () -> shadowOf(detail).peekNextStartedActivity() != null);
        // openAccelerate reuses the running service controller and hands it the new start intent.
        AccelerateActivity switched = openAccelerate(detail);
        waitFor("connected again", () -> switched.findViewById(R.id.ll_stop).getVisibility() == View.VISIBLE);
        assertEquals(3, server.records("engine_auth").get(1).get("area_id").getAsInt());
        assertEquals("移动线路", text(switched, R.id.tv_server));
    }

    @Test
    public void switchingDialogGoneWithItsScreenOpensNothing() {
        GameDetailActivity detail = installedGameDetail("com.example.game.starsea", "1.1.0", 1001);
        AccelerateActivity acc = accelerate(detail);
        // The switching spinner, as a switch shows it, while the game is still accelerated.
        DiologManager.getInstance().showAccSwich(detail, DbUtils.getInstance().findGameById(1001));
        waitForDialog(detail, "AccSwichAniDialog");

        // The screen goes while still accelerating; the acceleration stops later.
        screens.get(0).pause().stop().destroy();
        // Stops the service from outside the destroyed screen.
        AppUtils.stopVService(context);
        waitFor("stopped", () -> ProxyCreator.getProxyInterface().accGetConnectionStatus() != 2);
        // Runs delayed main-looper work for one more second, enough for a post that would open the
        // next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drains every started intent; none may reopen the accelerate screen.
        for (Intent next; (next = shadowOf(detail).getNextStartedActivity()) != null; ) {
            assertNotEquals(AccelerateActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void listsMyGamesOnAccelerateTab() {
        install("com.example.game.petmatch", "1.5.0");
        // A game of one's own whose record has a default server but no server list.
        install("com.example.game.nolist", "1.0.0");
        // A type-2 game record with a default server id but no server list, saved straight into
        // the database.
        DbUtils.getInstance().saveGame(new Gson().fromJson("{\"gameid\":2001,\"name\":\"无线路游戏\",\"type\":2,"
                + "\"def_acc_id\":1,\"packname\":\"com.example.game.nolist\"}", GameData.class));
        startAuthService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(controller);
        MainActivity main = controller.get();
        click(main, R.id.home_bottom_bar_info_layout);
        // Index 1 is the my-games tab; index 0, checked at the end, is the game library.
        assertEquals(1, main.getIndex());

        waitFor("my games tab", () -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof AccelerateGameFragment && f.getView() != null));
        View tab = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AccelerateGameFragment).findFirst().get().getView();
        RecyclerView rows = tab.findViewById(R.id.rv_list);
        waitFor("installed game listed", () -> rowFor(rows, "萌宠消消乐") != null);
        // A game without a server list still gets the accelerate label.
        assertEquals("加速", ((TextView) rowFor(rows, "无线路游戏").findViewById(R.id.tv_status)).getText().toString());
        TextView top = tab.findViewById(R.id.tvTopAd);
        waitFor("ads", () -> "新用户兑换VIP码可得加速时长".contentEquals(top.getText()));
        assertEquals("战神觉醒", ((TextView) tab.findViewById(R.id.tvBottomAdName)).getText().toString());
        assertTrue(tab.findViewById(R.id.clBottomAd).performClick());
        // The bottom ad opens the detail screen of game 1027.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(GameDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1027L, detail.getLongExtra(GameDetailActivity.TAG_GAME_ID, 0));

        // With no game of one's own, the list's empty view leads to the game library.
        TextView add = tab.findViewById(R.id.tv_comfirm_empty);
        assertEquals("立即添加", add.getText().toString());
        assertTrue(add.performClick());
        assertEquals(0, main.getIndex());
    }

    /**
     * Checks only the rows the RecyclerView has attached, so a row scrolled out of view is not
     * found; returns null when no row matches, and callers wait for a non-null result.
     */
    private static View rowFor(RecyclerView rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView game = rows.getChildAt(i).findViewById(R.id.tv_game);
            if (game != null && name.contentEquals(game.getText())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    // ---- acceleration ----

    /** Logs 13800138000 in, links the engine, installs the game and opens its detail page. */
    private GameDetailActivity installedGameDetail(String packageName, String version, long gameId) {
        // The login comes first, and the engine must be linked before the accelerate button is
        // pressed.
        logIn("13800138000");
        startAuthService();
        install(packageName, version);
        return openDetail(gameId);
    }

    /**
     * Taps the game's accelerate button, gives VPN consent, runs the VPN service it starts and
     * waits until the screen shows the game connected.
     */
    private AccelerateActivity accelerate(GameDetailActivity detail) {
        TextView status = detail.findViewById(R.id.btDownload).findViewById(R.id.tv_status);
        assertTrue(status.performClick());
        AccelerateActivity acc = openAccelerate(detail);
        // The stop area becomes visible only once the game is connected.
        waitFor("connected", () -> acc.findViewById(R.id.ll_stop).getVisibility() == View.VISIBLE);
        return acc;
    }

    private AccelerateActivity openAccelerate(Activity from) {
        // Precondition: the next activity `from` started is AccelerateActivity; this call takes
        // that intent out of the queue.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(AccelerateActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<AccelerateActivity> controller = Robolectric.buildActivity(AccelerateActivity.class, next).setup();
        screens.add(controller);
        AccelerateActivity acc = controller.get();
        // VpnService.prepare asks for consent; the user accepts.
        ShadowActivity.IntentForResult consent = shadowOf(acc).getNextStartedActivityForResult();
        assertEquals(0, consent.requestCode);
        assertEquals(consent.intent, shadowOf(acc).getNextStartedActivity());
        shadowOf(acc).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // Accepting consent makes the screen start MyVpnService, which Robolectric only records.
        Intent service = shadowOf((Application) context).getNextStartedService();
        assertEquals(MyVpnService.class.getName(), service.getComponent().getClassName());
        // A running service gets the new start command, as the system does.
        vpn = vpn == null ? Robolectric.buildService(MyVpnService.class, service).create() : vpn.withIntent(service);
        // Delivers start id 1 to the created or reused service.
        vpn.startCommand(0, 1);
        return acc;
    }

    // ---- helpers ----

    private GameDetailActivity openDetail(long gameId) {
        Intent intent = new Intent(context, GameDetailActivity.class).putExtra(GameDetailActivity.TAG_GAME_ID, gameId);
        ActivityController<GameDetailActivity> controller = Robolectric.buildActivity(GameDetailActivity.class, intent).setup();
        screens.add(controller);
        GameDetailActivity detail = controller.get();
        // The download button appears once the game's details have loaded.
        waitFor("game info", () -> detail.findViewById(R.id.btDownload).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** AuthService as the splash screen starts it: it hands the engine its auth server. */
    private void startAuthService() {
        Robolectric.buildService(AuthService.class).create().startCommand(0, 1);
        // Returns only after the engine_link record reaches the backend.
        waitFor("engine linked to this backend", () -> !server.records("engine_link").isEmpty());
    }
}
