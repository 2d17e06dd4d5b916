package com.rensania.accelerator.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensania.accelerator.AppTestCase;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.GameDetailActivity;
import com.rensania.accelerator.activity.GameRechargeActivity;
import com.rensania.accelerator.activity.LoadWebPageInnerActivity;
import com.rensania.accelerator.bean.DownloadInfo;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.DbUtils;
import com.rensania.accelerator.util.download.DownloadState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AccelerateJobsTest extends AppTestCase {

    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void freshInstalledList() {
        // A new process reads the installed packages once; here the process outlives a test.
        AppUtils.updateInstallAppInfos();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
    }

    @Test
    public void downloadsAndInstallsGame() {
        GameDetailActivity detail = openDetail(1003);
        View button = detail.findViewById(R.id.btDownload);
        TextView status = button.findViewById(R.id.tv_status);
        waitFor("download label", () -> "下载".contentEquals(status.getText()));
        List<String> labels = new ArrayList<>();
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
        DialogFragment dialog = dialog(detail, "DownloadDialog");
        assertEquals("极速狂飙", ((TextView) dialog.getView().findViewById(R.id.tv_game)).getText().toString());
        dialog.getView().findViewById(R.id.tv_comfirm).performClick();

        waitFor("installer", () -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent installer = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.rensania.accelerator.fileprovider", installer.getData().getAuthority());
        assertTrue(labels.toString(), labels.stream().anyMatch(l -> l.matches("\\d+%")));
        DownloadInfo info = DbUtils.getInstance().findById(1003);
        assertEquals(DownloadState.FINISHED, info.getState());
        assertTrue(new File(info.getFileSavePath()).length() > 0);
        assertNotNull(dialog(detail, "InstallAniDialog"));

        // The system installer finishes: the package-added broadcast closes the install dialog.
        install("com.example.game.speedrush", "1.3.0");
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game.speedrush")));
        waitFor("install dialog closed", () -> detail.getFragmentManager().findFragmentByTag("InstallAniDialog") == null);
        assertEquals("电信线路", status.getText().toString());
    }

    @Test
    public void opensTopUpGameInItsWebPage() {
        // Rows of the top-up list use the button as a plain "打开", whatever the game.
        ActivityController<GameRechargeActivity> controller = Robolectric.buildActivity(GameRechargeActivity.class).setup();
        screens.add(controller);
        GameRechargeActivity list = controller.get();
        RecyclerView rows = list.findViewById(R.id.rv_list);
        waitFor("top-up games", () -> rows.getChildCount() > 0);
        TextView status = rows.getChildAt(0).findViewById(R.id.btDownload).findViewById(R.id.tv_status);
        assertEquals("打开", status.getText().toString());
        assertTrue(status.performClick());
        Intent page = shadowOf(list).getNextStartedActivity();
        assertEquals(LoadWebPageInnerActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.accelerator.example/moblie/app/recharge/1006.html", page.getStringExtra("url"));
    }

    // ---- helpers ----

    private GameDetailActivity openDetail(long gameId) {
        Intent intent = new Intent(context, GameDetailActivity.class).putExtra(GameDetailActivity.TAG_GAME_ID, gameId);
        ActivityController<GameDetailActivity> controller = Robolectric.buildActivity(GameDetailActivity.class, intent).setup();
        screens.add(controller);
        GameDetailActivity detail = controller.get();
        waitFor("game info", () -> detail.findViewById(R.id.btDownload).getVisibility() == View.VISIBLE);
        return detail;
    }

    private DialogFragment dialog(Activity activity, String tag) {
        waitFor(tag, () -> activity.getFragmentManager().findFragmentByTag(tag) != null
                && activity.getFragmentManager().findFragmentByTag(tag).getView() != null);
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private void install(String packageName, String version) {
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
}
